package com.dalsaza.mediaserver;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * class to encrypt using key as well as IV key . <br>
 * <b> AES encryptor .</b>
 */
public final class AesEncryptor {

	/** IV key*/
	private String ivKey = "YOUR_AES_IV_16BY";
	/** IV spec*/
	private IvParameterSpec iv = new IvParameterSpec(ivKey.getBytes());

	/** It is a secret key*/
	private SecretKeySpec skeySpec;

	/** secret key*/
	private String key = "YOUR_AES_KEY_16B";
	/** Cipher*/
	private Cipher cipher;

	public AesEncryptor() {
		this.skeySpec = new SecretKeySpec(this.key.getBytes(), "AES");
		try {
			this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (final NoSuchAlgorithmException e) {
		} catch (final NoSuchPaddingException e) {
		}
	}

	/**
	 * @param text <b> Text to encrypt .</b>
	 * @return byte[] <b> encrypted text .</b>
	 * @throws Exception
	 */
	public final byte[] encrypt(final String text) throws Exception {
		if (text == null || text.length() == 0) {
			throw new Exception("Empty string");
		}

		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.skeySpec, this.iv);
			final byte[] encrypted = this.cipher.doFinal(padWithSpaces(text).getBytes());
			return encrypted;
		} catch (final Exception e) {
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}

	/** Returns the hex string of the byte array.
	 * @param buf byte array
	 * @return the hex string representation of input byte array
	 */
	public static String toHex(final byte[] buf) {
		if (buf == null) {
			return null;
		}
		String result = "";
		for (int i = 0; i < buf.length; i++) {
			if ((buf[i] & 0xff) < 16) {
				result = result + "0" + java.lang.Integer.toHexString(buf[i] & 0xff);
			} else {
				result += java.lang.Integer.toHexString(buf[i] & 0xff);
			}
		}
		return result;
		}

	/**
	 * Pads to a whole number of 16 byte blocks of the encoded text. Valid padding lengths are 1 to
	 * 16 bytes.
	 * @param text input text
	 * @return padded text
	 */
	private static String padWithSpaces(final String text) {
		int extraSpacesToAdd = 16 - (text.getBytes().length % 16);
		String paddedText = text;
		for (int i = 0; i < extraSpacesToAdd; i++) {
			paddedText += ' ';
		}
		return paddedText;
		}
}
