package com.telvinor.android.externals;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodings for the request parameters.
 */
public final class EscapeChars {

	private EscapeChars() {
	}

	/**
	 * URL-encodes a parameter value as UTF-8 form data ("a b&c" becomes "a+b%26c"). null is encoded
	 * as the text "null", the same text the checksum is built from.
	 */
	public static String forURL(String text) {
		try {
			return URLEncoder.encode(String.valueOf(text), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The MD5 hash of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
