package com.beldano.android.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for generation seed from string using pseudo generator and encryption data
 * using AES algorithm
 */
public class AesCipher {
    /**
     * Encrypts string using seed string data and returns result as string encoded in hex
     * @param seedString seed to use in the AES encryption algorithm as a String
     * @param textToEncrypt String to be encrypted
     * @return encrypted string in hex as a String
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encrypt(final String seedString, final String textToEncrypt)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] rawKey = AesCipher.aesEncrypt(
                AesCipher.getPseudoRandomRawKey(seedString.getBytes()),
                textToEncrypt.getBytes());
        return AesCipher.toHex(rawKey);
    }

    public static String toHex(final byte[] buffer) {
        if (buffer == null) {
            return "";
        }

        final StringBuffer result = new StringBuffer(2 * buffer.length);
        for (int i = 0; i < buffer.length; i++) {
            appendHex(result, buffer[i]);
        }
        return result.toString();
    }

    private static void appendHex(final StringBuffer sb, final byte value) {
        final String HEX = "0123456789ABCDEF";
        sb.append(HEX.charAt((value >> 4) & 0x0f)).append(HEX.charAt(value & 0x0f));
    }

    /**
     * Coverts hex string into a byte array
     * @param hexString hex to be converted
     * @return converted bytes
     */
    public static byte[] fromHex(final String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            final int val = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).intValue();
            result[i] = (byte) val;
        }
        return result;
    }

    private static byte[] aesEncrypt(final byte[] raw, final byte[] clear)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher;

        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        final byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    /**
     * Converts string encoded in hexadecimal using as a byte array and decrypt data
     * using seedString as a seed data with AES algorithm
     * @param seedString seed to use in the AES encryption algorithm
     * @param encrypted string to be decrypted
     * @return decrypted string as a String
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(final String seedString, final String encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        final byte[] rawKey = AesCipher.getPseudoRandomRawKey(seedString.getBytes());
        final byte[] enc = AesCipher.fromHex(encrypted);
        final byte[] result = AesCipher.aesDecrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getPseudoRandomRawKey(final byte[] seed)
            throws NoSuchAlgorithmException, NoSuchProviderException {

        final KeyGenerator kgen = KeyGenerator.getInstance("AES");
        final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seed);
        kgen.init(128, sr);

        final SecretKey skey = kgen.generateKey();
        final byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] aesDecrypt(final byte[] raw, final byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        final byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
