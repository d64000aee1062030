/*
 * RSA helpers working on Base64-encoded keys: public keys in X.509 form, private keys in PKCS#8
 * form. Each method decodes the key string, rebuilds a Key through KeyFactory and uses a fresh
 * Cipher or Signature, so calls share no state. decryptWithPublicKey is the only public method,
 * and decryptPayload builds on it to turn a JSON array of Base64 RSA blocks into one URL-decoded
 * string. Signing uses MD5withRSA, and generateKeyMap makes a 1024-bit pair stored under the two
 * map-key constants.
 */
package com.valretix.lib.security;

import org.apache.commons.codec.binary.Base64;

import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @描述: 非对称RSA加解密工具类
 */
public final class RsaCrypto {

    /**
     * Used for KeyFactory and KeyPairGenerator, and through getAlgorithm as the Cipher
     * transformation in every method except decryptWithPublicKey.
     */
    private static String ALGORITHM_RSA = "RSA";
    private static String SIGNATURE_ALGORITHM = "MD5withRSA";

    /**
     * Shared between generateKeyMap, which writes the map, and the two key-to-string methods,
     * which read it back; change them together.
     */
    private final static String PUBLIC_KEY_MAP_KEY = "RSAPublicKey";
    private final static String PRIVATE_KEY_MAP_KEY = "RSAPrivateKey";

    /**
     * 使用私钥对消息签名
     *
     * @param content    签名的消息内容内容
     * @param privateKey 私钥串
     * @return 对消息内容做完签名的内容
     * @throws InvalidKeyException      如果提供了失效的密钥
     * @throws NoSuchAlgorithmException 如果使用了未知的签名算法
     * @throws SignatureException       如果签名错误
     * @throws InvalidKeySpecException  无效的私钥编码格式
     */
    private static String sign(byte[] content, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        // The private key string must be Base64 of PKCS#8 bytes; the result is Base64 of the raw
        // signature, whose length equals the modulus size, 128 bytes for a 1024-bit key.
        byte[] keyBytes = new Base64().decode(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        PrivateKey priKey = keyFactory.generatePrivate(keySpec);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        signature.update(content);
        byte[] signed = signature.sign();
        return new Base64().encodeToString(signed);
    }

    /**
     * 使用公钥校验签名
     *
     * @param content   签名消息的内容
     * @param publicKey 消息对应的公钥
     * @param sign      给定的签名
     * @return 是否合法
     * @throws InvalidKeyException      如果提供了失效的密钥
     * @throws NoSuchAlgorithmException 如果使用了未知的签名算法
     * @throws SignatureException       如果签名错误
     * @throws InvalidKeySpecException  无效的公钥编码格式
     */
    private static boolean verify(byte[] content, String publicKey, String sign) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        // The sign argument is the Base64 text that sign produces; a mismatched signature returns
        // false, while a malformed one can raise SignatureException.
        byte[] keyBytes = new Base64().decode(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(pubKey);
        signature.update(content);
        return signature.verify(new Base64().decode(sign));
    }

    /**
     * 使用私钥对消息内容解密
     *
     * @param data       需要解密的消息内容
     * @param privateKey 私钥
     * @return 字节内容
     * @throws InvalidKeyException          如果使用无效密钥
     * @throws NoSuchAlgorithmException     如果提供了未知的加密算法
     * @throws InvalidKeySpecException      如果密钥生成错误
     * @throws BadPaddingException          如果填充错误
     * @throws IllegalBlockSizeException    如果填充后长度无效
     * @throws NoSuchPaddingException       无效的填充模式
     */
    private static byte[] decryptWithPrivateKey(byte[] data, String privateKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new Base64().decode(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        Key key = keyFactory.generatePrivate(keySpec);
        // The bare "RSA" transformation leaves mode and padding to the provider default, unlike
        // the explicit PKCS1 padding in decryptWithPublicKey; data must be a single block.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 使用公钥对消息内容解密
     *
     * @param data      需要解密的消息内容
     * @param publicKey 公钥
     * @return 字节内容
     * @throws InvalidKeyException          如果使用无效密钥
     * @throws NoSuchAlgorithmException     如果提供了未知的加密算法
     * @throws InvalidKeySpecException      如果密钥生成错误
     * @throws BadPaddingException          如果填充错误
     * @throws IllegalBlockSizeException    如果填充后长度无效
     * @throws NoSuchPaddingException       无效的填充模式
     */
    public static byte[] decryptWithPublicKey(byte[] data, String publicKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new Base64().decode(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        Key key = keyFactory.generatePublic(keySpec);
        // Explicit PKCS#1 v1.5 padding. One call handles one block whose length equals the key
        // size in bytes, which is why decryptPayload splits its input into separate items.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 使用指定公钥对批量内容解密
     *
     * @param publicKey 公钥
     * @param bulk      批量的内容
     * @return 解密后的内容
     */
    private static String decryptPayload(String publicKey, String bulk) {
        try {
            // Each array element is one Base64 block decrypted on its own; the plaintexts are
            // joined in array order and URL-decoded once. Blocks decrypting to "a%2" and "0b" join
            // into "a%20b", which becomes "a b", so an escape may span two blocks.
            JSONArray batch = new JSONArray(bulk);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0, count = batch.length(); i < count; i++) {
                String item = batch.getString(i);
                byte[] decrypted = RsaCrypto.decryptWithPublicKey((new Base64()).decode(item), publicKey);
                buffer.append(new String(decrypted));
            }
            // The one-argument URLDecoder.decode uses the platform default charset and turns '+'
            // into a space.
            return URLDecoder.decode(buffer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 使用公钥消息内容加密
     *
     * @param data      需要加密的消息内容
     * @param publicKey 公钥
     * @return 字节内容
     * @throws InvalidKeyException          如果使用无效密钥
     * @throws NoSuchAlgorithmException     如果提供了未知的加密算法
     * @throws InvalidKeySpecException      如果密钥生成错误
     * @throws BadPaddingException          如果填充错误
     * @throws IllegalBlockSizeException    如果填充后长度无效
     * @throws NoSuchPaddingException       无效的填充模式
     */
    private static byte[] encryptWithPublicKey(byte[] data, String publicKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new Base64().decode(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        Key key = keyFactory.generatePublic(keySpec);
        // Provider default padding again; the input must fit in one RSA block of the key size.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 使用私钥对消息内容加密
     *
     * @param data       需要加密的消息内容
     * @param privateKey 私钥
     * @return 字节内容
     * @throws InvalidKeyException          如果使用无效密钥
     * @throws NoSuchAlgorithmException     如果提供了未知的加密算法
     * @throws InvalidKeySpecException      如果密钥生成错误
     * @throws BadPaddingException          如果填充错误
     * @throws IllegalBlockSizeException    如果填充后长度无效
     * @throws NoSuchPaddingException       无效的填充模式
     */
    private static byte[] encryptWithPrivateKey(byte[] data, String privateKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new Base64().decode(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        Key key = keyFactory.generatePrivate(keySpec);
        // Output from this method is what decryptWithPublicKey reverses with the matching public
        // key, provided both sides use the same padding.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 私钥转换为Base64编码字符串
     *
     * @param keyMap 密钥map对
     * @return 字符串
     */
    private static String privateKeyToString(Map<String, Object> keyMap) {
        // Expects a map from generateKeyMap; getEncoded gives PKCS#8 bytes, so the Base64 result
        // can be passed straight back to sign and decryptWithPrivateKey.
        Key key = (Key) keyMap.get(PRIVATE_KEY_MAP_KEY);
        return new Base64().encodeToString(key.getEncoded());
    }

    /**
     * 公钥转换为Base64编码字符串
     *
     * @param keyMap 密钥map对
     * @return 字符串
     */
    private static String publicKeyToString(Map<String, Object> keyMap) {
        // getEncoded gives X.509 bytes, so the Base64 result round-trips into verify,
        // decryptWithPublicKey and encryptWithPublicKey.
        Key key = (Key) keyMap.get(PUBLIC_KEY_MAP_KEY);
        return new Base64().encodeToString(key.getEncoded());
    }

    /**
     * 生成密钥
     *
     * @return map 生成的密钥map对
     * @throws NoSuchAlgorithmException
     */
    private static Map<String, Object> generateKeyMap() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM_RSA);
        // A 1024-bit modulus makes every RSA block and every signature 128 bytes long.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keys.getPrivate();
        // Capacity 2 for exactly the public and private entries.
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put(PUBLIC_KEY_MAP_KEY, publicKey);
        keyMap.put(PRIVATE_KEY_MAP_KEY, privateKey);
        return keyMap;
    }
}
