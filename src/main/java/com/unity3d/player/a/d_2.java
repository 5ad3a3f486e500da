/*
 * Fragment with no view that requests the permissions in its PermissionNames argument as soon as
 * it is created, then relays each result to the callbacks and removes itself. The constructor
 * records the current thread's Looper. ModalWaitForPermissionResponse callbacks are called
 * directly, while others are posted to that looper through b_2 and c_2. Arguments must be set
 * before the fragment is added.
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
    private final IPermissionRequestCallbacks f;
    private final Activity g;
    /**
     * Null when built on a thread without a looper, in which case every callback in
     * onRequestPermissionsResult is skipped.
     */
    private final Looper h;

    public d_2(Activity activity, IPermissionRequestCallbacks callbacks) {
        f = callbacks;
        g = activity;
        h = Looper.myLooper();
    }

    static IPermissionRequestCallbacks a(d_2 fragment) {
        return fragment.f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(this.getArguments().getStringArray("PermissionNames"), 96489);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored and leave the fragment attached.
        if (requestCode != 96489) {
            return;
        }
        // Empty arrays arrive when the request is interrupted; every requested name is then
        // reported as denied.
        if (permissions.length == 0) {
            if ((f != null) && (g != null) && (h != null)) {
                String[] requested = getArguments().getStringArray("PermissionNames");
                if ((f instanceof UnityPermissions.ModalWaitForPermissionResponse)) {
                    int count = requested.length;
                    for (int i = 0; ; i++) {
                        if (i >= count) {
                            break;
                        }
                        String permission = requested[i];
                        f.onPermissionDenied(permission);
                    }
                } else {
                    new Handler(h).post(new b_2(this, requested));
                }
            }
        } else {
            // Bounded by both arrays so unequal lengths cannot index past either.
            for (int i = 0; (i < permissions.length) && (i < grantResults.length); i++) {
                if ((f != null) && (g != null) && (h != null)) {
                    if ((f instanceof UnityPermissions.ModalWaitForPermissionResponse)) {
                        f.onPermissionGranted(permissions[i]);
                    } else {
                        String str;
                        if (permissions[i] == null) {
                            str = "<null>";
                        } else {
                            str = permissions[i];
                        }
                        // The rationale flag is read now, on this thread, and captured for c_2 to
                        // pick between denied and don't-ask-again.
                        new Handler(h).post(new c_2(this, f, str, grantResults[i], g.shouldShowRequestPermissionRationale(str)));
                    }
                }
            }
        }
        // getActivity() must still return the attached activity here, or this throws
        // NullPointerException.
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
