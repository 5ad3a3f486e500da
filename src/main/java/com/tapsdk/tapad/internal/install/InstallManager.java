/*
 * Holds only the Completion callback, a no-argument signal that an install flow has finished.
 */
package com.tapsdk.tapad.internal.install;

public class InstallManager {

    public interface Completion {
        void onComplete();
    }
}
