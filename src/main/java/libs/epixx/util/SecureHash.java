package libs.epixx.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Creates and recognises secure hashes: the lower-case hexadecimal SHA-256 of a string's UTF-8
 * bytes, 64 characters long.
 */
public class SecureHash
{
	private static final int LENGTH = 64;

	/**
	 * Returns the hash of the text, or null for null.
	 */
	public static String createHash(String text)
	{
		if (text == null)
			return null;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hash = new StringBuilder(LENGTH);
			for (byte b : digest)
				hash.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			return hash.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the hash of the text followed by the salt, or null if either is null.
	 */
	public static String createHash(String text, String salt)
	{
		if (text == null || salt == null)
			return null;
		return createHash(text + salt);
	}

	/**
	 * Returns whether the text is a secure hash: exactly 64 lower-case hexadecimal digits.
	 */
	public static boolean isSecureHash(String text)
	{
		if (text == null || text.length() != LENGTH)
			return false;
		for (int i = 0; i < LENGTH; i++)
		{
			char c = text.charAt(i);
			if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f'))
				return false;
		}
		return true;
	}
}
