package libs.epixx.gfx;

/**
 * Listener for the mouse cursor changes of a Sequencer.
 */

public interface MouseCursorListener 
{ 
	/**
	 * Notifies the listener that the sequencer's mouse cursor has been
	 * replaced.
	 */
	public void handleMouseCursorEvent(MouseCursorEvent e); 
}
