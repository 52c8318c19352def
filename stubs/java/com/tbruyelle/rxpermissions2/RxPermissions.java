// Stand-in for RxPermissions 0.10 (com.tbruyelle.rxpermissions2), which the registry does not serve;
// written for this build with only the members the app calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.AsyncSubject;

/**
 * Runtime permissions as an Observable. The request goes through a headless support Fragment added
 * to the activity, which receives the system's answer.
 */
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;
    private RxPermissionsFragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits once, on the main thread: true when every permission is granted (at once when they
     * already are, else after the user answers the system dialog), false otherwise.
     * Subscribe on the main thread.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    return Observable.just(true);
                }
                AsyncSubject<Boolean> subject = AsyncSubject.create();
                getFragment().request(missing.toArray(new String[0]), subject);
                return subject;
            }
        });
    }

    private RxPermissionsFragment getFragment() {
        if (fragment == null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RxPermissionsFragment();
                fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
            }
        }
        return fragment;
    }
}
