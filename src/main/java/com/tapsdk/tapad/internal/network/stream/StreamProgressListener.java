package com.tapsdk.tapad.internal.network.stream;

public interface StreamProgressListener {

    /**
     * @param count bytes read so far
     */
    void onProgress(int count);

    void onEnd();
}
