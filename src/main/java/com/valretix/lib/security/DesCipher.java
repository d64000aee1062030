/*
 * DES encryption and decryption for hex-encoded text. The constructor builds one 8-byte key and
 * initialises a separate encrypt and decrypt Cipher that the instance reuses on every call.
 * decryptHex, the only public operation, turns hex into bytes, decrypts them and builds a String
 * with the platform charset. Cipher failures come back as null, while malformed hex throws from
 * parsing.
 */
package com.valretix.lib.security;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @描述: DES对称加/解密工具类
 */
public final class DesCipher {

    private static String DEFAULT_KEY = "DES_KEY_PLACEHOLDER";
    /**
     * Both stay null if init in the constructor throws; doFinal then raises a
     * NullPointerException, which encryptBytes and decryptBytes catch and return as null.
     */
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 字节数组转十六进制字符串
     *
     * @param data byte[]
     * @return String
     */
    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }

        int l = data.length;
        // Two characters per byte, high nibble first: 0x3C becomes "3c". Masking before the shift
        // drops sign extension, so byte -1 gives 15 and then 'f'.
        char[] out = new char[l << 1];

        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param str String
     * @return byte[]
     */
    private static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else {
            int length = str.length();
            // Each pair is parsed in base 16 and narrowed to a byte, so "ff" gives 255 and then
            // -1.
            byte[] buffer = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {
                String item = new String(new char[]{str.charAt(i), str.charAt(i + 1)});
                buffer[i / 2] = (byte) Integer.parseInt(item, 16);
            }
            return buffer;
        }
    }

    public DesCipher() {
        this(DEFAULT_KEY);
    }

    /**
     * 构造函数
     *
     * @param key 加密解密的数据Key
     */
    public DesCipher(String key) {
        // A null key falls back to DEFAULT_KEY instead of failing.
        if (key == null) {
            key = DEFAULT_KEY;
        }

        Key k = null;
        try {
            // getBytes uses the platform default charset, so non-ASCII keys can give different key
            // bytes on different platforms.
            k = makeKey(key.getBytes());

            encryptCipher = Cipher.getInstance("DES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, k);
            decryptCipher = Cipher.getInstance("DES");
            decryptCipher.init(Cipher.DECRYPT_MODE, k);
        } catch (Exception e) {
        }
    }

    /**
     * 对字符数组执行加密操作
     *
     * @param data 要加密的数据
     * @return byte[]
     */
    private byte[] encryptBytes(byte[] data) {
        try {
            return encryptCipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对字符串执行加密操作
     *
     * @param data 要加密的字符串
     * @return String
     */
    private String encryptToHex(String data) {
        if (data == null) {
            return null;
        }
        return toHex(encryptBytes(data.getBytes()));
    }

    /**
     * 对字符数组执行解密操作
     *
     * @param data 要解密的字符数组
     * @return byte[]
     */
    private byte[] decryptBytes(byte[] data) {
        try {
            return decryptCipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对字符串执行解密操作
     *
     * @param data 要解密的字符串
     * @return String
     */
    public final String decryptHex(String data) {
        byte[] dataBytes = null;
        if (data != null) {
            int length = data.length();
            // Same decoding as hexToBytes: "3c0a" gives {0x3C, 0x0A}. Input must have even length
            // and only hex digits, otherwise charAt or parseInt throws out of this method instead
            // of returning null.
            byte[] buffer = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {
                String item = new String(new char[]{data.charAt(i), data.charAt(i + 1)});
                buffer[i / 2] = (byte) Integer.parseInt(item, 16);
            }
            dataBytes = buffer;
        }
        if (dataBytes == null) {
            return null;
        }

        byte[] temp = decryptBytes(dataBytes);
        if (temp == null) {
            return null;
        }
        return new String(temp);
    }


    /**
     * 生成DES密钥，取前8个字节，不足补0
     *
     * @param bytes 加密解密计算Key的内部数据
     * @return Key
     */
    private static Key makeKey(byte[] bytes) {
        // The key is always 8 bytes: shorter input is padded with zeros and longer input
        // truncated, so "abc" becomes 'a','b','c' followed by five zero bytes.
        byte[] keyBytes = new byte[8];
        for (int i = 0; i < bytes.length && i < keyBytes.length; ++i) {
            keyBytes[i] = bytes[i];
        }
        return new SecretKeySpec(keyBytes, "DES");
    }
}
