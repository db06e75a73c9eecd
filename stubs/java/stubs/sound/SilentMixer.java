/*
 * Hands out a new SilentClip for each line request matching its Clip description, with no limit on
 * how many; any other request gets IllegalArgumentException.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

/**
 * Stand-in sound device's mixer (see SilentMixerProvider): any number of SilentClip lines, in any
 * format. Only the members Java Sound calls to hand out a Clip work; the rest throw.
 */
public class SilentMixer implements Mixer
{
	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Stand-in sound device: plays nothing", "1") {};
	private static final DataLine.Info CLIP = new DataLine.Info(Clip.class, (AudioFormat)null);

	public Mixer.Info getMixerInfo() { return INFO; }

	public boolean isLineSupported(Line.Info info) { return CLIP.matches(info); }

	/** As many lines as asked for, so the mixer counts as a mixing one. */
	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }

	public Line getLine(Line.Info info)
	{
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		return new SilentClip();
	}

	/**
	 * Unlike a working Mixer, which reports its line infos and open lines, opens and closes, and
	 * offers controls, listeners and synchronization, these members only throw
	 * UnsupportedOperationException.
	 */
	public Line.Info[] getSourceLineInfo() { throw new UnsupportedOperationException(); }
	public Line.Info[] getTargetLineInfo() { throw new UnsupportedOperationException(); }
	public Line.Info[] getSourceLineInfo(Line.Info info) { throw new UnsupportedOperationException(); }
	public Line.Info[] getTargetLineInfo(Line.Info info) { throw new UnsupportedOperationException(); }
	public Line[] getSourceLines() { throw new UnsupportedOperationException(); }
	public Line[] getTargetLines() { throw new UnsupportedOperationException(); }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new UnsupportedOperationException(); }
	public void unsynchronize(Line[] lines) { throw new UnsupportedOperationException(); }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { throw new UnsupportedOperationException(); }
	public Line.Info getLineInfo() { throw new UnsupportedOperationException(); }
	public void open() { throw new UnsupportedOperationException(); }
	public void close() { throw new UnsupportedOperationException(); }
	public boolean isOpen() { throw new UnsupportedOperationException(); }
	public Control[] getControls() { throw new UnsupportedOperationException(); }
	public boolean isControlSupported(Control.Type control) { throw new UnsupportedOperationException(); }
	public Control getControl(Control.Type control) { throw new UnsupportedOperationException(); }
	public void addLineListener(LineListener listener) { throw new UnsupportedOperationException(); }
	public void removeLineListener(LineListener listener) { throw new UnsupportedOperationException(); }
}
