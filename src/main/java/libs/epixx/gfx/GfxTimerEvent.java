package libs.epixx.gfx;

import libs.epixx.util.Event;

/**
 * A GfxTimerEvent is sent whenever a change in state occurs for a specific
 * gameplay timer.
 */
public class GfxTimerEvent extends Event
{
	public static final int UNKNOWN_EVENT = 0;
	public static final int TIMER_STARTED = 1;
	public static final int TIMER_STOPPED = 2;
	public static final int TIMER_TICKED = 3;
	
	/**
	 * Standard event constructor.<br>
	 */
	public GfxTimerEvent(int i, Object s)
		{ super(i, s, null, 0); }
	
	public String toString()
	{
		// The order must match the id constants 0 to 3, because the id indexes this array
		// directly.
		String[] ids =
		{ 
			"UNKNOWN_EVENT",
			"TIMER_STARTED",
			"TIMER_STOPPED",
			"TIMER_TICKED",
		};
		
		return "GfxTimerEvent (id="+ids[id]+")";
	}
}
