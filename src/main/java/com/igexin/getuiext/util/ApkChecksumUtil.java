package com.igexin.getuiext.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ApkChecksumUtil {

	/** MD5 of the file as 32 lower-case hex digits; "" when the file cannot be read. */
	public static String computeChecksum(Context context, String packageName, String filePath) {
		try (InputStream in = new FileInputStream(filePath)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			return "";
		}
	}
}
