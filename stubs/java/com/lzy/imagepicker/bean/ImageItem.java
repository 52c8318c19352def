// Stand-in for the ImagePicker library's ImageItem (com.lzy.imagepicker.bean), which the registry
// does not serve; written for this build with only the members the app calls.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

/**
 * One picked image: its file path and display name.
 */
public class ImageItem implements Serializable {

    public String name;
    public String path;
}
