package libs.epixx.gfx;

/**
 * Listener for redraw events of a Sequencer, allowing for the custom
 * drawing of artwork into the graphics buffer of the sequencer.
 */

public interface RedrawListener 
{ 
	/**
	 * Notifies the listener a buffer redraw has been executed so
	 * that any geometries may be drawn to the surface.
	 */
	public void handleRedrawEvent(RedrawEvent e); 
}
