package libs.epixx.gfx;

import libs.epixx.util.Event;

/**
 * A MutatorEvent is sent whenever a mutator starts, stops, begins another
 * loop or finishes.
 */
public class MutatorEvent extends Event
{
	public static final int UNKNOWN_EVENT = 0;
	public static final int MUTATOR_STARTED = 1;
	public static final int MUTATOR_STOPPED = 2;
	public static final int MUTATOR_LOOPED = 3;
	public static final int MUTATOR_FINISHED = 4;
	
	/**
	 * Standard event constructor.<br>
	 */
	public MutatorEvent(int i, Object s)
		{ super(i, s, null, 0); }
	
	/**
	 * Returns a standard message with the event id.
	 */
	public String toString()
	{
		// The order must match the id constants 0 to 4, because the id indexes this array
		// directly.
		String[] ids =
		{ 
			"UNKNOWN_EVENT",
			"MUTATOR_STARTED",
			"MUTATOR_STOPPED",
			"MUTATOR_LOOPED",
			"MUTATOR_FINISHED",
		};
		
		return "MutatorEvent (id="+ids[id]+")";
	}
}
