/*
 * One shared instance, from getInstance, encodes and decodes through android.util.Base64 with the
 * same NO_WRAP flag, so decode accepts what encode writes.
 */
package com.tapsdk.tapad.internal.crypto;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Util {

    private static final Base64Util INSTANCE = new Base64Util();

    public static Base64Util getInstance() {
        return INSTANCE;
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
