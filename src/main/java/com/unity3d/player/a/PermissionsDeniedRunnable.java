/*
 * When run, reports each permission in the stored array as denied, in array order, through the
 * fragment's callbacks.
 */
package com.unity3d.player.a;

class PermissionsDeniedRunnable implements Runnable {
    final d_2 fragment;
    final String[] permissions;

    PermissionsDeniedRunnable(d_2 fragment, String[] permissions) {
        this.fragment = fragment;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        int length = permissions.length;
        for (int i = 0; ; i++) {
            // An empty array returns at once with no callback.
            if (i >= length) {
                return;
            }
            d_2.getCallbacks(fragment).onPermissionDenied(permissions[i]);
        }
    }
}
