package stubs.sound;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/**
 * Stand-in sound device's Clip (see SilentMixerProvider): takes the sound's data and, once
 * started, runs from its frame position for the real duration of the frames it plays, looping as
 * asked, then stops by itself. Nothing is output; the master gain control only keeps its value.
 * Only the members Java Sound and BufferedSound call work; the rest throw.
 */
public class SilentClip implements Clip
{
	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, -1, 0f, "dB") {};
	private byte[] data;
	private float frameRate;
	private int frames;
	/** The frame position while stopped; while running, the frame the run began at. */
	private int position;
	private long runStart;
	/** Passes the run plays after reaching the clip's end, or LOOP_CONTINUOUSLY. */
	private int loops;
	private boolean running;

	public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize)
	{
		this.data = Arrays.copyOfRange(data, offset, offset + bufferSize);
		frameRate = format.getFrameRate();
		frames = bufferSize / format.getFrameSize();
		position = 0;
	}

	/** Frames played since the run began. */
	private long played()
	{
		return (long)((System.nanoTime() - runStart) * (double)frameRate / 1e9);
	}

	/** Ends the run once it has played the rest of the clip and its loops. */
	private void update()
	{
		if (running && loops != LOOP_CONTINUOUSLY && played() >= frames - position + (long)loops * frames)
		{
			running = false;
			position = frames;
		}
	}

	/** Restarts the running run's count from now, at the frame reached, with the loops left. */
	private void rebase()
	{
		long played = played(), first = frames - position;
		if (played < first)
			position += played;
		else
		{
			if (loops != LOOP_CONTINUOUSLY)
				loops -= 1 + (int)((played - first) / frames);
			position = (int)((played - first) % frames);
		}
		runStart = System.nanoTime();
	}

	private void begin(int count)
	{
		loops = count;
		runStart = System.nanoTime();
		running = data != null && frames > 0;
	}

	public synchronized void start()
	{
		update();
		if (!running)
			begin(0);
	}

	public synchronized void loop(int count)
	{
		update();
		if (running)
			rebase();
		begin(count);
	}

	public synchronized void stop()
	{
		update();
		if (running)
			rebase();
		running = false;
	}

	public synchronized void setFramePosition(int frame)
	{
		update();
		if (running)
			rebase();
		position = Math.max(0, Math.min(frames, frame));
	}

	public synchronized boolean isRunning()
	{
		update();
		return running;
	}

	public synchronized void close()
	{
		data = null;
		running = false;
	}

	public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }

	public Control getControl(Control.Type control)
	{
		if (!isControlSupported(control))
			throw new IllegalArgumentException("not supported: " + control);
		return gain;
	}

	public void open(AudioInputStream stream) { throw new UnsupportedOperationException(); }
	public int getFrameLength() { throw new UnsupportedOperationException(); }
	public long getMicrosecondLength() { throw new UnsupportedOperationException(); }
	public void setMicrosecondPosition(long microseconds) { throw new UnsupportedOperationException(); }
	public void setLoopPoints(int start, int end) { throw new UnsupportedOperationException(); }
	public void drain() { throw new UnsupportedOperationException(); }
	public void flush() { throw new UnsupportedOperationException(); }
	public boolean isActive() { throw new UnsupportedOperationException(); }
	public AudioFormat getFormat() { throw new UnsupportedOperationException(); }
	public int getBufferSize() { throw new UnsupportedOperationException(); }
	public int available() { throw new UnsupportedOperationException(); }
	public int getFramePosition() { throw new UnsupportedOperationException(); }
	public long getLongFramePosition() { throw new UnsupportedOperationException(); }
	public long getMicrosecondPosition() { throw new UnsupportedOperationException(); }
	public float getLevel() { throw new UnsupportedOperationException(); }
	public Line.Info getLineInfo() { throw new UnsupportedOperationException(); }
	public void open() { throw new UnsupportedOperationException(); }
	public boolean isOpen() { throw new UnsupportedOperationException(); }
	public Control[] getControls() { throw new UnsupportedOperationException(); }
	public void addLineListener(LineListener listener) { throw new UnsupportedOperationException(); }
	public void removeLineListener(LineListener listener) { throw new UnsupportedOperationException(); }
}
