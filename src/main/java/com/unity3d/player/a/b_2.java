/*
 * Runnable run on the looper captured by d_2 that reports every permission in the array as denied
 * to that fragment's callbacks.
 */
package com.unity3d.player.a;

class b_2 implements Runnable {
    final d_2 g;
    final String[] f;

    b_2(d_2 fragment, String[] permissions) {
        this.g = fragment;
        this.f = permissions;
    }

    @Override
    public void run() {
        d_2 fragment = this.g;
        String[] permissions = this.f;
        // Throws NullPointerException early if the fragment is null.
        fragment.getClass();
        int length = permissions.length;
        for (int i = 0; ; i++) {
            if (i >= length) {
                return;
            }
            d_2.a(fragment).onPermissionDenied(permissions[i]);
        }
    }
}
