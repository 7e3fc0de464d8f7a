/*
 * Encrypts and decrypts with AES in CBC mode and PKCS5 padding, either as whole strings or through
 * a Cipher handed back for stream use. Every method builds its key straight from the given bytes
 * and uses the shared iv, so output from one method decrypts only with the matching method, the
 * same key and an unchanged iv. The string pair wraps ciphertext in Base64, and turns text to
 * bytes and back with the platform default charset.
 */
package com.garvevik.export;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * Every cipher here is initialised with this one 16-byte array, so encryption and decryption
     * agree only while it stays unchanged.
     */
    public static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18, 19, 20, 21, 22};

    public static String encByKey(String key, String text) throws Exception {
        return encByKey(key.getBytes(), text.getBytes());
    }

    /**
     * The key's byte length must be a valid AES size (16, 24 or 32), or init throws;
     * Base64.DEFAULT output includes line breaks.
     */
    public static String encByKey(byte[] key, byte[] text) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        byte[] encrypted = cipher.doFinal(text);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Reverses encByKey(String, String): decodes the Base64 text first, then decrypts the raw
     * bytes.
     */
    public static String decByKey(String key, String text) throws Exception {
        byte[] temp = Base64.decode(text, Base64.DEFAULT);
        return decByKey(key.getBytes(), temp);
    }

    public static String decByKey(byte[] key, byte[] text) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        byte[] decrypted = cipher.doFinal(text);
        return new String(decrypted);
    }

    /*-------------------------file----------------------------*/
    public static Cipher encFileByKey(String key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        return cipher;
    }

    public static Cipher decFileByKey(String key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        return cipher;
    }
}
