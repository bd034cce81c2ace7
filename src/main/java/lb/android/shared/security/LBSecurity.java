/*
 * Hashes a string with MD5 over its UTF-8 bytes and returns 32 lower-case hex digits through
 * Utils.bin2hex. Any checked failure is rethrown unchecked.
 */
package lb.android.shared.security;

import java.security.MessageDigest;

import lb.android.shared.utils.Utils;

public class LBSecurity
{
	/**
	 * Lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String CreateHash_MD5(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Utils.bin2hex(md.digest(s.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
