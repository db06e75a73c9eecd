package libs.epixx.gfx;

/**
 * A simple timing object providing a more flexible way to implement gameplay
 * timers in your video game. <p>
 * 
 * <b>Example:</b>
 * 
 * <pre>
 * class MyGfxTimerListener implements GfxTimerListener
 * {
 *     public MyGfxTimerListener()
 *     {
 *     	   GfxTimer t1 = new GfxTimer(this, 1500, true);
 *     	   t1.setActionCommand(&quot;PowerUp&quot;);
 *     	   Timing.add(t1);
 *     
 *     	   GfxTimer t2 = new GfxTimer(this, 2500, true);
 *         t2.setActionCommand(&quot;GameOver&quot;);
 *     	   Timing.add(t2);
 *     }
 *     
 *     public void handleGfxTimerEvent(GfxTimerEvent event)
 *     {
 *     	   if (event.getSource().getActionCommand().equals(&quot;PowerUp&quot;))
 *     	   {
 *     		   powerUp();
 *     	   }
 *     	   else if (event.getSource().getActionCommand().equals(&quot;GameOver&quot;))
 *     	   {
 *     		   endGame();
 *     	   }
 *     }
 * }
 * </pre>
 * 
 */
public class GfxTimer
{
	/**
	 * Receives this timer's events. None of the constructors check it for null.
	 */
	private GfxTimerListener listener;
	private String actionCommand;
	/**
	 * This is false unless the three-argument constructor or setRemoveOnTick sets it, so a timer
	 * repeats by default.
	 */
	private boolean removeOnTick;
	/**
	 * Stays 0 until setStartTime is called, since this class never sets it itself.
	 */
	private long startTime;
	/**
	 * Milliseconds between ticks. Only the one-argument constructor defaults it to 1000, and
	 * nothing here rejects zero or negative values.
	 */
	private int interval;
	
	/**
	 * Constructs a timer with a 1-second interval and the assigned listener.
	 */
	public GfxTimer(GfxTimerListener l) 
	{ 
		listener = l;
		interval = 1000;
	}

	/**
	 * Constructs a timer with an assigned interval and listener.
	 */
	public GfxTimer(GfxTimerListener l, int i)
	{ 
		listener = l; 
		interval = i;
	}
	
	/**
	 * Constructs a timer with an assigned interval, listener, and the ability
	 * to remove itself from the timing queue after the first tick.
	 */
	public GfxTimer(GfxTimerListener l, int i, boolean r)
	{ 
		removeOnTick = r;
		listener = l; 
		interval = i;
	}

	/**
	 * <b>(read-only)</b><br>
	 * Gets the timing listener assigned to this timer.
	 */
	public GfxTimerListener getListener() { return listener; }
	
	/**
	 * Should be <b>(get-set)</b><br>
	 * Gets this timer's action command. The action command is the String ID 
	 * value sent with the event for the purposes of identifying the source of
	 * the event in the implementing GfxTimerListener class.
	 */
	public String getActionCommand() { return actionCommand; }
	
	/**
	 * Should be <b>(get-set)</b><br>
	 * Gets the remove-on-tick flag of this timer. If <code>true</code>, this 
	 * timer will be removed from the timing queue automatically following this
	 * timer's first tick event; otherwise, it will repeat indefinitely.
	 */
	public boolean removeOnTick() { return removeOnTick; }
	
	/**
	 * <b>(read-only)</b><br>
	 * Gets this timer's start time, in milliseconds since 01-JAN-1970.
	 */
	public long getStartTime() { return startTime; }
	
	/**
	 * Should be <b>(get-set)</b><br>
	 * Gets the timing interval for this timer, in milliseconds.
	 */
	public int getInterval() { return interval; }
	
	/**
	 * Sets the action command for this timer.
	 */
	public void setActionCommand(String s) { actionCommand = s; }
	
	/**
	 * Sets the remove-on-tick flag for this timer.
	 */
	public void setRemoveOnTick(boolean t) { removeOnTick = t; }
	
	/**
	 * Sets the timer's start time.
	 */
	public void setStartTime(long v) { startTime = v; }
	
	/**
	 * Sets the timer's interval time.
	 */
	public void setInterval(int i) { interval = i; }
}
