// Stand-in for the game engine's own type: the engine is a host program that can't be had here.
// It declares only what the permission fragment (com.unity3d.player.a) calls.
package com.unity3d.player;

public interface IPermissionRequestCallbacks {

    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

    void onPermissionDeniedAndDontAskAgain(String permission);
}
