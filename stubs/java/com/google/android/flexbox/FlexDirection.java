// Stand-in for flexbox-layout (com.google.android.flexbox), whose support-library builds the registry
// does not serve; written for this build.
package com.google.android.flexbox;

/**
 * The main axis of the flex items. This stand-in lays out ROW (left to right) only.
 */
public interface FlexDirection {
    int ROW = 0;
}
