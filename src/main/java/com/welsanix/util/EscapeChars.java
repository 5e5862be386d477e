/*
 * Replaces each XML-special character with its entity and copies every other char, so a<b & 'c'
 * becomes a&lt;b &amp; &#039;c&#039;.
 */
package com.welsanix.util;

/**
 * Escapes text for use as XML element content.
 */
public class EscapeChars
{
	public static String forXML(String text)
	{
		StringBuilder result = new StringBuilder();
		// A null text throws NullPointerException here.
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '&': result.append("&amp;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&#039;"); break;
				default: result.append(c); break;
			}
		}
		return result.toString();
	}
}
