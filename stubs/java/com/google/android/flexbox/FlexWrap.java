// Stand-in for flexbox-layout (com.google.android.flexbox), whose support-library builds the registry
// does not serve; written for this build.
package com.google.android.flexbox;

/**
 * Whether the flex items stay on one line or wrap onto new lines.
 */
public interface FlexWrap {
    int NOWRAP = 0;
    int WRAP = 1;
}
