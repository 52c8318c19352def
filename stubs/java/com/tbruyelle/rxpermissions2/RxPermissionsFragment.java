// Stand-in for RxPermissions 0.10 (com.tbruyelle.rxpermissions2), which the registry does not serve;
// written for this build: the headless Fragment that RxPermissions asks through.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import io.reactivex.subjects.AsyncSubject;

/**
 * Asks the system for permissions (Fragment.requestPermissions, which goes through
 * ActivityCompat.requestPermissions) and hands each answer to the subject of its request. The
 * subject keeps the answer, which may come before anyone subscribes (the system answers at once,
 * with nothing granted, while another request is open).
 */
public class RxPermissionsFragment extends Fragment {

    private final SparseArray<AsyncSubject<Boolean>> subjects = new SparseArray<>();
    private int nextRequestCode = 1;

    public RxPermissionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    void request(String[] permissions, AsyncSubject<Boolean> subject) {
        // Fragment request codes must fit in the lower 16 bits.
        int requestCode = nextRequestCode++ & 0xff;
        subjects.put(requestCode, subject);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AsyncSubject<Boolean> subject = subjects.get(requestCode);
        if (subject == null) {
            return;
        }
        subjects.remove(requestCode);
        // An empty result means the request was interrupted: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        subject.onNext(granted);
        subject.onComplete();
    }
}
