/*
 * Runs mutators inside a shown screen and checks both their listener events and the values they
 * set along the way. Each test overrides a setter on the animated object so that every
 * intermediate position or image index is recorded. It then starts the mutator, polls with until
 * until it stops, and compares the recorded trace with the path the keyframes describe. The events
 * list is shared by every mutator in a test, so later assertions also see the ids from earlier
 * runs.
 */
package libs.epixx.gfx.mutators;

import static java.awt.Color.*;
import static libs.epixx.gfx.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import libs.epixx.gfx.KeyFrame;
import libs.epixx.gfx.Mutator;
import libs.epixx.gfx.MutatorListener;
import libs.epixx.gfx.Screen.Probe;
import libs.epixx.gfx.animations.ImageAnimation;

/** Mutators running in a started sequencer; event ids: 1 started, 2 stopped, 3 looped, 4 finished. */
class MutatorTest {
    /**
     * A Vector, whose methods are synchronized, because the listener may add ids on a thread other
     * than the one reading them.
     */
    final List<Integer> events = new Vector<>();
    final MutatorListener listener = e -> events.add(e.getID());

    @Test
    void locationMutatorMovesItsAnimationAlongLinesAndEllipses() throws Exception {
        // Collects the location of every setBounds call on p, which shows whether the move is
        // stepped or a jump.
        List<Point> path = new Vector<>();
        Probe p = new Probe(RED, 0, 0, 10, 10) {
            public void setBounds(int x, int y, int w, int h) {
                super.setBounds(x, y, w, h);
                path.add(new Point(x, y));
            }
        };
        Probe root = new Probe(BLACK, 0, 0, W, H);
        root.addChild(p);
        LocationMutator m = new LocationMutator(p, listener);
        m.addKeyFrame(new LocationKeyFrame(100, 0, 0, 100, 50));
        show(root);
        // Drops any positions recorded while the root was being shown, so that only the mutator's
        // moves remain.
        path.clear();
        // Two runs give started, one looped event between the runs, then finished: 1, 3, 4.
        m.start(2);
        until(() -> !m.isRunning());
        assertEquals(List.of(1, 3, 4), events);
        assertEquals(new Point(100, 50), new Point(p.getX(), p.getY()));
        // More than four distinct points prove the probe passed through intermediate positions
        // rather than jumping to the end.
        assertTrue(path.stream().distinct().count() > 4, path.toString());
        // The line from (0,0) to (100,50) has y = x / 2, so for example x 40 must give y 20,
        // within one pixel of rounding.
        for (Point q : path)
            assertEquals(q.x / 2.0, q.y, 1, path.toString());

        // a clockwise quarter ellipse about (0,30) from its top to its right end
        m.clearKeyFrames();
        m.addKeyFrame(new LocationKeyFrame(100, 0, 0, 40, 30, true, true));
        path.clear();
        // Started without a count, unlike the two-run start above.
        m.start();
        until(() -> !m.isRunning());
        assertEquals(new Point(40, 30), new Point(p.getX(), p.getY()));
        // The chord from (0,0) to (40,30) is y = 0.75x, and a point more than 3 pixels above it
        // shows the path bulges away from the straight line.
        assertTrue(path.stream().anyMatch(q -> q.y < 0.75 * q.x - 3), path.toString());
        // Each point must lie on the ellipse centred at (0,30) with half-axes 40 and 30: the start
        // (0,0) gives 0 + 1 = 1 and the end (40,30) gives 1 + 0 = 1.
        for (Point q : path)
            assertEquals(1, Math.pow(q.x / 40.0, 2) + Math.pow((q.y - 30) / 30.0, 2), 0.1, path.toString());
    }

    @Test
    void aCallersMutatorMovingByFractionEndsAtItsPathsEnd() throws Exception {
        Probe p = new Probe(RED, 0, 0, 10, 10);
        Probe root = new Probe(BLACK, 0, 0, W, H);
        root.addChild(p);
        Mutator m = new Mutator(p, listener) {
            public void mutate(long time) {
                // fraction maps the elapsed time onto the keyframe's length, and getLinearLocation
                // interpolates between the two ends by that share, so the override alone decides
                // where the probe goes.
                Point q = getLinearLocation(0, 0, 100, 50, fraction(time, getLength()));
                getAnimation().setLocation(q.x, q.y);
            }
        };
        // An empty KeyFrame subclass that only supplies the length of 100, because mutate computes
        // the location itself.
        m.addKeyFrame(new KeyFrame(100) {});
        show(root);
        m.start();
        until(() -> !m.isRunning());
        // A single run yields no looped event (3) between started and finished.
        assertEquals(List.of(1, 4), events);
        assertEquals(new Point(100, 50), new Point(p.getX(), p.getY()));
    }

    @Test
    void imageIndexMutatorAnimatesTheIndexThroughItsRangesLoopsAndFrameArrays() throws Exception {
        List<Integer> shown = new Vector<>();
        // The override logs the index actually held after each set, so it records what the
        // animation accepted rather than what was requested.
        ImageAnimation img = new ImageAnimation(image("frames", 20, 20, 2, RED, GREEN, BLUE, YELLOW), 50, 50, 2, 2) {
            public void setImageIndex(int index) {
                super.setImageIndex(index);
                shown.add(getImageIndex());
            }
        };
        ImageIndexMutator m = new ImageIndexMutator(img, listener);
        // The first keyframe sweeps the index from 0 to 3 over 150, and the second then holds
        // index 1 for 40.
        m.addKeyFrame(new ImageIndexKeyFrame(150, 0, 3));
        m.addKeyFrame(new ImageIndexKeyFrame(40, 1));
        Probe root = new Probe(BLACK, 0, 0, W, H);
        root.addChild(img);
        show(root);
        m.start(2);
        until(() -> !m.isRunning());
        assertEquals(List.of(1, 3, 4), events);
        assertTrue(shown.containsAll(List.of(0, 1, 2)), shown.toString());
        // The last index shown comes from the second keyframe, so a run ends on its final
        // keyframe.
        assertEquals(1, shown.get(shown.size() - 1));
        // The pixel at (55,55) lies inside the image placed at (50,50), and it shows the second
        // colour passed to image, matching index 1.
        assertEquals(GREEN, at(shot(), 55, 55));
        // A count of -1 keeps looping until stop; the wait for more than four events covers the
        // earlier three plus this run's started and first looped event.
        m.start(-1);
        until(() -> events.size() > 4);
        m.stop();
        assertEquals(List.of(1, 3, 4, 1, 3), events.subList(0, 5));
        assertEquals(2, events.get(events.size() - 1));

        // a keyframe with a frames array plays in its place, its time shared among its entries
        ImageIndexMutator f = new ImageIndexMutator(img, listener);
        f.addKeyFrame(new ImageIndexKeyFrame(400, new int[] {3, 2}));
        f.addKeyFrame(new ImageIndexKeyFrame(200, 1));
        f.addKeyFrame(new ImageIndexKeyFrame(400, new int[] {0, 2}));
        shown.clear();
        f.start();
        until(() -> !f.isRunning());
        // Collapses repeated indices into runs, so the check depends only on order and not on how
        // many ticks each index lasted.
        List<Integer> runs = new Vector<>();
        for (Integer i : shown)
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(i))
                runs.add(i);
        // The runs are 3, 2 from the first array, 1, then 0, 2 from the last array, so each array
        // plays at its keyframe's place in the sequence.
        assertEquals(List.of(3, 2, 1, 0, 2), runs);
    }
}
