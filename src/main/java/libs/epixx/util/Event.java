package libs.epixx.util;

/**
 * Base of the library's events: an integer id telling what happened and the object it happened
 * to, plus an optional piece of data and a number that some events carry.
 */
public class Event
{
	protected int id;
	protected Object source;
	protected Object data;
	protected int value;

	/**
	 * Constructs an event with its id, source, data and number.
	 */
	public Event(int id, Object source, Object data, int value)
	{
		this.id = id;
		this.source = source;
		this.data = data;
		this.value = value;
	}

	/**
	 * Gets the integer ID identifying what type of event this is.
	 */
	public int getID() { return id; }

	/**
	 * Gets the object the event happened to.
	 */
	public Object getSource() { return source; }
}
