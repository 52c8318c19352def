// Stand-in for MagicIndicator 1.x (net.lucode.hackware.magicindicator), which the registry does not
// serve; written for this build with only what the app's ScaleTransitionPagerTitleView builds on.
// No screen of the app shows one.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.widget.TextView;

/**
 * A tab title that is told as its page scrolls in (onEnter) and out (onLeave).
 */
public class ColorTransitionPagerTitleView extends TextView {

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }

    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
    }

    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
    }
}
