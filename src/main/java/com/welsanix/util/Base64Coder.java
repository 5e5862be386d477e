package com.welsanix.util;

import java.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks) for the image bytes carried in the service XML.
 * decode throws IllegalArgumentException on malformed input.
 */
public class Base64Coder
{
	public static char[] encode(byte[] in)
	{
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/**
	 * Only the alphabet and padding are accepted. Line breaks or spaces in s throw
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String s)
	{
		return Base64.getDecoder().decode(s);
	}
}
