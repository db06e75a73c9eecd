package libs.epixx.gfx;

import libs.epixx.util.EventListener;

/**
 * Utilized internally by the GfxTimer object.
 */
public interface GfxTimerListener extends EventListener 
{ 
	/**
	 * Notifies the listener of a gameplay timing event. Posts a GfxTimerEvent
	 * to compare its ID to determine if the timer has started, stopped or 
	 * ticked.
	 */
	public void handleGfxTimerEvent(GfxTimerEvent e); 
}
