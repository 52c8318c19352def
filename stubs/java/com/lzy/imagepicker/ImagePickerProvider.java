// Stand-in for the ImagePicker library's ImagePickerProvider, which the registry does not serve;
// written for this build. The app's manifest declares it (authority "<package>.provider").
package com.lzy.imagepicker;

import android.support.v4.content.FileProvider;

/**
 * Shares the file a camera app writes a new photo to (ImageGridActivity's take-photo step).
 */
public class ImagePickerProvider extends FileProvider {
}
