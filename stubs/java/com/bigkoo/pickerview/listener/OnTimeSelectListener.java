// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), which the registry does not serve;
// written for this build.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Gets the date the user confirmed. The view is null in this stand-in (the library passes its
 * confirm button).
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
