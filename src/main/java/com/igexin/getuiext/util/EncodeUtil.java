/*
 * Two static byte transforms: gzip compression into memory, and Base64 encoding through
 * android.util.Base64 with the caller's flags.
 */
package com.igexin.getuiext.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class EncodeUtil {

	/** The bytes gzipped. */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		GZIPOutputStream os = new GZIPOutputStream(bao);
		os.write(data);
		// Closing writes the gzip trailer; reading bao before this would give an incomplete
		// stream.
		os.close();
		return bao.toByteArray();
	}

	public static byte[] base64Encode(byte[] data, int flags) {
		return Base64.encode(data, flags);
	}
}
