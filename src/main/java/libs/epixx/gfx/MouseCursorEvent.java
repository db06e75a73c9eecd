package libs.epixx.gfx;

/**
 * A MouseCursorEvent is sent when a sequencer's mouse cursor is replaced.
 */

public class MouseCursorEvent
{
	public static final int UNKNOWN_EVENT = 0;
	public static final int CURSOR_CHANGED = 1;
	
	private int id;
	private MouseCursor oldCursor;
	private MouseCursor newCursor;
	
	/**
	 * Constructs a cursor event with the given id and the cursors before and
	 * after the change. Either cursor may be null.
	 */
	public MouseCursorEvent(int id, MouseCursor oldCursor, MouseCursor newCursor)
	{
		this.id = id;
		this.oldCursor = oldCursor;
		this.newCursor = newCursor;
	}
	
	/**
	 * Returns a standard message with the event id and both cursors.
	 */
	public String toString() 
	{
		// Entries are indexed by id, so their order must follow UNKNOWN_EVENT = 0 and
		// CURSOR_CHANGED = 1.
		String[] ids =
		{ 
			"UNKNOWN_EVENT",
			"CURSOR_CHANGED",
		};
		
		return 
			"MouseCursorEvent (id="+
			ids[id]+", oldCursor="+
			oldCursor+", newCursor="+
			newCursor+")";
	}

	/**
	 * Gets the integer ID identifying what type of cursor event this is.
	 */
	public int getID() { return id; }
	
	/**
	 * Gets the cursor that was in use before the change, or null if there was none.
	 */
	public MouseCursor getOldCursor() { return oldCursor; }
	
	/**
	 * Gets the cursor in use after the change, or null if there is none.
	 */
	public MouseCursor getNewCursor() { return newCursor; }
}
