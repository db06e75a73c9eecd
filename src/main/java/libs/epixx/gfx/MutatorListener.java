package libs.epixx.gfx;

import libs.epixx.util.EventListener;

/**
 * Receives the events of a Mutator.
 */
public interface MutatorListener extends EventListener 
{ 
	/**
	 * Notifies the listener of a mutator event. Compare the event's ID to
	 * tell whether the mutator has started, stopped, looped or finished.
	 */
	public void handleMutatorEvent(MutatorEvent e); 
}
