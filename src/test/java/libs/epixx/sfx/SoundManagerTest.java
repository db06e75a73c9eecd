/*
 * Exercises SoundManager's static sound cache and playback jobs. The tests cover loading each path
 * once, play, loop and stop, mute and volume clamping, jobs delayed through a running Sequencer's
 * timer, and the click sound of a ButtonAnimation. Because the state is static and shared by all
 * tests, reset puts the mute flag, sound volume and sequencer back and unloads the sound after
 * each test. Timing checks rely on the test sound lasting 0.5 s.
 */
package libs.epixx.sfx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import libs.epixx.gfx.Sequencer;
import libs.epixx.gfx.animations.ButtonAnimation;
import libs.epixx.util.Debugger;

/** The sound jobs, on the stand-in sound device of stubs/; the sound is 0.5 s of silence. */
class SoundManagerTest {
    static final String WAV = "src/test/resources/sounds/silence.wav";

    @AfterEach
    void reset() {
        // Each value a test may change is restored, so tests do not depend on the order they run
        // in.
        SoundManager.setMuted(false);
        SoundManager.setSoundVolume(0.5);
        SoundManager.setSequencer(null);
        SoundManager.unloadManagedSound(WAV);
    }

    static boolean playing() {
        return SoundManager.isManagedSoundPlaying(WAV);
    }

    /** Waits up to 3 s for the sound to be playing or not, as given. */
    static void await(boolean playing) throws InterruptedException {
        // 300 steps of 10 ms give the 3 s limit; the loop exits early as soon as the state
        // matches.
        for (int i = 0; i < 300 && playing() != playing; i++)
            Thread.sleep(10);
        assertEquals(playing, playing());
    }

    @Test
    void loadsEachFileOnceFromDiskOrThePackedJarAndUnloads() {
        BufferedSound sound = SoundManager.loadManagedSound(WAV);
        assertNotNull(sound);
        // A second load of the same path returns the cached object rather than reading the file
        // again.
        assertSame(sound, SoundManager.loadManagedSound(WAV));
        // A missing file yields null instead of throwing.
        assertNull(SoundManager.loadManagedSound("sounds/missing.wav"));
        assertTrue(SoundManager.unloadManagedSound(WAV));
        // Unload reports true only while the path is loaded.
        assertFalse(SoundManager.unloadManagedSound(WAV));
        // The unloaded sound object still accepts play, loop, stop and close without failing.
        sound.play();
        sound.loop(1);
        sound.stop();
        sound.close();
        assertFalse(sound.isPlaying());
        // After unloading, a load creates a new object for the path.
        assertNotSame(sound, SoundManager.loadManagedSound(WAV));

        // With packed set, loadSound looks up a relative path; finally clears the flag so later
        // tests load from disk again.
        Debugger.setPacked(true);
        try {
            BufferedSound packed = SoundManager.loadSound("sounds/silence.wav");
            packed.play();
            assertTrue(packed.isPlaying());
            packed.close();
            assertNull(SoundManager.loadSound("sounds/missing.wav"));
        } finally {
            Debugger.setPacked(false);
        }
    }

    @Test
    void playsOnceForTheSoundsLengthAndAgain() throws Exception {
        long start = System.nanoTime();
        SoundManager.playManagedSound(WAV);
        assertTrue(playing());
        await(false);
        // At least 450 ms must have passed for the 0.5 s sound, leaving 50 ms of margin for
        // timing.
        assertTrue(System.nanoTime() - start >= 450_000_000L);
        SoundManager.playManagedSound(WAV);
        assertTrue(playing());
    }

    @Test
    void loopsUntilStopped() throws Exception {
        SoundManager.loopManagedSound(WAV);
        // 1200 ms is more than twice the sound's length, so only a loop can still be playing.
        Thread.sleep(1200);
        assertTrue(playing());
        SoundManager.stopManagedSound(WAV);
        assertFalse(playing());
    }

    @Test
    void muteStopsNewPlaybackOnlyAndVolumesAreClamped() {
        // Out-of-range volumes are clamped: -0.2 becomes 0 and 1.5 becomes 1.
        SoundManager.setSoundVolume(-0.2);
        SoundManager.setMusicVolume(1.5);
        assertEquals(0, SoundManager.getSoundVolume());
        assertEquals(1, SoundManager.getMusicVolume());
        SoundManager.setMusicVolume(0.5);
        SoundManager.playManagedSound(WAV);
        assertTrue(playing());
        SoundManager.setMuted(true);
        // While muted, the music volume reads as 0.
        assertEquals(0, SoundManager.getMusicVolume());
        // Muting leaves a sound that is already playing running.
        assertTrue(playing());
        SoundManager.stopManagedSound(WAV);
        SoundManager.playManagedSound(WAV);
        // A play requested while muted does not start.
        assertFalse(playing());
    }

    @Test
    void delayedJobsRunWhenTheSequencersTimerFires() throws Exception {
        Frame frame = new Frame();
        // The delayed jobs below depend on this sequencer running inside a visible frame.
        Sequencer sequencer = new Sequencer(50, 50, frame);
        frame.add(sequencer);
        frame.pack();
        frame.setVisible(true);
        sequencer.setSleepTime(10);
        sequencer.start();
        try {
            SoundManager.setSequencer(sequencer);
            SoundManager.playManagedSound(WAV, 300);
            // Delayed by 300, the sound has not started right after the call.
            assertFalse(playing());
            await(true);
            await(false);
            SoundManager.loopManagedSound(WAV, 100);
            SoundManager.stopManagedSound(WAV, 1000);
            await(true);
            Thread.sleep(700);
            // 700 ms after the loop begins, a single play would already have ended, so it must
            // still be looping until the stop delayed by 1000.
            assertTrue(playing());
            await(false);
        } finally {
            sequencer.setRunning(false);
            frame.dispose();
        }
    }

    @Test
    void aButtonClickPlaysTheDefaultClickSound() throws Exception {
        // The click sound is set through a public static field, so finally clears it for the other
        // tests.
        SoundManager.DEFAULT_CLICK_SOUND = SoundManager.loadManagedSound(WAV);
        try {
            ButtonAnimation button = new ButtonAnimation("src/main/resources/images/background.png", 0, 0, 50, null);
            Frame source = new Frame();
            button.processMouseEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            // The press alone plays nothing; the sound starts on the release that completes the
            // click.
            assertFalse(playing());
            button.processMouseEvent(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            assertTrue(playing());
        } finally {
            SoundManager.DEFAULT_CLICK_SOUND = null;
        }
    }
}
