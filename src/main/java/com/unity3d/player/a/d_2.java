/*
 * Fragment that runs one runtime-permission request and reports the outcome to Unity's
 * IPermissionRequestCallbacks. The permission names come from the "PermissionNames" argument,
 * which must be set before the fragment is created. onCreate requests them, and
 * onRequestPermissionsResult dispatches per-permission results: directly when the callbacks are a
 * ModalWaitForPermissionResponse, otherwise by posting runnables to the looper captured at
 * construction. After a matching result is handled, the fragment removes itself from the
 * activity's fragment manager.
 */
package com.unity3d.player.a;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

public class d_2 extends Fragment {
    private final IPermissionRequestCallbacks callbacks;
    private final Activity activity;
    private final Looper looper;

    public d_2(Activity activity, IPermissionRequestCallbacks callbacks) {
        this.callbacks = callbacks;
        this.activity = activity;
        // Captures the constructing thread's looper so that non-modal results are posted back to
        // that thread; if the thread has no looper this is null, and every callback branch below
        // is then skipped.
        looper = Looper.myLooper();
    }

    static IPermissionRequestCallbacks getCallbacks(d_2 fragment) {
        return fragment.callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This request code must match the one checked in onRequestPermissionsResult; results
        // carrying any other code are ignored and leave the fragment attached.
        requestPermissions(this.getArguments().getStringArray("PermissionNames"), 96489);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 96489) {
            return;
        }
        // An empty result array is handled as a denial of every permission originally requested,
        // taken from the arguments rather than from the empty array.
        if (permissions.length == 0) {
            if ((callbacks != null) && (activity != null) && (looper != null)) {
                String[] requested = getArguments().getStringArray("PermissionNames");
                if ((callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse)) {
                    int count = requested.length;
                    for (int i = 0; ; i++) {
                        if (i >= count) {
                            break;
                        }
                        callbacks.onPermissionDenied(requested[i]);
                    }
                } else {
                    new Handler(looper).post(new PermissionsDeniedRunnable(this, requested));
                }
            }
        } else {
            // Walks both arrays together and stops at the shorter, so an extra entry in either
            // array is never reported.
            for (int i = 0; (i < permissions.length) && (i < grantResults.length); i++) {
                if ((callbacks != null) && (activity != null) && (looper != null)) {
                    if ((callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse)) {
                        callbacks.onPermissionGranted(permissions[i]);
                    } else {
                        String permission;
                        if (permissions[i] == null) {
                            permission = "<null>";
                        } else {
                            permission = permissions[i];
                        }
                        // A null name is replaced by "<null>" so that the rationale check and the
                        // runnable get a non-null string; the rationale flag is read now, on this
                        // thread, and passed along with the grant result.
                        new Handler(looper).post(new PermissionResultRunnable(this, callbacks, permission, grantResults[i], activity.shouldShowRequestPermissionRationale(permission)));
                    }
                }
            }
        }
        // Runs after either branch, so each instance handles a single request and then detaches
        // itself.
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
