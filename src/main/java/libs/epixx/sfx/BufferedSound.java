package libs.epixx.sfx;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import libs.epixx.util.Debugger;
import libs.epixx.util.FileManager;

/**
 * A sound held in memory, played through a Clip of the system's sound device. Playback starts at
 * SoundManager's sound volume and doesn't start while SoundManager is muted. No call throws once
 * the sound is loaded, also not after close(); without a sound device nothing is played.
 */
public class BufferedSound
{
	private AudioFormat format;
	private byte[] data;
	private Clip clip;
	private boolean closed;

	/**
	 * Loads the whole sound file into memory. In a packed build, a file missing from disk is read
	 * out of the current Jar file.
	 */
	public BufferedSound(String file) throws Exception
	{
		InputStream in;
		if (Debugger.isPacked() && !FileManager.fileExists(file))
			in = BufferedSound.class.getResourceAsStream("/" + file);
		else
			in = new FileInputStream(Debugger.getFullPath(file));
		try
		{
			AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(in.readAllBytes()));
			format = audio.getFormat();
			data = audio.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Returns the clip rewound and at the current volume, opening it first; null if the sound is
	 * closed, muted or has no device.
	 */
	private synchronized Clip prepare()
	{
		if (closed || SoundManager.isMuted())
			return null;
		try
		{
			if (clip == null)
			{
				clip = AudioSystem.getClip();
				clip.open(format, data, 0, data.length);
			}
			clip.stop();
			clip.setFramePosition(0);
			if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
			{
				FloatControl gain = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
				double db = 20 * Math.log10(Math.max(SoundManager.getSoundVolume(), 1e-6));
				gain.setValue((float)Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
			}
			return clip;
		}
		catch (Exception e)
		{
			Debugger.println("BufferedSound: no line to play on", 2);
			Debugger.printStackTrace(e, 2);
			clip = null;
			return null;
		}
	}

	/**
	 * Plays the sound once from its start.
	 */
	public void play()
	{
		Clip c = prepare();
		if (c != null)
			c.start();
	}

	/**
	 * Plays the sound from its start and repeats it count times.
	 */
	public void loop(int count)
	{
		Clip c = prepare();
		if (c != null)
			c.loop(count);
	}

	public synchronized void stop()
	{
		if (clip != null)
			clip.stop();
	}

	public synchronized boolean isPlaying()
	{
		return clip != null && clip.isRunning();
	}

	/**
	 * Releases the line; the sound plays no more.
	 */
	public synchronized void close()
	{
		closed = true;
		if (clip != null)
			clip.close();
		clip = null;
	}
}
