package libs.epixx.gfx;

/**
 * One entry of a mutator's timeline. Subclasses add what the entry does; the base class only
 * holds how long the entry lasts.
 */
public abstract class KeyFrame
{
	/**
	 * Duration of this entry in milliseconds. It has no setter, because Mutator adds it to its
	 * length when the key frame is added.
	 */
	private final long time;
	
	/**
	 * Constructs a key frame lasting the given number of milliseconds.
	 */
	public KeyFrame(long time)
	{
		this.time = time;
	}
	
	/**
	 * Returns the duration of this entry in milliseconds, not its absolute time.
	 */
	public long getTime() { return time; }
}
