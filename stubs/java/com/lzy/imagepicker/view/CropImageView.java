// Stand-in for the ImagePicker library's CropImageView (com.lzy.imagepicker.view), which the registry
// does not serve; written for this build: the app only names its Style, so only that is here.
package com.lzy.imagepicker.view;

public final class CropImageView {

    /** Shape of the crop box. */
    public enum Style {
        RECTANGLE, CIRCLE
    }

    private CropImageView() {
    }
}
