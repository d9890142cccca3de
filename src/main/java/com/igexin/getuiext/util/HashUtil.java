package com.igexin.getuiext.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/** MD5 of the bytes. */
	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** MD5 of the string as 32 lower-case hex digits. */
	public static String digestHex(String s) {
		return String.format("%032x", new BigInteger(1, digest(s.getBytes())));
	}
}
