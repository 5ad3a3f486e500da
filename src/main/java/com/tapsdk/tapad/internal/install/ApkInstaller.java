/*
 * Holds only the callback through which an install reports success or failure.
 */
package com.tapsdk.tapad.internal.install;

public class ApkInstaller {

    public interface Callback {
        void onInstallResult(boolean success);
    }
}
