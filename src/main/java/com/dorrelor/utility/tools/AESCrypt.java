/*
 * Encrypts and decrypts text with AES in CBC mode under a key derived from a password string. The
 * public encrypt hashes the password into a key, encodes the text as UTF-8, runs the private
 * byte-level cipher and returns single-line Base64. Decrypt reverses each step in the opposite
 * order. Each checked failure is rethrown as one of three nested exception types, for key
 * derivation, cipher or charset.
 */
package com.dorrelor.utility.tools;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt {
	
	private static final String MESSAGES_CHARSET = "UTF-8";
	private static final String HASH_ALGORITHM = "SHA-256";
	private static final String AES_MODE = "AES/CBC/PKCS7Padding";
	
	/**
	 * Sixteen bytes, one AES block, as CBC needs; both directions pass this same array, so text
	 * encrypted here decrypts only with it.
	 */
	private static final byte[] ivBytes = {
		0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
	};
	
	/**
	 * SHA-256 always yields 32 bytes, so the key is AES-256 whatever the password length, and
	 * equal passwords give equal keys.
	 */
	private static final SecretKeySpec generateKey(String password) throws SecretKeyException {
		try {
			final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			final byte[] bytes = password.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			final byte[] key = digest.digest();
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			return secretKeySpec;
		}
		catch(NoSuchAlgorithmException|UnsupportedEncodingException e) {
			throw new SecretKeyException(e);
		}
	}
	
	public static final String encrypt(String key, String cleartext) throws SecretKeyException, CryptException, EncodingException {
		try {
			final byte[] result = encrypt(generateKey(key), ivBytes, cleartext.getBytes(MESSAGES_CHARSET));
			// NO_WRAP keeps the Base64 on one line with no line breaks; decrypt must decode with
			// the same flag.
			return Base64.encodeToString(result, Base64.NO_WRAP);
		}
		catch(UnsupportedEncodingException e) {
			throw new EncodingException(e);
		}
	}
	
	private static final byte[] encrypt(SecretKeySpec secretKeySpec, byte[] iv, byte[] clear) throws CryptException {
		try {
			final Cipher cipher = Cipher.getInstance(AES_MODE);
			byte[] encrypted = null;
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			// PKCS7 padding rounds the output up to a multiple of 16 bytes: 5 bytes of text become
			// 16, and exactly 16 become 32.
			encrypted = cipher.doFinal(clear);
			return encrypted;
		}
		catch(NoSuchAlgorithmException|InvalidKeyException|InvalidAlgorithmParameterException|NoSuchPaddingException|BadPaddingException|IllegalBlockSizeException e) {
			throw new CryptException(e);
		}
	}
	
	public static final String decrypt(String key, String encrypted) throws SecretKeyException, CryptException, EncodingException {
		try {
			final SecretKeySpec secretKeySpec = generateKey(key);
			
			// Malformed Base64 throws IllegalArgumentException here, which is not wrapped in any
			// of this class's exceptions.
			final byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
			
			final byte[] result = decrypt(secretKeySpec, ivBytes, bytes);
			return new String(result, MESSAGES_CHARSET);
		}
		catch(UnsupportedEncodingException e) {
			throw new EncodingException(e);
		}
	}
	
	private static final byte[] decrypt(SecretKeySpec secretKeySpec, byte[] iv, byte[] encrypted) throws CryptException {
		try {
			byte[] decrypted = null;
			final Cipher cipher = Cipher.getInstance(AES_MODE);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			// A wrong password generally fails the padding check here and surfaces as
			// CryptException.
			decrypted = cipher.doFinal(encrypted);
			return decrypted;
		}
		catch(NoSuchAlgorithmException|InvalidKeyException|InvalidAlgorithmParameterException|NoSuchPaddingException|BadPaddingException|IllegalBlockSizeException e) {
			throw new CryptException(e);
		}
	}
	
	/**
	 * The constructor is private, so only this class creates these exceptions; the cause carries
	 * the original exception.
	 */
	public static final class SecretKeyException extends Exception {
		private SecretKeyException(Exception cause) {
			super(cause);
		}
	}
	
	public static final class CryptException extends Exception {
		private CryptException(Exception cause) {
			super(cause);
		}
	}
	
	public static final class EncodingException extends Exception {
		private EncodingException(Exception cause) {
			super(cause);
		}
	}
	
}
