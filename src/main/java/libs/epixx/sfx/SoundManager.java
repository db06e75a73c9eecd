package libs.epixx.sfx;

import java.util.Vector;

import libs.epixx.gfx.GfxTimer;
import libs.epixx.gfx.GfxTimerEvent;
import libs.epixx.gfx.GfxTimerListener;
import libs.epixx.gfx.Sequencer;
import libs.epixx.util.Debugger;

/**
 * The <code>SoundManager</code> is a class for the controlled
 * playback of sounds. Sounds are loaded as <code>BufferedSound</code>
 * objects, kept in a list of managed sounds and can be played,
 * looped or stopped either immediately or delayed through a
 * <code>Sequencer</code>.
 *
 */
public class SoundManager implements GfxTimerListener
{
	/**
	 * A default <code>BufferedSound</code> object.
	 */
	public static BufferedSound DEFAULT_CLICK_SOUND = null;
	public static BufferedSound DEFAULT_CHECK_SOUND = null;
	/**
	 * A default <code>BufferedSound</code> object.
	 */
	public static BufferedSound DEFAULT_TYPED_SOUND = null;
	
	/**
	 * A default <code>BufferedSound</code> object.
	 */
	public static BufferedSound DEFAULT_TAB_SOUND = null;
	

	/**
	 * A <code>Sequencer</code> object sending timed events 
	 * used by the sound manager for timed sound playback. 
	 * 
	 * If <B>null</B>, starting or stopping sounds is done 
	 * immediately. This should only be made if the sound
	 * is triggered by an event or if there is a starting
	 * or stopping event involved so that the event delay
	 * is sufficient for the sound timing.
	 */
	private Sequencer sequencer;
	
	
	/**
	 * Sound volume (0..1; 1 == 100%)
	 */
	
	private double soundVolume = 0.5;
	
	/**
	 * Music volume (0..1; 1 == 100%)
	 */

	private double musicVolume = 0.5;
	
	/**
	 * Mute (<B>true</B>) or restore sound and music playback.
	 */
	
	private boolean muted = false; 
	
	/**
	 * Vector of sounds managed by the sound manager, each stored
	 * together with the file it was loaded from. Note that the
	 * sound manager only loads a sound once for playback (sound buffers).
	 */
	
	private Vector sounds = new Vector();
	
	/**
	 * Singleton instance for the <code>SoundManager</code>.
	 */
	
	private static SoundManager singleton = new SoundManager();
	
	/**
	 * Private singleton constructor. The actual instantiation is done
	 * during class loading; see above in this file. This class essentially
	 * provides a set of procedural/static methods.
	 */
	
	private SoundManager()
	{
		
	}
	
	/**
	 * Accessor for the sequencer used by the sound manager 
	 * for timed sound playback. If <B>null</B>, starting or 
	 * stopping sounds is done immediately. This should only 
	 * be made if the sound is triggered by an event or if 
	 * there is a starting or stopping event involved so that 
	 * the event delay is sufficient for the sound timing.
	 * 
	 * @return sequencer object
	 */
	
	public static Sequencer getSequencer()
	{
		return singleton.sequencer;
	}
	
	/**
	 * Accessor setting the sequencer used by the sound manager 
	 * for timed sound playback. If <B>null</B>, starting or 
	 * stopping sounds is done immediately. This should only 
	 * be made if the sound is triggered by an event or if 
	 * there is a starting or stopping event involved so that 
	 * the event delay is sufficient for the sound timing.
	 * Note that the manager assumes that the sequencer is 
	 * started and running.
	 */
	
	public static void setSequencer(Sequencer sequencer)
	{
		singleton.sequencer = sequencer;
	}


	/**
	 * Event handling method for timed sound playback events.
	 * 
	 *  @param event event to handle
	 */
	 
	public void handleGfxTimerEvent(GfxTimerEvent event)
	{
		// TIMER_STOPPED: the remove-on-tick timer has fired
		if (event.getID() == GfxTimerEvent.TIMER_STOPPED)
		{
			// The cast holds because this manager only schedules GfxTimer objects with itself as
			// the listener (see the delayed play, loop and stop methods).
			GfxTimer timer = (GfxTimer)event.getSource();
			String sound = timer.getActionCommand();
			
			// The command is a 5-character prefix plus the file name, so "PLAY:click.wav" yields
			// "click.wav". Commands with any other prefix are ignored. The sound is loaded when
			// the timer fires, not when it is scheduled.
			if (sound.startsWith("PLAY:"))
				 playManagedSound(sound.substring(5));
			else if (sound.startsWith("LOOP:"))
				 loopManagedSound(sound.substring(5));
			else if (sound.startsWith("STOP:"))
				 stopManagedSound(sound.substring(5));
		}
	}
	
	/**
	 * Loads a sound from a file into RAM and include the
	 * sound to the sound manager vector if the sound
	 * was not loaded before. This method will only load
	 * such sounds which are intended to be used with 
	 * regular sound playback (e.g. playManagedSound).
	 * 
	 * @param file file
	 * @return <B>null</B> if an error occurs or the loaded sound
	 */
		
	public static BufferedSound loadManagedSound(String file)
	{
		// Lookup is by exact file name, so each file is buffered only once. The same file under a
		// different path string is loaded again as a separate entry.
		SoundMap map = getManagedSound(file);
		
		if (map != null)
			return map.sound;
		else
		{
			// A failed load is not stored, so every later call for that file tries to read it
			// again.
			BufferedSound sound = loadSound(file);
			if (sound != null)
			{
				// The earlier lookup ensures no file name gets two entries in the list.
				singleton.sounds.add(new SoundMap(sound, file));
				return sound;
			}
			else
				return null;
		}
	}
	
	/**
	 * Removes a previously loaded sound which was
	 * managed by the sound manager and removes
	 * this sound from the sound manager list.
	 * Note that this does only work for those
	 * sounds actually kept in the list.
	 * 
	 * @param file filename
	 * @return <B>true</B> if this operation was successful (<B>false</B> if not or an error occurred)
	 */
	
	public static boolean unloadManagedSound(String file)
	{
		SoundMap map = getManagedSound(file);
		
		if (map != null)
		{
			// The entry is removed before closing, so later lookups load the file fresh. A
			// BufferedSound reference obtained earlier still points to the closed object.
			singleton.sounds.remove(map);
			map.sound.close();
			map.sound = null;
			
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Method which searches and returns a sound reference 
	 * to a managed sound file if the sound was loaded into 
	 * the RAM by the sound manager (e.g. by <I>loadManagedSound</I>
	 * or <I>playManagedSound</I>), otherwise it returns
	 * <CODE>null</CODE>. Note that this method only searches
	 * the vector of sounds managed by the sound manager.
	 * 
	 * @param file file to search for
	 */
	
	private static SoundMap getManagedSound(String file)
	{
		SoundMap map = null;
						
		// A null file name matches no entry.
		if (file != null)
		{	
			int i;
			
			// This is a linear scan over all managed sounds, and the first exact, case-sensitive
			// match wins.
			for (i=0;i<singleton.sounds.size();i++)
			{
				map = (SoundMap)singleton.sounds.elementAt(i);
				if (map.file.compareTo(file) == 0)
					return map;
			}
		}
		
		return null;
	}

	
	/**
	 * Loads a sound from a file into RAM without adding
	 * it to the sound manager vector.
	 * 
	 * @param file file name
	 * @return <B>null</B> if an error occurs or the loaded sound
	 */
	
	public static BufferedSound loadSound(String file)
	{
		try
		{
			// Any exception, runtime ones included, is logged and turned into a null result, so
			// callers only need a null check.
			return new BufferedSound(file);
		}
		catch (Exception e)
		{
			Debugger.println("SoundManager.loadSound: Can't read input "+
							   "file " + file, 2);
			Debugger.printStackTrace(e, 1);
			return null;
		}
	}

	
	/**
	 * Saves an existing sound managed by the sound manager
	 * at some location. Currently this does nothing.
	 * 
	 * @param sound managed sound
	 * @param file file
	 */
	
	public static void saveSound(BufferedSound sound, String file)
	{
	}
	
	/**
	 * Detection whether or not the specified managed sound is playing.
	 * 
	 * @param file filename of the specified managed sound
	 * @return <B>true</B> if the specified managed sound is playing
	 */
	 	
	public static boolean isManagedSoundPlaying(String file)
	{
		// This only queries the list. Unlike play, loop and stop, it never loads the file.
		SoundMap map = getManagedSound(file);
		
		if (map != null)
		{
			if (map.sound != null)
				return map.sound.isPlaying();
			else
				return false;
		}
		else
			return false;
	}

		
	/**
	 * Plays a sound from a file which is managed by the sound manager,
	 * loading it first if it was not loaded before (e.g. by
	 * <I>loadManagedSound</I>). This sound is played once but could
	 * be played later again.
	 * 
	 * @param file filename
	 */
	 
	public static void playManagedSound(String file)
	{
		// The first call for a file pays the loading cost, and later calls reuse the buffer.
		BufferedSound sound = loadManagedSound(file);
		
		if (sound != null)
		{
			Debugger.println("SoundManager.playManagedSound plays "+file,
			                 2);
			sound.play();
		}
		else
		{
			Debugger.println("SoundManager.playManagedSound failed "+
			                 "to play "+file, 2);
		}
	}
			
	/**
	 * Plays a sound from a file which is managed by the sound
	 * manager timed in a specified delay.
	 * 
	 * @param file filename
	 * @param delay time from now to play the sound in milliseconds
	 */
	   
	public static void playManagedSound(String file, int delay)
	{
		// A delay of zero or less, or no sequencer, plays immediately rather than scheduling.
		if ((singleton.sequencer != null) && (delay > 0))
		{
			GfxTimer timer = new GfxTimer(singleton, delay, true);
			timer.setActionCommand("PLAY:"+file);
			singleton.sequencer.addGfxTimer(timer);
		}
		else
			playManagedSound(file);
	}
	
	/**
	 * Plays a sound from a file which is managed by the sound manager
	 * repeatedly, loading it first if it was not loaded before
	 * (e.g. by <I>loadManagedSound</I>).
	 * 
	 * @param file filename
	 */
	 
	public static void loopManagedSound(String file)
	{
		BufferedSound sound = loadManagedSound(file);
		
		if (sound != null)
		{
			Debugger.println("SoundManager.loopManagedSound loops "+file,
			                 2);
			// The largest int value is passed as the loop argument, and stopManagedSound is the
			// way to end it.
			sound.loop(Integer.MAX_VALUE);
		}
		else
		{
			Debugger.println("SoundManager.loopManagedSound failed "+
			                 "to loop "+file, 2);
		}
	}
	
	/**
	 * Plays a sound from a file which is managed by the sound manager
	 * timed in a specified delay. Note that the sound will loop when
	 * played.
	 * 
	 * @param file filename
	 * @param delay time from now to play the sound in milliseconds
	 */

	public static void loopManagedSound(String file, int delay)
	{
		if ((singleton.sequencer != null) && (delay > 0))
		{
			GfxTimer timer = new GfxTimer(singleton, delay, true);
			timer.setActionCommand("LOOP:"+file);
			singleton.sequencer.addGfxTimer(timer);
		}
		else
			loopManagedSound(file);
	}
	
	/**
	 * Stops a managed sound (see loopManagedSound) 
	 * if the sound is existing and running.
	 * 
	 * @param file managed sound (loop)
	 */
	
	public static void stopManagedSound(String file)
	{
		// Stopping a sound that was never loaded loads it into the manager first, then stops it.
		BufferedSound sound = loadManagedSound(file);
		
		if (sound != null)
		{
			Debugger.println("SoundManager.stopManagedSound stops "+file,
			                 2);
			sound.stop();
		}
		else
		{
			Debugger.println("SoundManager.stopManagedSound failed "+
			                 "to stop "+file, 2);
		}
	}
	
	/**
	 * Stops a managed sound (see loopManagedSound) 
	 * if the sound is existing and running. 
	 * The sound will be stopped delayed, so it will 
	 * still play until then.
	 * 
	 * @param file managed sound (loop)
	 * @param delay time from now to stop the sound play in milliseconds
	 */
	
	public static void stopManagedSound(String file, int delay)
	{
		if ((singleton.sequencer != null) && (delay > 0))
		{
			GfxTimer timer = new GfxTimer(singleton, delay, true);
			timer.setActionCommand("STOP:"+file);
			singleton.sequencer.addGfxTimer(timer);
		}
		else
			stopManagedSound(file);
	}
	

	/**
	 * Accessor for the sound volume (0..1).
	 * 
	 * @return <CODE>soundVolume</CODE>, or 0 if muted
	 */
	 	
	public static double getSoundVolume()
	{
		// Muting leaves the stored volume untouched, so unmuting restores it. Mute only changes
		// what this getter reports; it does not stop sounds already playing.
		if (!singleton.muted)
			return singleton.soundVolume;
		else
			return 0;
	}

	
	/**
	 * Accessor for the music volume (0..1).
	 * 
	 * @return <CODE>musicVolume</CODE>, or 0 if muted
	 */
	
	public static double getMusicVolume()
	{
		if (!singleton.muted)
			return singleton.musicVolume;
		else
			return 0;
	}
	
	
	/**
	 * Detect whether or not the sound manager is muted.
	 * 
	 * @return <B>true</B> if muted (no sound playback)
	 */
		
	public static boolean isMuted()
	{
		return singleton.muted;
	}
	
	/**
	 * Accessor setting the sound volume ([0..1]).
	 * 
	 * @param volume volume (allowed range: 0..1)
	 */
	
	public static void setSoundVolume(double volume)
	{
		// Out-of-range values are clamped, e.g. -0.2 becomes 0 and 1.5 becomes 1. NaN fails both
		// comparisons and is stored unchanged.
		if (volume < 0)
		 	singleton.soundVolume = 0;
		else if (volume > 1)
			singleton.soundVolume = 1;
		else
			singleton.soundVolume = volume;	
	}
	
	/**
	 * Accessor setting the music volume ([0..1]).
	 * 
	 * @param volume volume (allowed range: 0..1)
	 */
	
	public static void setMusicVolume(double volume)
	{
		// The same clamping applies as for the sound volume: -0.2 becomes 0 and 1.5 becomes 1.
		if (volume < 0)
		 	singleton.musicVolume = 0;
		else if (volume > 1)
			singleton.musicVolume = 1;
		else
			singleton.musicVolume = volume;	
	}
	
	/**
	 * (Un-) mute the sound manager.
	 * 
	 * @param mute <B>true</B> for an activated mute status (no sound playback) 
	 */
	
	public static void setMuted(boolean mute)
	{
		// Only the flag changes. Both volumes are kept, and the volume getters report 0 while it
		// is set.
		singleton.muted = mute;
	}
	
	
	/**
	 * Container class for a reference to a sound object and
	 * the file the sound was loaded from. Used in the vector
	 * of managed sounds in the sound manager.
	 */
	
	private static class SoundMap
	{
		/**
		 * Sound
		 */
		
		private BufferedSound sound;
		
		
		/**
		 * Filename
		 */
		
		private String file;
		
		
		/**
		 * Constructor.
		 * 
		 * @param sound sound object / file ref.
		 * @param file filename
		 */
		
		public SoundMap(BufferedSound sound, String file)
		{
			this.sound = sound;	
			this.file = file;
		}
	}
}
