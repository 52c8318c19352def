// Stand-in for AndroidUtilCode 1.x SpannableStringUtils, which the registry does not serve; written
// for this build with only the members the app calls.
package com.blankj.utilcode.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Builds styled text one segment at a time: each style call applies to the current segment, the
 * text given to getBuilder or to the latest append.
 */
public final class SpannableStringUtils {

    private SpannableStringUtils() {
    }

    public static Builder getBuilder(CharSequence text) {
        return new Builder(text);
    }

    public static class Builder {

        private static final int NO_COLOR = 0x12000000;

        private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
        private CharSequence text;
        private int foregroundColor = NO_COLOR;
        private ClickableSpan clickSpan;

        private Builder(CharSequence text) {
            this.text = text;
        }

        public Builder setForegroundColor(int color) {
            this.foregroundColor = color;
            return this;
        }

        /** The TextView needs LinkMovementMethod for the span to get taps. */
        public Builder setClickSpan(ClickableSpan clickSpan) {
            this.clickSpan = clickSpan;
            return this;
        }

        /** Closes the current segment with its styles and starts a new one. */
        public Builder append(CharSequence text) {
            setSpan();
            this.text = text;
            return this;
        }

        public SpannableStringBuilder create() {
            setSpan();
            return mBuilder;
        }

        private void setSpan() {
            int start = mBuilder.length();
            mBuilder.append(text);
            int end = mBuilder.length();
            if (foregroundColor != NO_COLOR) {
                mBuilder.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                foregroundColor = NO_COLOR;
            }
            if (clickSpan != null) {
                mBuilder.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                clickSpan = null;
            }
            text = "";
        }
    }
}
