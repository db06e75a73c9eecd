package libs.epixx.util;

/**
 * Receives the events of a Timer.
 */
public interface TimerListener extends EventListener
{
	/**
	 * Notifies the listener that a timer has fired.
	 */
	public void handleTimerEvent(TimerEvent e);
}
