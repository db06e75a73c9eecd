package libs.epixx.util;

import java.io.File;

/**
 * Console output for debugging, and how the program locates its files. Level 0 turns the
 * output off; any level above 0 prints every line.
 */
public class Debugger
{
	private static int debugLevel = 0;
	/**
	 * True when the program runs from a Jar, whose resources stand in for files missing on disk.
	 */
	private static boolean packed = false;

	/**
	 * Prints the message while debugging is on. The message's level is kept for the caller's
	 * reading; any level is printed.
	 */
	public static void println(String msg, int level)
	{
		if (debugLevel > 0)
			System.out.println(msg);
	}

	/**
	 * Prints the stack trace of the exception while debugging is on.
	 */
	public static void printStackTrace(Exception e, int level)
	{
		if (debugLevel > 0)
			e.printStackTrace();
	}

	public static int getDebugLevel() { return debugLevel; }

	public static void setDebugLevel(int level) { debugLevel = level; }

	public static boolean isPacked() { return packed; }

	public static void setPacked(boolean b) { packed = b; }

	/**
	 * Returns the full path of a file given relative to the working directory.
	 */
	public static String getFullPath(String file)
	{
		return new File(file).getAbsolutePath();
	}
}
