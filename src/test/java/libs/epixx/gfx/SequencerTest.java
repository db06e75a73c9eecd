/*
 * Drives the shared Sequencer through Screen's helpers and uses Probe animations, which record
 * their transform, opacity, draw order and received events, to check drawing of the tree, mouse
 * and key routing, focus moves, timers, redraw listeners, the cursor and the frame-rate display.
 * Each test installs its own root through show, which also clears focus and cursors.
 * Sequencer-wide settings changed here, such as the mouse tick delay and cursors, are put back
 * before the test ends.
 */
package libs.epixx.gfx;

import static java.awt.event.MouseEvent.*;
import static libs.epixx.gfx.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Event ids in the recorded strings: 401 key pressed, 402 key released, 501 pressed,
 * 502 released, 503 moved, 504 entered, 505 exited, 508 the sequencer's held-button tick,
 * 1004 focus gained, 1005 focus lost.
 */
class SequencerTest {
    /**
     * Maps the probe's local origin to canvas pixels through the transform captured at its last
     * update.
     */
    static Point2D origin(Probe p) {
        return p.transform.transform(new Point(0, 0), null);
    }

    @Test
    void drawsChildrenOverParentsCarryingTheParentsTransformsAndOpacity() throws Exception {
        Probe root = new Probe(Color.blue, 0, 0, W, H);
        Probe a = new Probe(Color.red, 100, 50, 40, 20);
        Probe b = new Probe(Color.green, 10, 10, 10, 10);
        Probe c = new Probe(Color.yellow, 200, 100, 60, 60);
        // A zero-size node with a child checks that such a node still places its children.
        Probe zero = new Probe(Color.white, 30, 40, 0, 0);
        Probe d = new Probe(Color.cyan, 5, 5, 10, 10);
        // The pivot at the corner makes a turn and scale about a's own origin, placing a's origin
        // at (100,50).
        a.setPivot(0, 0);
        a.setAngle(90);
        a.setScale(2, 2);
        a.setOpacity(0.5);
        b.setOpacity(0.5);
        root.addChild(a);
        a.addChild(b);
        root.addChild(c);
        root.addChild(zero);
        zero.addChild(d);
        show(root);
        // Reading all orders between frames keeps them from one frame: parents come before
        // children, and a's child b comes before a's later sibling c.
        assertTrue(betweenFrames(() -> root.order < a.order && a.order < b.order && b.order < c.order && c.order < d.order));
        // b's (0,0) is a's (10,10): scaled by 2 to (20,20) and turned 90 degrees to (-20,20)
        assertEquals(new Point(80, 70), origin(b));
        // Opacity multiplies down the tree: a's 0.5 times b's 0.5 is 0.25, while c, a sibling of
        // a, stays at 1.
        assertEquals(0.25f, b.alpha, 1e-6);
        assertEquals(1f, c.alpha, 1e-6);
        // a child of a zero-size parent is placed by that parent, not by the node drawn before it
        assertEquals(new Point(35, 45), origin(d));
        BufferedImage shot = shot();
        assertEquals(Color.blue, at(shot, 5, 5));
        assertEquals(Color.yellow, at(shot, 230, 130));
        // (40,50) lies inside d's 10x10 square, which spans 35 to 45 by 45 to 55.
        assertEquals(Color.cyan, at(shot, 40, 50));
        c.setVisible(false);
        // Once c is hidden, the root's blue shows through where c was.
        assertEquals(Color.blue, at(shot(), 230, 130));
    }

    @Test
    void routesMouseToTheTopmostFocusableOrClickableAnimation() throws Exception {
        Probe root = new Probe(Color.black, 0, 0, W, H);
        Probe a = new Probe(Color.red, 10, 10, 100, 100);
        Probe b = new Probe(Color.green, 50, 50, 100, 100);
        // A fully transparent probe over everything that is neither focusable nor clickable: input
        // passes under it, and it receives no events.
        Probe glass = new Probe(new Color(0, 0, 0, 0), 0, 0, W, H);
        a.setClickable(true);
        b.setFocusable(true);
        root.addChild(a);
        root.addChild(b);
        root.addChild(glass);
        show(root);
        mouse(MOUSE_MOVED, 60, 60);
        // b was added after a, so it is on top; canvas (60,60) is b's (10,10), followed by an
        // enter event.
        assertTrue(b.take().matches("503@10,10 504@.*"));
        mouse(MOUSE_MOVED, 20, 20);
        assertTrue(a.take().matches("503@10,10 504@.*"));
        // Leaving b for a point only a covers gives a its enter and b its exit.
        assertTrue(b.take().matches("505@.*"));
        seq.moveTopMost(a);
        frames(2);
        mouse(MOUSE_MOVED, 60, 60);
        // After a is raised, it is under the pointer and already entered, so it gets only the
        // move, at a's (50,50).
        assertEquals("503@50,50", a.take());
        assertTrue(betweenFrames(() -> a.order > b.order));
        assertEquals("", root.take() + glass.take() + b.take());

        // a held button is ticked at the press point every mouseTickDelay, until released
        seq.setMouseTickDelay(10);
        // Asking for 10 ms reads back as 50.
        assertEquals(50, seq.getMouseTickDelay());
        mouse(MOUSE_PRESSED, 20, 30);
        // Waits for the press plus at least two ticks.
        until(() -> a.events.size() >= 3);
        mouse(MOUSE_RELEASED, 20, 30);
        String ticks = a.take();
        // Canvas (20,30) is a's (10,20); every tick carries the press point until the release.
        assertTrue(ticks.matches("501@10,20 (508@10,20 )+502@10,20"), ticks);
        // 120 ms spans more than two tick delays, so any tick left running would show up here.
        Thread.sleep(120);
        assertEquals("", a.take());
        // a clickable animation doesn't take the focus
        assertNull(seq.getFocusOwner());
        // The sequencer is shared, so the default delay is restored for later tests.
        seq.setMouseTickDelay(Sequencer.DEFAULT_MOUSE_TICK_DELAY);
    }

    @Test
    void focusMovesOnPressAndOnRequestAndKeysGoToItsOwner() throws Exception {
        Probe root = new Probe(Color.black, 0, 0, W, H);
        Probe a = new Probe(Color.red, 10, 10, 50, 50);
        Probe b = new Probe(Color.green, 100, 10, 50, 50);
        // Passes focus on to b as soon as it gains it, so it gains and then loses focus within one
        // request.
        Probe forwarder = new Probe(Color.blue, 200, 10, 50, 50) {
            public void handleFocusEvent(java.awt.event.FocusEvent e) {
                super.handleFocusEvent(e);
                if (e.getID() == java.awt.event.FocusEvent.FOCUS_GAINED)
                    gfx.forwardFocusTo(b);
            }
        };
        for (Probe p : new Probe[] {a, b, forwarder}) {
            p.setFocusable(true);
            root.addChild(p);
        }
        show(root);
        mouse(MOUSE_PRESSED, 20, 20);
        mouse(MOUSE_RELEASED, 20, 20);
        assertSame(a, seq.getFocusOwner());
        // The press hands a the focus before the release arrives.
        assertEquals("501@10,10 1004 502@10,10", a.take());
        key(KeyEvent.VK_A);
        assertEquals("401 402", a.take());
        seq.requestFocus(b);
        assertEquals("1005", a.take());
        assertEquals("1004", b.take());
        key(KeyEvent.VK_B);
        assertEquals("401 402", b.take());
        mouse(MOUSE_PRESSED, 210, 20);
        mouse(MOUSE_RELEASED, 210, 20);
        assertSame(b, seq.getFocusOwner());
        // The press gives the forwarder focus, which it passes on at once, so b ends up as the
        // owner.
        assertEquals("501@10,10 1004 1005 502@10,10", forwarder.take());
        seq.requestFocus(a);
        // The same forwarding happens when focus is requested directly rather than by a press.
        seq.requestFocus(forwarder);
        assertSame(b, seq.getFocusOwner());
        assertEquals("1004 1005", forwarder.take());
    }

    @Test
    void runsTimersAndRedrawListeners() throws Exception {
        // An empty tree: only the timers and listeners run.
        show(null);
        List<String> events = new Vector<>();
        GfxTimer repeating = new GfxTimer(e -> events.add("r" + e.getID()), 20);
        GfxTimer once = new GfxTimer(e -> events.add("o" + e.getID()), 20, true);
        seq.addGfxTimer(repeating);
        seq.addGfxTimer(once);
        assertEquals(2, seq.getGfxTimerCount());
        // Waits until id 3 has come three times from the repeating timer, which marks it as the
        // repeated tick.
        until(() -> java.util.Collections.frequency(List.copyOf(events), "r3") >= 3);
        seq.removeGfxTimer(repeating);
        // The count is already zero, so the one-shot timer removed itself after its first tick.
        assertEquals(0, seq.getGfxTimerCount());
        // started, ticked, stopped; the remove-on-tick timer is told only of its removal
        assertEquals(List.of("r1", "o1"), events.subList(0, 2));
        // Apart from id 1, the one-shot timer got only id 2, and never id 3.
        assertEquals(List.of("o2"), events.stream().filter(s -> s.startsWith("o") && !s.equals("o1")).toList());
        assertTrue(events.contains("r2"));
        frames(2);
        int size = events.size();
        frames(3);
        // Two frames after removal, three more frames add no events.
        assertEquals(size, events.size());

        List<RedrawEvent> redraws = new Vector<>();
        RedrawListener l = redraws::add;
        // a listener may remove itself while it is told, and the one after it is still told
        seq.addRedrawListener(new RedrawListener() {
            public void handleRedrawEvent(RedrawEvent e) { seq.removeRedrawListener(this); }
        });
        seq.addRedrawListener(l);
        frames(2);
        seq.removeRedrawListener(l);
        int n = redraws.size();
        // The first event comes from the sequencer with the screen-drawn id.
        assertTrue(n >= 1 && redraws.get(0).getSource() == seq && redraws.get(0).getID() == RedrawEvent.SCREEN_DRAWN);
        frames(3);
        // After removal, further frames add nothing to the list.
        assertEquals(n, redraws.size());
    }

    @Test
    void drawsTheMouseCursorChangingItOnHoverAndTellingItsListeners() throws Exception {
        Probe root = new Probe(Color.black, 0, 0, W, H);
        Probe a = new Probe(Color.black, 100, 100, 50, 50);
        a.setClickable(true);
        root.addChild(a);
        show(root);
        // two 4x4 stages, red over blue
        MouseCursor arrow = new MouseCursor(image("cursor", 4, 8, 1, Color.red, Color.blue), 0, 0, 1, 2);
        MouseCursor hand = new MouseCursor(image("hand", 4, 4, 1, Color.blue), 2, 2);
        List<String> changes = new Vector<>();
        // Removes itself on the first change it is told of, so after that only the recording
        // listener below is told.
        seq.addMouseCursorListener(new MouseCursorListener() {
            public void handleMouseCursorEvent(MouseCursorEvent e) { seq.removeMouseCursorListener(this); }
        });
        seq.addMouseCursorListener(e -> changes.add(e.getOldCursor() + ">" + e.getNewCursor()));
        seq.setDefaultCursor(arrow);
        seq.setMouseCursor(arrow);
        seq.setMouseCursor(arrow);
        // Three calls leave one recorded change: setting the same cursor again is not reported.
        assertEquals(List.of("null>" + arrow), changes);
        mouse(MOUSE_MOVED, 20, 30);
        BufferedImage shot = shot();
        assertEquals(Color.red, at(shot, 21, 31));
        // (21,35) is past the 4-pixel stage below (20,30), so the blue stage isn't drawn there.
        assertEquals(Color.black, at(shot, 21, 35));
        arrow.setImageIndex(1);
        assertEquals(Color.blue, at(shot(), 21, 31));
        a.setCursor(hand);
        mouse(MOUSE_MOVED, 120, 120);
        assertSame(hand, seq.getMouseCursor());
        // With the pointer at (120,120), (118,118) is blue, so the hand image starts two pixels up
        // and left of the pointer.
        assertEquals(Color.blue, at(shot(), 118, 118));
        mouse(MOUSE_MOVED, 60, 60);
        // Moving off a, which has its own cursor, restores the default arrow.
        assertSame(arrow, seq.getMouseCursor());
        seq.setMouseCursor(hand);
        // A newly set cursor takes the last pointer position.
        assertEquals(new Point(60, 60), new Point(hand.getX(), hand.getY()));
        mouse(MOUSE_EXITED, -1, -1);
        assertEquals(List.of("null>" + arrow, arrow + ">" + hand, hand + ">" + arrow), changes);
        seq.setDefaultCursor(null);
        seq.setMouseCursor(null);
        // Both cursors are cleared so later shots draw no cursor.
        assertNull(seq.getMouseCursor());
    }

    @Test
    void showsTheFramesPerSecond() throws Exception {
        show(null);
        seq.setFpsShown(true);
        // The rectangle near the top left holds the frame-rate text while it is shown and stays
        // dark once it is hidden.
        assertTrue(lit(shot(), 20, 15, 80, 20) > 20);
        seq.setFpsShown(false);
        assertEquals(0, lit(shot(), 20, 15, 80, 20));
    }
}
