// Stand-in for the game engine's own type: the engine is a host program that can't be had here.
// It holds only what the permission fragment (com.unity3d.player.a) uses.
package com.unity3d.player;

public class UnityPermissions {

    /**
     * The engine's waiter for a permission answer while its own thread is blocked. The fragment
     * calls it at once instead of posting to that thread's looper. Here it only takes the answer.
     */
    public static class ModalWaitForPermissionResponse implements IPermissionRequestCallbacks {

        @Override
        public void onPermissionGranted(String permission) {
        }

        @Override
        public void onPermissionDenied(String permission) {
        }

        @Override
        public void onPermissionDeniedAndDontAskAgain(String permission) {
        }
    }
}
