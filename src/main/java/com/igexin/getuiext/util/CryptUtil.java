/*
 * Encrypts bytes with AES in ECB mode with PKCS5 padding; a 16, 24 or 32-byte key selects the AES
 * key size, and any other length throws.
 */
package com.igexin.getuiext.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	/** AES/ECB/PKCS5Padding with the 16-byte key. */
	public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
