/*
 * Turns a string key and text into uppercase hex AES ciphertext and back. Both directions pass the
 * key string's bytes to deriveKey, which seeds a SHA1PRNG and lets a KeyGenerator draw a 128-bit
 * key from it. They then run AES/CBC/PKCS5Padding with a zero-filled IV the size of one cipher
 * block. bytesToHex and hexToBytes carry the ciphertext between bytes and text. The byte-level
 * methods take a raw key instead of a seed, and no state is shared between calls.
 */
package com.valretix.lib.internal;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法
 *
 */
public final class AesUtils {

    private static String TAG = "AESUtils";


    /**
     * 加密
     *
     * @param sKey      key
     * @param plainText will be encrypted text
     * @return encrypted text
     */
    private static String encrypt(String sKey, String plainText) {
        // Stays null if any step throws, and bytesToHex turns null into an empty string, so a
        // failed encryption returns an empty string rather than throwing.
        byte[] encrypted = null;
        try {
            // getBytes uses the platform default charset, so the same key string must give the
            // same bytes on both sides for the derived keys to match.
            byte[] raw = deriveKey(sKey.getBytes());
            byte[] clear = plainText.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is getBlockSize() zero bytes (16 for AES), and decrypt builds the same one,
            // which is why no IV is stored alongside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // PKCS5 padding always adds 1 to 16 bytes, so 5 plaintext bytes become 16 ciphertext
            // bytes, which is 32 hex characters.
            encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesToHex(encrypted);
    }

    /**
     * 解密
     *
     * @param sKey         key
     * @param encryptedStr hex-encoded text to be decrypted
     * @return decrypted text
     */
    public static String decrypt(String sKey, String encryptedStr) {
        try {
            byte[] raw = deriveKey(sKey.getBytes());
            // An odd-length input silently loses its last character, and a non-hex pair throws
            // NumberFormatException, which the catch below turns into null.
            byte[] encrypted = hexToBytes(encryptedStr);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // A wrong key or damaged ciphertext usually fails here with BadPaddingException.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any failure, so callers must be ready for null.
        return null;
    }

    /**
     * Derives a 128-bit AES key from the seed.
     *
     * @param seed Input Parameters
     * @return raw key bytes
     * @throws NoSuchAlgorithmException if AES or SHA1PRNG is unavailable
     */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        // Both encrypt and decrypt derive their key here, so a string key reaches the cipher
        // through the same seed path on each side.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // SHA1PRNG (software) random number
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // Seeding before kgen.init draws any random bytes is what ties the generated key to the
        // seed.
        sr.setSeed(seed);
        // 128 bits gives a 16-byte array from getEncoded.
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    /**
     * 加密字节数据
     *
     * @param data    need encrypted bytes
     * @param keyBytes Secret Key obtained
     * @return encrypted bytes
     * @throws InvalidKeyException and other cipher exceptions
     */
    private static byte[] encryptBytes(byte[] keyBytes, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // keyBytes is used as is, so it must be 16, 24 or 32 bytes long or init throws
        // InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(data);
    }

    /**
     * 解密字节数据
     *
     * @param encrypted need decrypted bytes
     * @param keyBytes   Secret Key obtained
     * @return decrypted bytes
     * @throws InvalidKeyException and other cipher exceptions
     */
    private static byte[] decryptBytes(byte[] keyBytes, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses the same zero-filled IV as encryptBytes, which is required for the first block to
        // decrypt correctly.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encrypted);
    }

    /**
     * Both helpers go through default-charset bytes, so fromHexString reverses toHexString when
     * both run with the same charset.
     */
    private static String toHexString(String s) {
        return bytesToHex(s.getBytes());
    }

    private static String fromHexString(String hex) {
        return new String(hexToBytes(hex));
    }

    /**
     * Each pair of characters becomes one byte: FF parses to 255, which byteValue wraps to -1, and
     * 7f gives 127; both letter cases parse.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bts;
    }

    private static String bytesToHex(byte[] bytes) {
        // Null arrives from a failed encrypt and becomes an empty string.
        if (bytes == null) {
            return "";
        }
        // The capacity is two characters per byte, which is exactly the output length.
        StringBuffer hex = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(hex, bytes[i]);
        }
        return hex.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHexByte(StringBuffer buf, byte b) {
        // The shifted value is masked because a negative byte sign-extends: for b = -1, b >> 4 is
        // -1, and masking with 0x0f gives 15, so the pair is FF.
        buf.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }


}
