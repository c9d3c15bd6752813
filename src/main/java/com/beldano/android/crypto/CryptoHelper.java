package com.beldano.android.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.crypto.cipher.core.StringCipher;
import com.crypto.cipher.core.StringCipher.EncodedData;
import com.crypto.cipher.core.StringCipher.PassphraseKey;

public class CryptoHelper {
	
	/**
	 * Runs a string through {@link StringCipher} with a key derived from a newly generated seed
	 * @param password String to be processed
	 * @return Resulting string, or null on failure
	 */
	public static String encryptDefault(String password) {
		String hexResult = null;
		try {
			hexResult = StringCipher.format(StringCipher.encrypt(password,
					StringCipher.deriveKey(StringCipher.generateSeed())));
		}
		catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return hexResult;
	}

	/**
	 * Encrypts a string using AES encryption algorithm
	 * @param seedString Encryption key as a string
	 * @param textToEncrypt String to be encrypted
	 * @return Encrypted string represented in a hex values format, or null on failure
	 */
	public static String encrypt(String seedString, String textToEncrypt) {
		String hexResult = null;
		try {
			hexResult = AesCipher.encrypt(seedString, textToEncrypt);
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
			 | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException e) {
			e.printStackTrace();
		}
		return hexResult;
	}

	/**
	 * Processes a string with {@link StringCipher} using data decoded from another string
	 * @param secure String decoded into the cipher data
	 * @param encrypted String to be processed
	 * @return Resulting string, or null on failure
	 */
	public static String decrypt(String secure, String encrypted) {
		String result = null;
		try {

			EncodedData ed = StringCipher.decode(secure);
			result = StringCipher.decryptText(encrypted, ed).toString();

		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decrypts string that has been encrypted using AES encryption algorithm
	 * @param seedString String that represents the key for decryption
	 * @param encrypted String in a hex values as String represented encrypted by the AES encryption
	 * @return Decrypted string, or an empty string on failure
	 */
	public static String decryptAes(String seedString, String encrypted) {
		String result = "";
		try {
			result = AesCipher.decrypt(seedString, encrypted);
		} catch (InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException |
				NoSuchProviderException | BadPaddingException | NoSuchPaddingException e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decrypts a string with {@link StringCipher}
	 * @param encrypted String decoded into the cipher data
	 * @param key String wrapped into the passphrase key
	 * @return Decrypted string, or an empty string on failure
	 */
	public static String decryptWithKey(String encrypted, String key) {
		String result = "";
		try {
			EncodedData ed = StringCipher.decode(encrypted);
			PassphraseKey password = new PassphraseKey(key);
			result = StringCipher.decrypt(password, ed);
		} catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return result;
	}
}
