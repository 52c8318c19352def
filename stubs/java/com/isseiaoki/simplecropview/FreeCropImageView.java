// Stand-in for FreeCropImageView of the ImagePicker fork (com.isseiaoki.simplecropview), which the
// registry does not serve; written for this build: the app only names its CropMode, so only that is
// here.
package com.isseiaoki.simplecropview;

public final class FreeCropImageView {

    /** Aspect mode of the free crop box; the app uses FREE. */
    public enum CropMode {
        FREE
    }

    private FreeCropImageView() {
    }
}
