// Stand-in for the APICloud engine's uzkit UZUtility: only the member OCRManager calls.
package com.uzmap.pkg.uzkit;

import java.math.BigInteger;
import java.security.MessageDigest;

public class UZUtility {
	/** Hex MD5 of the text's UTF-8 bytes, in lower case. */
	public static String toMd5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
