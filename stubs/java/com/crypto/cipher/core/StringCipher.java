package com.crypto.cipher.core;

import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.tozny.crypto.android.AesCbcWithIntegrity.CipherTextIvMac;
import com.tozny.crypto.android.AesCbcWithIntegrity.SecretKeys;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Stand-in for the stored-credential cipher that CryptoHelper calls: an adapter under the names
 * CryptoHelper uses, handing each call on to the served AesCbcWithIntegrity
 * (com.scottyab:aes-crypto).
 */
public final class StringCipher {

	private StringCipher() {
	}

	/** A pair of AES and HMAC keys. */
	public static final class EncodedData {
		final SecretKeys keys;

		EncodedData(SecretKeys keys) {
			this.keys = keys;
		}
	}

	/** A cipher text with its IV and MAC, read from its string form. */
	public static final class PassphraseKey {
		final CipherTextIvMac text;

		public PassphraseKey(String text) {
			this.text = new CipherTextIvMac(text);
		}
	}

	public static byte[] generateSeed() throws GeneralSecurityException {
		return AesCbcWithIntegrity.generateSalt();
	}

	public static String deriveKey(byte[] seed) {
		return AesCbcWithIntegrity.saltString(seed);
	}

	public static EncodedData encrypt(String password, String salt) throws GeneralSecurityException {
		return new EncodedData(AesCbcWithIntegrity.generateKeyFromPassword(password, salt));
	}

	public static String format(EncodedData data) {
		return AesCbcWithIntegrity.keyString(data.keys);
	}

	public static EncodedData decode(String keys) throws GeneralSecurityException {
		return new EncodedData(AesCbcWithIntegrity.keys(keys));
	}

	public static CipherTextIvMac decryptText(String text, EncodedData data)
			throws UnsupportedEncodingException, GeneralSecurityException {
		return AesCbcWithIntegrity.encrypt(text, data.keys);
	}

	public static String decrypt(PassphraseKey key, EncodedData data)
			throws UnsupportedEncodingException, GeneralSecurityException {
		return AesCbcWithIntegrity.decryptString(key.text, data.keys);
	}
}
