package libs.epixx.util;

/**
 * Constants for working with bits and digits.
 */
public class BitDefines
{
	/**
	 * The hexadecimal digits in upper case, indexed by their value.
	 */
	public static final char[] HEX =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
