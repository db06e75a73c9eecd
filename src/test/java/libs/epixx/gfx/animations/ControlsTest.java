/*
 * Builds each control from the animations package on a black root in the shared sequencer, drives
 * it with Screen's mouse, key and wheel helpers, and checks its state along with pixels drawn from
 * placeholder sheets whose cell colours mark each visual state. Action events collect in fired,
 * and commands reads their commands in order and empties the list, so each call sees only what
 * arrived since the last one. Changes to a shown control go through act so they run between
 * frames.
 */
package libs.epixx.gfx.animations;

import static java.awt.Color.*;
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;
import static libs.epixx.gfx.Screen.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.Screen.Probe;
import libs.epixx.sfx.BufferedSound;
import libs.epixx.sfx.SoundManager;

/** Each control in a started sequencer, driven through the sequencer's listener methods. */
class ControlsTest {
    /**
     * A Vector, because the controls add events from the render thread while the test thread reads
     * them.
     */
    final List<ActionEvent> fired = new Vector<>();

    static Probe root(Animation... children) {
        Probe root = new Probe(BLACK, 0, 0, W, H);
        for (Animation a : children)
            root.addChild(a);
        return root;
    }

    String commands() {
        StringBuilder s = new StringBuilder();
        for (ActionEvent e : fired)
            s.append(e.getActionCommand()).append(' ');
        fired.clear();
        return s.toString().trim();
    }

    /**
     * Loose bounds, so anti-aliased edges of red text still count.
     */
    static boolean red(Color c) {
        return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
    }

    @Test
    void buttonFiresItsCommandOnClickEnterAndSpaceUnlessDisabledAndDrawsItsStates() throws Exception {
        // rows: disabled, normal, pressed
        ButtonAnimation b = new ButtonAnimation(image("button", 30, 30, 1, RED, GREEN, BLUE), 20, 20, 90, fired::add);
        b.setActionCommand("go");
        b.setText("OK");
        show(root(b));
        // The middle row, green, is the normal state.
        assertEquals(GREEN, at(shot(), 23, 23));
        mouse(MOUSE_MOVED, 30, 25);
        mouse(MOUSE_PRESSED, 30, 25);
        // While the button is held, it shows the pressed row.
        assertEquals(BLUE, at(shot(), 23, 23));
        mouse(MOUSE_RELEASED, 30, 25);
        assertEquals(GREEN, at(shot(), 23, 23));
        // The click also gives the button focus, so the keys below reach it.
        assertSame(b, seq.getFocusOwner());
        key(VK_ENTER);
        key(VK_SPACE);
        assertSame(b, fired.get(0).getSource());
        // Click, Enter and Space fire one command each.
        assertEquals("go go go", commands());
        // Disabling runs between frames so the button redraws in its disabled row.
        act(() -> b.setEnabled(false));
        click(30, 25);
        key(VK_ENTER);
        assertEquals("", commands());
        assertEquals(RED, at(shot(), 23, 23));
    }

    @Test
    void checkBoxTogglesByMouseAndKeyWithOneSoundEachUnlessDisabled() throws Exception {
        // An array, so the anonymous class can change the count.
        int[] sounds = {0};
        File wav = File.createTempFile("check", ".wav");
        // A short 8-bit mono WAV, just enough for BufferedSound to build; play is overridden to
        // count calls instead.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8]), new AudioFormat(8000, 8, 1, true, false), 8),
            AudioFileFormat.Type.WAVE, wav);
        SoundManager.DEFAULT_CHECK_SOUND = new BufferedSound(wav.getPath()) {
            public void play() {
                sounds[0]++;
            }
        };
        try {
            // rows: disabled unchecked, disabled checked, unchecked, checked
            CheckBoxAnimation c = new CheckBoxAnimation(image("check", 20, 80, 1, RED, MAGENTA, GREEN, BLUE), 20, 20, 20, fired::add);
            show(root(c));
            // Unchecked and enabled shows the third row, green; checked shows the fourth, blue.
            assertEquals(GREEN, at(shot(), 25, 25));
            click(25, 25);
            assertTrue(c.isChecked());
            assertEquals(1, sounds[0]);
            assertEquals(BLUE, at(shot(), 25, 25));
            key(VK_SPACE);
            assertFalse(c.isChecked());
            assertEquals(2, sounds[0]);
            // Each toggle fires this one command, and only the two toggles fired.
            assertEquals("FOCUS_TRAVERSE_SELECT FOCUS_TRAVERSE_SELECT", commands());
            act(() -> c.setEnabled(false));
            key(VK_SPACE);
            // While disabled, Space leaves the state unchanged.
            assertFalse(c.isChecked());
        } finally {
            // The default sound is static, so it is reset for the other tests.
            SoundManager.DEFAULT_CHECK_SOUND = null;
        }
    }

    @Test
    void imageShowsTheFrameOfItsSheetAtTheIndex() throws Exception {
        // A 20x20 sheet cut 2x2 gives 10x10 frames.
        ImageAnimation i = new ImageAnimation(image("sheet", 20, 20, 2, RED, GREEN, BLUE, YELLOW), 50, 50, 2, 2);
        assertEquals(10, i.getWidth());
        show(root(i));
        assertEquals(RED, at(shot(), 55, 55));
        i.setImageIndex(3);
        i.setImageIndex(4);
        // An index past the last frame still shows the last frame, yellow.
        assertEquals(YELLOW, at(shot(), 55, 55));
        // x 61 is past the 10-pixel frame, so the root's black shows.
        assertEquals(BLACK, at(shot(), 61, 55));
    }

    @Test
    void labelDrawsItsTextAlignedAndRedrawsOnAlignmentChange() throws Exception {
        LabelAnimation l = new LabelAnimation(10, 100, 200, 30);
        l.setText("WWW");
        show(root(l));
        BufferedImage shot = shot();
        assertTrue(lit(shot, 10, 100, 60, 30) > 0);
        // Left aligned by default, the text lights only the left part.
        assertEquals(0, lit(shot, 150, 100, 60, 30));
        act(() -> l.setAlign(LabelAnimation.ALIGN_RIGHT));
        shot = shot();
        assertEquals(0, lit(shot, 10, 100, 60, 30));
        assertTrue(lit(shot, 150, 100, 60, 30) > 0);
        // With this prefix, red pixels appear in the right-hand area.
        act(() -> l.setText("$1WWW"));
        assertTrue(count(shot(), 150, 100, 60, 30, ControlsTest::red) > 0);
    }

    @Test
    void selectionFieldCyclesItsIndexByArrowsAndKeys() throws Exception {
        // a 3x3 sheet: left arrow, centre, right arrow; rows disabled, normal, pressed
        SelectionFieldAnimation f = new SelectionFieldAnimation(image("select", 60, 60, 1, RED, GREEN, BLUE), 20, 150, 100, fired::add);
        f.setActionCommand("pick");
        show(root(f));
        // The field spans x 20 to 120, so x 110 hits the right arrow cell, x 100 to 120, and x 30
        // hits the left one.
        click(110, 160);
        assertEquals(1, f.getIndex());
        click(30, 160);
        click(30, 160);
        // Stepping left from 0 wraps to 9.
        assertEquals(9, f.getIndex());
        key(VK_RIGHT);
        // Stepping right from 9 wraps to 0.
        assertEquals(0, f.getIndex());
        key(VK_LEFT);
        assertEquals(9, f.getIndex());
        // Each of the five steps fired one command.
        assertEquals("pick pick pick pick pick", commands());
        f.setIndex(-10);
        // Out-of-range values are held at 0.
        assertEquals(0, f.getIndex());
        act(() -> f.setTitle("Easy"));
        assertTrue(lit(shot(), 45, 150, 50, 20) > 0);
    }

    @Test
    void textAreaWrapsItsTextScrollsByBarKeysAndWheelAndRedrawsItsReleasedBar() throws Exception {
        TextAreaAnimation narrow = new TextAreaAnimation(null, 0, 0, 1, 1, null);
        // One pixel wider than "aa bb", so "cc" wraps to the next line.
        narrow.setSize(FontManager.getStringWidth(narrow.getFont(), "aa bb") + 1, 40);
        narrow.setText("aa bb cc");
        assertEquals("aa bb\ncc", narrow.getText());
        narrow.setText("Supercalifragilistic word");
        // A word wider than the area is kept whole on a line of its own.
        assertEquals("Supercalifragilistic\nword", narrow.getText());
        narrow.setText("\n");
        assertEquals("", narrow.getText());

        // a 6x3 sheet of 20 px scroll bar cells; the vertical bar's columns: disabled, normal, pressed
        TextAreaAnimation t = new TextAreaAnimation(image("bar", 120, 60, 6, GRAY, GRAY, GRAY, RED, GREEN, BLUE, GRAY, GRAY,
            GRAY, RED, GREEN, BLUE, GRAY, GRAY, GRAY, RED, GREEN, BLUE), 10, 10, 200, 100, null);
        int line = FontManager.getMaxHeight(t.getFont());
        // Room for five whole lines and 15 pixels of a sixth.
        t.setSize(200, 5 * line + 15);
        t.setFocusable(true);
        StringBuilder text = new StringBuilder("line 0");
        for (int i = 1; i < 20; i++)
            text.append("\nline ").append(i);
        t.setText(text.toString());
        show(root(t));
        // the sixth line shows in part below the five whole ones
        assertTrue(lit(shot(), 10, 10 + 5 * line, 170, 15) > 0);
        // x 195 lies in the bar column at the area's right edge, and y is near its bottom.
        mouse(MOUSE_MOVED, 195, 10 + 5 * line + 10);
        mouse(MOUSE_PRESSED, 195, 10 + 5 * line + 10);
        assertEquals(BLUE, at(shot(), 195, 10 + 5 * line + 10));
        mouse(MOUSE_RELEASED, 195, 10 + 5 * line + 10);
        assertEquals(GREEN, at(shot(), 195, 10 + 5 * line + 10));
        // One click scrolls 20 pixels; the Down key and one wheel notch scroll 20 more each.
        assertEquals(20, t.getViewportY());
        key(VK_DOWN);
        assertEquals(40, t.getViewportY());
        wheel(50, 50, 1);
        assertEquals(60, t.getViewportY());
        key(VK_END);
        // End scrolls so the last of the 20 lines sits at the bottom of the viewable height.
        assertEquals(20 * line - t.getViewableHeight(), t.getViewportY());
        key(VK_HOME);
        assertEquals(0, t.getViewportY());
    }

    @Test
    void toolTipShowsItsTextInItsFontColourAndMargin() throws Exception {
        // under the minimum size a tooltip has no size, yet its text area child is drawn
        ToolTipAnimation small = new ToolTipAnimation(100, 50);
        small.setText("small");
        // Shown only to check that a too-small tooltip still draws.
        show(small);
        ToolTipAnimation tip = new ToolTipAnimation(200, 100);
        tip.setLocation(50, 60);
        tip.setText("Hello tip");
        show(root(tip));
        assertEquals("Hello tip", tip.getText());
        assertTrue(lit(shot(), 50, 60, 200, 40) > 0);
        act(() -> {
            tip.setColor(RED);
            tip.setFont(new Font("SansSerif", Font.BOLD, 20));
        });
        // The font set on the tooltip is passed to its text area child.
        assertEquals(tip.getFont(), ((TextAreaAnimation)tip.getChild()).getFont());
        assertTrue(count(shot(), 50, 60, 200, 40, ControlsTest::red) > 0);
        // the text moves in with a wider margin: none left in the old inset
        act(() -> tip.setMargin(32));
        BufferedImage shot = shot();
        // With a 32-pixel margin from x 50, the text starts at 82 or later, so the strip from 53
        // to 81 holds no red.
        assertEquals(0, count(shot, 53, 63, 29, 60, ControlsTest::red));
        assertTrue(count(shot, 82, 81, 150, 40, ControlsTest::red) > 0);
    }

    @Test
    void valueFieldKeepsItsValueWithinTheRangeByButtonsAndKeys() throws Exception {
        // a 3x3 sheet: decrement, field, increment; rows limit, normal, pressed
        ValueFieldAnimation v = new ValueFieldAnimation(image("value", 30, 30, 1, RED, GREEN, BLUE), 20, 200, 100, fired::add);
        // The value starts at 0, so the decrement cell shows its limit row, red.
        v.setRange(0, 2);
        v.setActionCommand("val");
        show(root(v));
        assertEquals(RED, at(shot(), 25, 205));
        for (int i = 0; i < 3; i++)
            click(115, 205);
        assertEquals(2, v.getValue());
        assertEquals(GREEN, at(shot(), 25, 205));
        // At the top of the range, the decrement is back to normal and the increment shows its
        // limit row.
        assertEquals(RED, at(shot(), 115, 205));
        for (int i = 0; i < 3; i++)
            key(VK_LEFT);
        assertEquals(0, v.getValue());
        // Two steps up and two down, since the steps at either limit fire nothing.
        assertEquals("val val val val", commands());
    }

    @Test
    void windowDrawsItsNineSlicesMovesByDragAndHidesOnEscape() throws Exception {
        // Nine 10-pixel cells with a blue centre: the red corners and edges stay 10 pixels wide
        // while the centre stretches.
        WindowAnimation win = new WindowAnimation(image("window", 30, 30, 3, RED, RED, RED, RED, BLUE, RED, RED, RED, RED), 50, 50, 100, 80);
        win.setFocusable(true);
        win.setMovable(true);
        show(root(win));
        BufferedImage shot = shot();
        assertEquals(RED, at(shot, 52, 52));
        assertEquals(BLUE, at(shot, 100, 90));
        assertEquals(BLUE, at(shot, 139, 119));
        // (139,119) is just inside the 10-pixel border of the 150x130 outer corner; (147,127) is
        // in the bottom right corner.
        assertEquals(RED, at(shot, 147, 127));
        mouse(MOUSE_MOVED, 60, 60);
        mouse(MOUSE_PRESSED, 60, 60);
        mouse(MOUSE_DRAGGED, 80, 70);
        assertEquals(70, win.getX());
        // Dragging by (20,10) moves the window from (50,50) to (70,60).
        assertEquals(60, win.getY());
        mouse(MOUSE_DRAGGED, 400, 400);
        mouse(MOUSE_RELEASED, 400, 400);
        assertEquals(W - 100, win.getX());
        // A drag far off the canvas is held so the window stays inside: 320 minus 100 and 240
        // minus 80.
        assertEquals(H - 80, win.getY());
        key(VK_ESCAPE);
        // Escape hides the window only once it is closable.
        assertTrue(win.isVisible());
        win.setClosable(true);
        key(VK_ESCAPE);
        assertFalse(win.isVisible());
        // Lets the hidden window leave the screen before the next test takes shots.
        frames(2);
    }
}
