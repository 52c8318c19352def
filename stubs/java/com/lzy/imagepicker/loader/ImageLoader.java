// Stand-in for the ImagePicker library's ImageLoader (com.lzy.imagepicker.loader), which the registry
// does not serve; written for this build.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * How the picker draws local image files; the app gives one (PicGlideImageLoader).
 */
public interface ImageLoader extends Serializable {

    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
