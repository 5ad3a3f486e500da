/*
 * Implements CryptoStrategy with AES in CBC mode and PKCS5 padding. The key string's bytes form
 * the key and their first 16 bytes form the IV. Each instance method delegates to a static helper
 * with the stored key; encryption output is Base64-encoded through Base64Util, and decryption
 * turns Base64 text back into raw bytes. The static parseRequest and readBody helpers drain an
 * OkHttp RequestBody into an okio Buffer and return it either as a protobuf AdRequest or as UTF-8
 * text.
 */
package com.tapsdk.tapad.internal.crypto.codec;

import com.tapsdk.tapad.internal.crypto.Base64Util;
import com.tapsdk.tapad.internal.crypto.CryptoStrategy;
import com.tapsdk.tapad.model.entities.TapAdReq;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.RequestBody;

import okio.Buffer;

public class AesCrypto implements CryptoStrategy {

    /**
     * The AES key (16, 24 or 32 bytes); its first 16 bytes are also the IV.
     */
    private final String secretKey;

    public AesCrypto(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String encryptRequest(TapAdReq.AdRequest request) throws Exception {
        // Serializes the protobuf message to its binary form first, so the ciphertext carries
        // protobuf bytes rather than text.
        return encrypt(request.toByteArray(), secretKey);
    }

    @Override
    public String encryptText(String text) throws Exception {
        return encryptToString(text, secretKey);
    }

    @Override
    public byte[] decrypt(String encrypted) throws Exception {
        return decrypt(encrypted, secretKey);
    }

    /**
     * Writes the body into an in-memory buffer and parses all its bytes as an AdRequest; protobuf
     * parse errors are IOExceptions and propagate to the caller.
     */
    public static TapAdReq.AdRequest parseRequest(RequestBody body)throws IOException

    {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return TapAdReq.AdRequest.parseFrom(buffer.readByteArray());
    }

    public static String encrypt(byte[] bytes, String secretKey) throws Exception {
        // 将字符串键转化为密钥
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");

        // 获取 AES 加密算法的实例
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // 从字符串密钥获取初始化向量 (IV)
        byte[] iv = Arrays.copyOfRange(secretKey.getBytes(), 0, 16);

        // 初始化加密模式和密钥和初始化向量
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        // 对明文进行加密
        byte[] encrypted = cipher.doFinal(bytes);

        return Base64Util.getInstance().encode(encrypted);
    }

    public static byte[] decrypt(String encrypted, String secretKey) throws Exception {
        // 将字符串键转化为密钥
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");

        // 从字符串密钥获取初始化向量 (IV)
        byte[] iv = Arrays.copyOfRange(secretKey.getBytes(), 0, 16);

        // 获取 AES 解密算法的实例
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // 初始化解密模式和密钥和初始化向量
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        // 对密文进行解密
        byte[] original = cipher.doFinal(Base64Util.getInstance().decode(encrypted));

        return original;
    }

    /**
     * 对字符串进行 AES 加密
     *
     * @param content     待加密的字符串
     * @param secretKey 密钥字符串
     * @return 加密并编码后的字符串
     * @throws Exception 加密过程中的异常
     */
    public static String encryptToString(String content, String secretKey) throws Exception {
        // 将字符串键转化为密钥
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");

        // 获取 AES 加密算法的实例
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // 从字符串密钥获取初始化向量 (IV)
        byte[] iv = Arrays.copyOfRange(secretKey.getBytes(), 0, 16);

        // 使用密钥和初始化向量初始化 Cipher 对象
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        // 对字符串进行加密
        byte[] encrypted = cipher.doFinal(content.getBytes());

        return Base64Util.getInstance().encode(encrypted);
    }

    /**
     * 从请求体中读取字符串内容
     *
     * @param body 请求体对象
     * @return 请求体的字符串内容
     * @throws IOException 读取过程中的异常
     */
    public static String readBody(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();

        body.writeTo(buffer);

        // Decodes the buffered bytes as UTF-8 whatever content type the body declares.
        return buffer.readUtf8();
    }

}
