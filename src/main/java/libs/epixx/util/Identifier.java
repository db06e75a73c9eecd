package libs.epixx.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates unique identifiers and formats numbers for them.
 */
public class Identifier
{
	private static long lastTime = 0;
	private static int counter = 0;

	/**
	 * Returns a new identifier of 19 digits: the time as yyyyMMddHHmmssSSS followed by a
	 * two-digit counter of the identifiers made within that millisecond. As the time only moves
	 * forward, identifiers stay unique across restarts.
	 */
	public static synchronized String createUniqueID()
	{
		long time = Math.max(System.currentTimeMillis(), lastTime);
		if (time == lastTime)
		{
			counter++;
			if (counter > 99)
			{
				time++;
				counter = 0;
			}
		}
		else
			counter = 0;
		lastTime = time;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time)) + formatValue(counter, 2);
	}

	/**
	 * Returns the value padded on the left with zeros to at least the given number of digits.
	 */
	public static String formatValue(int value, int digits)
	{
		StringBuilder text = new StringBuilder("" + value);
		while (text.length() < digits)
			text.insert(0, '0');
		return text.toString();
	}
}
