package libs.epixx.util;

/**
 * A TimerEvent is sent when a timer's delay has passed.
 */
public class TimerEvent extends Event
{
	public static final int TIMER_ALERT = 2;

	/**
	 * Standard event constructor.
	 */
	public TimerEvent(int i, Object s)
		{ super(i, s, null, 0); }
}
