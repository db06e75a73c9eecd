package libs.epixx.gfx;

import java.awt.Point;
import java.util.Vector;

import libs.epixx.util.Debugger;

/**
 * Mutator is a driver-class for the transformation devices which
 * allow objects to move about the screen. Mutators, when bound to an active
 * Animation, allow objects to travel on well-defined paths through geometric
 * movements, rather than the normal frame-advancement sequencing system
 * governed by a linearly-ascending series of frames within a SpriteAnimation.
 *
 * Mutator is an abstract class; subclasses implement the mutate() method,
 * which receives the time elapsed in the current loop and may use the
 * path helper methods to move the sprite to the corresponding coordinate.<p>
 * 
 * To use a mutator, add key frames defining its total length and start it.
 */
public abstract class Mutator 
{
	private Animation animation;
	private MutatorListener mutatorListener;
	/**
	 * Holds KeyFrame objects. Only their times are used here, summed into length.
	 */
	private Vector keyFrames;
	
	private long startTime;
	private boolean running;
	
	/**
	 * The total of all key frame times. With 0, every update finishes a loop at once.
	 */
	private long length;
	/**
	 * Loops left, counted down in update. A negative start value never reaches zero, so the
	 * mutator repeats until stop.
	 */
	private int loops;
	
	/**
	 * Constructs a mutator.
	 */
	public Mutator(Animation parent, MutatorListener l)
	{
		animation = parent;
		// The mutator registers itself with the parent during construction, so parent must not be
		// null.
		animation.addMutator(this);
		mutatorListener = l;
		keyFrames = new Vector();
	}
	
	/**
	 * Calculates the positional offset of the parent Mutator after the 
	 * specified length of time since it was started. 
	 */
	public void update(long millis)
	{
		try
		{
			// update does not check running, so the caller decides when to call it.
			long elapsedTime = millis-startTime;
			
			if (elapsedTime >= length)
			{
				// determine if we have loops left, if yes
				// set next loop offset and continue; if no,
				// complete the path at its end...
				// mutator no longer running if no loops left
				
				if (--loops == 0)
				{
					// On the last loop the path is finished exactly at its end, and MUTATOR_FINISHED is
					// sent instead of MUTATOR_LOOPED.
					mutate(length);
					running = false;
					processMutatorEvent(new MutatorEvent(MutatorEvent.MUTATOR_FINISHED, this));
				}
				else
				{
					// The overshoot carries into the next loop: length 1000, start 0 and millis
					// 1250 give a new start of 1000 and mutate(250).
					startTime = millis-(elapsedTime-length);
					mutate(millis-startTime);
					processMutatorEvent(new MutatorEvent(MutatorEvent.MUTATOR_LOOPED, this));
				}
			}
			else
			{
				mutate(elapsedTime);
			}
		}
		catch (Exception e)
		{
			// Any exception from mutate is logged and ends the mutator, reported as MUTATOR_FINISHED,
			// so it is not updated again to fail each frame.
			Debugger.println("Mutator.mutate() caught exception.", 3);
			running = false;
			processMutatorEvent(new MutatorEvent(MutatorEvent.MUTATOR_FINISHED, this));
		}
	}
	
	/**
	 * Performs the movement calculations to generate new offset X,Y for the
	 * receiving mutator. This method MUST be overridden in order for the
	 * mutation system to work properly. Call getLinearLocation or
	 * getEllipseLocation helpers to determine offset location movement,
	 * using the fraction() helper method.
	 */
	public abstract void mutate(long elapsedTime);
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Gets the parent animation of the receiving mutator.
	 */
	public Animation getAnimation() { return animation; }
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Gets the handler for the receiving mutator.
	 */
	public MutatorListener getMutatorListener() { return mutatorListener; }
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Returns the integer number of key frames associated to the receiving
	 * mutator.
	 */
	public int getKeyFrames() { return keyFrames.size(); }
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Returns the KeyFrame object associated with the index position in the
	 * receiving mutator's list.
	 */
	public KeyFrame getKeyFrame(int index)
	{
		if (index >= 0 && index < keyFrames.size())
		{
			return (KeyFrame)(keyFrames.elementAt(index));
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Length is the total animation time, in milliseconds, of the receiving
	 * mutator.
	 */
	public long getLength() { return length; }
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Length is the total number of loops to be executed by the receiving
	 * mutator. If set to -1, the mutator will loop infinitely.
	 */
	public int getLoops() { return loops; }
	
	/**
	 * Should be <b>(read-only)</b><br>
	 * Returns <code>true</code> if the receiving mutator is currently 
	 * executing it's animation paths.
	 */
	public boolean isRunning() { return running; }
	
	/**
	 * Sets the listener notified of the mutator's events.
	 */
	public void setMutatorListener(MutatorListener l) { mutatorListener = l; }
	
	/**
	 * Starts the mutator's defined movement.
	 */
	public void start() { start(1); }
	
	/**
	 * Starts the mutator's defined movement for the
	 * specified number of loops.
	 */
	public void start(int loops)
	{
		if (!running)
		{
			// The clock starts at call time, so update must be given System.currentTimeMillis
			// values for elapsed time to make sense.
			startTime = System.currentTimeMillis();
			
			// A loop count of 0 is treated as a single loop.
			if (loops != 0)
			{
				this.loops = loops;
			}
			else
			{
				this.loops = 1;
			}
			
			running = true;
			
			processMutatorEvent(new MutatorEvent(MutatorEvent.MUTATOR_STARTED, this));
		}
	}
	
	/**
	 * Stops the mutator's autonomous movement.
	 */
	public void stop()
	{
		if (running)
		{
			running = false;
			
			processMutatorEvent(new MutatorEvent(MutatorEvent.MUTATOR_STOPPED, this));
		}
	}
	
	/**
	 * Adds a key frame to the current series of key frames, to
	 * be executed sequentially.
	 */
	public void addKeyFrame(KeyFrame f)
	{
		// Key frames can only change while stopped, so length stays fixed during a run.
		if (!running)
		{
			keyFrames.add(f);
			length += f.getTime();
		}
	}
	
	/**
	 * Clears all the current keyframes in the mutator system.
	 */
	public void clearKeyFrames()
	{
		if (!running)
		{
			keyFrames.removeAllElements();
			length = 0;
		}
	}
	
	/**
	 * Returns the fractional completion for a given period of time when
	 * mapped to a percentage of a total time. Returns zero if the total
	 * time is less than or equal to zero. Should be called within the 
	 * implementation of the mutate method.
	 */
	public double fraction(long time, long total)
	{
		if (total > 0.0d)
		{
			// Wraps past the total: time 1500 over total 1000 gives 0.5. The total itself gives 1,
			// so the mutate(length) that ends the last loop reaches the end of the path.
			return (double)(time == total ? total : time%total)/(double)total;
		}
		else
		{
			return 0.0d;
		}
	}
	
	/**
	 * Helper method for providing implementations with a default way to 
	 * calculate a linear path coordinate across a 2D line. Provide the 
	 * location of the two endpoints. <br>
	 * 
	 * Does not interact with pixel locations on-screen. Simply computes
	 * the location along the line.<br>
	 */
	public Point getLinearLocation
		(int x1, int y1, int x2, int y2, double frac)
	{
		// Fraction 0 gives the first endpoint and 1 the second. Offsets are truncated toward zero.
		return new Point(x1+(int)((x2-x1)*frac), y1+(int)((y2-y1)*frac));
	}
	
	/**
	 * Helper method for providing implementations with a default way to 
	 * calculate an ellipse path coordinate across a 2D projection. Provide the
	 * location of the ellipse's centerpoint, horizontal and vertical radii, and
	 * the rotation angle of the ellipse's major axis from the x-axis, in degrees.
	 * A second variant takes the center, radii, starting angle and ending
	 * angle. Each call expects the fraction based on the current time within
	 * the period.<br>
	 */
	public Point getEllipseLocation
		(int ox, int oy, int hr, int vr, double rot, double frac)
	{
		// Fractions 0 to 1 make one full revolution before the rot turn: frac 0.25 gives (0, vr)
		// from the centre, which is then rotated.
		double t = 360*frac;
		double cosT = Math.cos(Math.toRadians(t));
		double sinT = Math.sin(Math.toRadians(t));
		
		double x = hr*cosT;
		double y = vr*sinT;
		
		double cosR = Math.cos(Math.toRadians(rot));
		double sinR = Math.sin(Math.toRadians(rot));
		
		return new Point(ox+(int)((x*cosR)-(y*sinR)), oy+(int)((x*sinR)+(y*cosR)));
	}
	
	/**
	 * Algorithm used to solve for any arbitrary arc on an ellipse.
	 * <b>Tip:</b> use a direction behavior mutator wrapper to make your
	 * sprite always point in the direction of the arc!
	 */
	
	public Point getEllipseLocation(int xCenter, int yCenter, int horzRadius, int vertRadius, int startAngle, int endAngle, double fraction)
	{		
		// The 270-degree shift makes startAngle 0 the point straight above the centre in y-down
		// screen coordinates. Only the start is wrapped, and angles past 360 still work for cos
		// and sin.
		double angle = ((startAngle+270)%360)+(fraction*(endAngle-startAngle));
		
		int x = (int)(xCenter+(horzRadius*Math.cos(Math.toRadians(angle))));
		int y = (int)(yCenter+(vertRadius *Math.sin(Math.toRadians(angle))));
		
		return new Point(x, y);
	}
	
	/**
	 * Internal method used to throw mutator action events.
	 */
	protected void processMutatorEvent(MutatorEvent f)
	{
		// Events are dropped when no listener is set.
		if (mutatorListener != null)
		{
			mutatorListener.handleMutatorEvent(f);
		}
	}
}
