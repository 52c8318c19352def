// Stand-in for the ImagePicker library's InnerToaster (com.lzy.imagepicker.util), which the registry
// does not serve; written for this build with only the members the app and ImageGridActivity call.
package com.lzy.imagepicker.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The picker's messages: through the app's toaster when one is set, else a plain short Toast.
 */
public final class InnerToaster {

    public interface IToaster {
        void show(String msg);

        void show(int resId);
    }

    private static IToaster sToaster;

    private InnerToaster() {
    }

    public static void setIToaster(IToaster toaster) {
        sToaster = toaster;
    }

    public static void show(Context context, String msg) {
        if (sToaster != null) {
            sToaster.show(msg);
        } else {
            Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
