package libs.epixx.gfx;

/**
 * A RedrawEvent is sent when a sequencer's screen has been drawn.
 */

public class RedrawEvent
{
	public static final int UNKNOWN_EVENT = 0;
	public static final int SCREEN_DRAWN = 1;
	
	private Sequencer source;
	private int id;
	
	/**
	 * Constructs a redraw event with the given id and source.
	 */
	public RedrawEvent(int id, Sequencer source)
	{
		this.id = id;
		this.source = source;
	}
	
	/**
	 * Returns a standard message with the event id and source.
	 */
	public String toString() 
	{
		// Entries are indexed by id, so their order must follow UNKNOWN_EVENT = 0 and SCREEN_DRAWN
		// = 1. An id outside that range throws here.
		String[] ids =
		{ 
			"UNKNOWN_EVENT",
			"SCREEN_DRAWN",
		};
		
		return 
			"RedrawEvent (id="+
			ids[id]+", source="+
			source+")\n";
	}

	/**
	 * Gets the integer ID identifying what type of redraw event this is.
	 */
	public int getID() { return id; }
	
	/**
	 * Gets the sequencer that was being executed when this event was generated.
	 */
	public Sequencer getSource() { return source; }
}
