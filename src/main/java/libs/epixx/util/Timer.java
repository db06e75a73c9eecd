package libs.epixx.util;

/**
 * A one-shot timer: once started, it posts a TIMER_ALERT event to its listener through the
 * dispatcher after the given number of milliseconds.
 */
public class Timer implements Runnable
{
	private EventDispatcher dispatcher;
	private TimerListener listener;
	private long delay;

	/**
	 * Constructs a timer that alerts the listener after the delay in milliseconds.
	 */
	public Timer(EventDispatcher dispatcher, TimerListener listener, long delay)
	{
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.delay = delay;
	}

	/**
	 * Starts the countdown.
	 */
	public void start()
	{
		Thread thread = new Thread(this, "Timer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits for the delay, then posts the alert.
	 */
	public void run()
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
			return;
		}
		final TimerEvent event = new TimerEvent(TimerEvent.TIMER_ALERT, this);
		dispatcher.post(new Runnable() { public void run() { listener.handleTimerEvent(event); } });
	}
}
