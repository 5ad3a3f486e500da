/*
 * Runnable that delivers one permission result to the callbacks on the looper d_2 posts it to.
 */
package com.unity3d.player.a;

import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;

class c_2 implements Runnable {
    private IPermissionRequestCallbacks f;
    private String g;
    private int h;
    private boolean i;

    c_2(d_2 fragment, IPermissionRequestCallbacks callbacks, String permission, int result, boolean shouldShowRationale) {
        this.f = callbacks;
        this.g = permission;
        this.h = result;
        this.i = shouldShowRationale;
    }

    @Override
    public void run() {
        // -1 and 0 match PackageManager's denied and granted codes; any other result is dropped.
        if (h == -1) {
            if (Build.VERSION.SDK_INT >= 30) {
                f.onPermissionDenied(g);
            } else if (!i) {
                f.onPermissionDeniedAndDontAskAgain(g);
            } else {
                f.onPermissionDenied(g);
            }
        } else if (h == 0) {
            f.onPermissionGranted(g);
        }
    }
}
