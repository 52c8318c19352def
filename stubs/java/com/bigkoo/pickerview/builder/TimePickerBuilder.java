// Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview), which the registry does not serve;
// written for this build with only the members the app calls.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

/**
 * Builds a date picker (year, month and day) that hands the confirmed date to the listener.
 */
public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener listener;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerView build() {
        return new TimePickerView(context, listener);
    }
}
