/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as lowercase hex;
 * each public method only supplies the algorithm name.
 */
package com.lantarix.android.tswipepro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest 
{
	private static final String TAG = "com.lantarix.android.tswipepro.Digest";

	/**
	 * Output is two hex characters per digest byte, so SHA-256's 32 bytes give 64 characters; an
	 * unavailable algorithm prints a stack trace and returns an empty string.
	 */
	private static String encrypt(String algorithm,String messageText)
	{
		String result = "";
		try
		{
			MessageDigest mdEnc = MessageDigest.getInstance(algorithm);
			mdEnc.update(messageText.getBytes());
			byte messageDigest[] = mdEnc.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++) {
			    // Masking with 0xFF turns a signed byte such as -1 into 255, giving ff; the
			    // padding turns 0x0A's a into 0a.
			    String hex = Integer.toHexString(0xFF & messageDigest[i]);
			    while(hex.length()<2)
			    	hex="0"+hex;
			    hexString.append(hex);
			}
			result = hexString.toString();
		} 
		catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		}
		return result;
	}
	
	public static String md2(String toHash)
	{
		return encrypt("MD2", toHash);
	}
	
	public static String md5(String toHash)
	{
		return encrypt("MD5", toHash);
	}
	public static String sha1(String toHash)
	{
		return encrypt("SHA-1", toHash);
	}
	public static String sha256(String toHash)
	{
		return encrypt("SHA-256", toHash);
	}
	public static String sha384(String toHash)
	{
		return encrypt("SHA-384", toHash);
	}
	public static String sha512(String toHash)
	{
		return encrypt("SHA-512", toHash);
	}
}
