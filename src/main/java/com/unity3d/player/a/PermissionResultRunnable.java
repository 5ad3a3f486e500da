/*
 * Holds one permission's request outcome and, when run, reports it to the stored callbacks as
 * granted, denied, or denied and don't ask again.
 */
package com.unity3d.player.a;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;

class PermissionResultRunnable implements Runnable {
    private IPermissionRequestCallbacks callbacks;
    private String permission;
    private int result;
    private boolean shouldShowRationale;

    PermissionResultRunnable(d_2 fragment, IPermissionRequestCallbacks callbacks, String permission, int result, boolean shouldShowRationale) {
        this.callbacks = callbacks;
        this.permission = permission;
        this.result = result;
        this.shouldShowRationale = shouldShowRationale;
    }

    @Override
    public void run() {
        if (result == PackageManager.PERMISSION_DENIED) {
            // From Android R onward a denial is always reported as a plain denial, and the
            // rationale flag is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                callbacks.onPermissionDenied(permission);
            } else if (!shouldShowRationale) {
                callbacks.onPermissionDeniedAndDontAskAgain(permission);
            } else {
                callbacks.onPermissionDenied(permission);
            }
        } else if (result == PackageManager.PERMISSION_GRANTED) {
            // Any result other than denied or granted makes no callback.
            callbacks.onPermissionGranted(permission);
        }
    }
}
