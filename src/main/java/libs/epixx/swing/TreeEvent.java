package libs.epixx.swing;

import libs.epixx.xml.XMLNode;

/**
 * The <code>TreeEvent</code> class represents an event inside 
 * TreePanel object structures. It can contain a trigger event 
 * for opening or executing TreePanel objects, optionally with 
 * the location of the mouse pointer at the time when the event 
 * was received.
 * 
 *
 */
public class TreeEvent
{
	/*
	 * Event types
	 */
	
	/**
	 * Event ID for a triggered menu access.
	 */
	 
	public static final int MENU_TRIGGERED = 1;

	/**
	 * Event ID for a pointing menu access.
	 */
	 
	public static final int NODE_ACCESSED = 2;
	 
	/**
	 * Event ID for a pointing menu open access.
	 */
	 
	public static final int NODE_EXPANDED = 3;
	
	
	/**
	 * Event ID: Unknown event (0), menu triggered (1), 
	 * node accessed (2), or node expanded (3).
	 */
	 
	private int id;
	
	/**
	 * Mouse X position at the time of the current tree event.
	 */

	private int x;
	
	/**
	 * Mouse Y position at the time of the current tree event.
	 */

	private int y;
		
	
	/**
	 * Source menu node which produced the menu event.
	 */
	 
	private XMLNode source;
	
	/**
	 * Tree panel object which received the event.
	 */
	
	private TreePanel panel;
	
	
	/**
	 * Constructs a <code>TreeEvent</code> for a menu.
	 * 
	 * @param id event ID
	 * @param x mouse X position
	 * @param y mouse Y position
	 * @param source XMLNode source
	 * @param panel TreePanel source
	 */
	
	public TreeEvent(int id, int x, int y, XMLNode source, TreePanel panel)
	{
		// The id is stored without a range check. The event constants only cover 1 to 3, and 0
		// means unknown.
		this.id = id;
		this.x = x;
		this.y = y;
		
		this.source = source;
		this.panel = panel;
	}
	
	/**
	 * Converts the menu event to a string.
	 * 
	 * @return String of the current menu event
	 */
	
	public String toString()
	{
		// The array is indexed by id, so toString works only for ids 0 to 3. Any other id throws
		// ArrayIndexOutOfBoundsException.
		String[] IDS = { "UNKNOWN_EVENT", "MENU_TRIGGERED",
		                 "NODE_ACCESSED", "NODE_EXPANDED" };
		
		// Source and panel are appended through their own string forms, and a null value prints as
		// "null".
		return 
		"TreeEvent (id="+IDS[id]+", x="+x+", y="+y+
		", src="+source+", panel="+panel+")";
	}

	/**
	 * Accessor for event ID.
	 *
	 * @return event ID
	 */

	public int getID()
	{
		return id;
	}

	/**
	 * Accessor for mouse X position 
	 * at the time of the menu event.
	 *
	 * @return x X position
	 */

	public int getX()
	{
		return x;
	}

	/**
	 * Accessor for mouse Y position 
	 * at the time of the menu event.
	 *
	 * @return y Y position
	 */

	public int getY()
	{
		return y;
	}

	/**
	 * Accessor for the <CODE>XMLNode</CODE> 
	 * which created the tree event.
	 *
	 * @return source node
	 */

	public XMLNode getSource()
	{
		return source;
	}

	/**
	 * Accessor for the tree panel which 
	 * received the tree event.
	 *
	 * @return source TreePanel object
	 */

	public TreePanel getPanel()
	{
		return panel;
	}
}
