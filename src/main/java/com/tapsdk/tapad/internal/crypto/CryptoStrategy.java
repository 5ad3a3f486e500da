package com.tapsdk.tapad.internal.crypto;

import com.tapsdk.tapad.model.entities.TapAdReq;

/**
 * How EncryptInterceptor and DecryptInterceptor turn bodies into cipher text and back.
 */
public interface CryptoStrategy {

    String encryptRequest(TapAdReq.AdRequest request) throws Exception;

    String encryptText(String text) throws Exception;

    byte[] decrypt(String encrypted) throws Exception;
}
