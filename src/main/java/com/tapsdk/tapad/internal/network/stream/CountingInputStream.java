/*
 * Wraps an input stream and reports the running total of bytes read to a listener after every
 * read, calling the listener's end hook when the wrapped stream returns -1; markSupported reports
 * false and reset throws.
 */
package com.tapsdk.tapad.internal.network.stream;

import android.support.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
    private final StreamProgressListener listener;
    private int count;

    public CountingInputStream(InputStream in, StreamProgressListener listener) {
        super(in);
        this.listener = listener;
    }

    /**
     * Fires onEnd on every -1 result, so repeated reads past the end call it again.
     */
    private synchronized int checkEndOfStream(int result) {
        if (result == -1) {
            listener.onEnd();
        }
        return result;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int result = checkEndOfStream(in.read());
        if(result != -1){
            count++;
        }
        // Progress is reported even at end of stream, with the count unchanged.
        listener.onProgress(count);
        return result;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        // Delegates to the ranged read, so bytes are counted only once.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = checkEndOfStream(in.read(buffer, byteOffset, byteCount));
        if(result != -1){
            count+=result;
        }
        listener.onProgress(count);
        return result;
    }

    @Override
    public void reset(){
        throw new UnsupportedOperationException("Mark not supported");
    }
}
