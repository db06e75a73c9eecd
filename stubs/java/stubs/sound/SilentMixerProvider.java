package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device, for machines with none (tests and the example only, never the server's
 * jar): a Java Sound mixer provider offering one SilentMixer, whose Clips run for the sound's real
 * duration and output nothing. Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
public class SilentMixerProvider extends MixerProvider
{
	private static final SilentMixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { SilentMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != SilentMixer.INFO)
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		return MIXER;
	}
}
