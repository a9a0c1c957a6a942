package com.dalsaza.mediaserver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/** Utility class for computing hashes of files */
public final class FileHashUtil {

	/**
	 * @param fileName Full path of the file
	 * @return MD5 hash of the file
	 */
	private static byte[] computeMd5(final String fileName) {

		byte[] mdbytes = null;
		InputStream is = null;
		try {
			is = new FileInputStream(fileName);
		} catch (FileNotFoundException exception) {
			Log.logError();
			return null;
		}

		final byte[] in = new byte[1024];
		java.security.MessageDigest md = null;
		try {
			md = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException exception) {
			Log.logError();
			return null;
		}

		while (true) {
			int len = 0;
			try {
				len = is.read(in);
			} catch (IOException e) {
				Log.logError();
				try {
					is.close();
				} catch (IOException closing) {
				}
				return null;
			}
			if (len > 0) {
				md.update(in, 0, len);
			}
			if (len == -1) {
				break;
			}
		}

		try {
			is.close();
		} catch (IOException e) {
		}

		mdbytes = md.digest();
		return mdbytes;
	}

	/**
	 * @param fileName Full path of the file
	 * @return MD5 hash of the file
	 */
	public static String fileMd5(final String fileName) {

		String resumableIdentifier = "";
		byte[] mdbytes = null;
		mdbytes = computeMd5(fileName);
		if (mdbytes == null) {
			Log.logError();
			return null;
		}
		for (int i = 0; i < mdbytes.length; i++) {
			resumableIdentifier += Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return resumableIdentifier;
	}

	/**
	 * @param a Input string
	 * @param A String to attempt to find in the input string and return the trailing sub-string
	 * @return Sub-string of {@code a} that occurs after {@code A}, or all of {@code a} without it
	 */
	public static String getStringAfter(final String a, final String A) {

		try {
			final int adjustedIndexA = a.indexOf(A);
			if (adjustedIndexA == -1) {
				return a;
			}
			final String oStringAfter = a.substring(adjustedIndexA + A.length());
			return oStringAfter;
		} catch (final Exception e) {
			Log.logError();
			e.printStackTrace();
		}
		return a;
	}

	/**
	 * @param a Input string
	 * @param A String to attempt to find in the input string and return the leading sub-string
	 * @return Sub-string of {@code a} that occurs before {@code A}
	 */
	public static String getStringBefore(final String a, final String A) {

		try {
			final int adjustedIndexA = a.indexOf(A);
			final String oStringBefore = a.substring(0, adjustedIndexA);
			return oStringBefore;
		} catch (final Exception exception) {
			Log.logError();
			exception.printStackTrace();
		}
		return a;
	}

}
