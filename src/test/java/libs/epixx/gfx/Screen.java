package libs.epixx.gfx;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * The setting the library's caller gives it: a shown Frame holding one started Sequencer (the
 * first one built, so Animation.gfx), driven through its own listener methods. Helpers make
 * placeholder images, send input, wait for frames and read the screen.
 */
public final class Screen {
    public static final int W = 320, H = 240;
    public static Sequencer seq;
    private static Robot robot;
    private static String dir;
    private static volatile long frames;

    public static synchronized Sequencer seq() throws Exception {
        if (seq == null) {
            Frame frame = new Frame("gfx");
            seq = new Sequencer(W, H, frame);
            frame.add(seq);
            frame.pack();
            frame.setVisible(true);
            seq.setFillColor(Color.black);
            seq.setSleepTime(5);
            seq.addRedrawListener(e -> frames++);
            robot = new Robot();
            dir = Files.createTempDirectory("gfx").toString();
            for (long end = System.currentTimeMillis() + 5000; !seq.isShowing() && System.currentTimeMillis() < end;)
                Thread.sleep(10);
        }
        if (!seq.isRunning())
            seq.start();
        return seq;
    }

    /** Shows the tree with nothing focused and no drawn cursor, once it has been drawn. */
    public static Sequencer show(Animation root) throws Exception {
        seq();
        seq.requestFocus((Animation)null);
        seq.setDefaultCursor(null);
        seq.setMouseCursor(null);
        seq.setRoot(root);
        frames(3);
        return seq;
    }

    /** Waits until n more frames are drawn; fails if the render loop has stopped. */
    public static void frames(int n) throws Exception {
        long target = frames + n;
        for (long end = System.currentTimeMillis() + 5000; frames < target && System.currentTimeMillis() < end;)
            Thread.sleep(2);
        assertTrue(seq.isRunning() && frames >= target, "the render loop stopped");
    }

    /**
     * Runs the call on the render thread between two frames and returns its result. Input and
     * setters go this way: the controls' redraw flags aren't guarded, so a change made while a
     * control redraws itself could be lost to the next frames.
     */
    public static <T> T betweenFrames(java.util.concurrent.Callable<T> c) throws Exception {
        java.util.concurrent.CompletableFuture<T> f = new java.util.concurrent.CompletableFuture<>();
        RedrawListener l = e -> {
            if (!f.isDone())
                try {
                    f.complete(c.call());
                } catch (Throwable t) {
                    f.completeExceptionally(t);
                }
        };
        seq.addRedrawListener(l);
        try {
            return f.get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
        } finally {
            seq.removeRedrawListener(l);
        }
    }

    public static void act(Runnable r) throws Exception {
        betweenFrames(() -> {
            r.run();
            return null;
        });
    }

    /** Polls the condition for up to five seconds. */
    public static void until(java.util.function.BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean() && System.currentTimeMillis() < end;)
            Thread.sleep(5);
        assertTrue(c.getAsBoolean(), "timed out");
    }

    /** The canvas as now shown on the screen, after two more frames. */
    public static BufferedImage shot() throws Exception {
        frames(2);
        Toolkit.getDefaultToolkit().sync();
        return robot.createScreenCapture(new Rectangle(seq.getLocationOnScreen(), seq.getSize()));
    }

    public static Color at(BufferedImage shot, int x, int y) {
        return new Color(shot.getRGB(x, y));
    }

    /** Counts the pixels in the rectangle that pass the test. */
    public static int count(BufferedImage shot, int x, int y, int w, int h, java.util.function.Predicate<Color> test) {
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (test.test(at(shot, i, j)))
                    n++;
        return n;
    }

    /** Counts the pixels in the rectangle brighter than dark grey, such as white text. */
    public static int lit(BufferedImage shot, int x, int y, int w, int h) {
        return count(shot, x, y, w, h, c -> c.getRed() + c.getGreen() + c.getBlue() > 150);
    }

    /**
     * Writes a w x h placeholder PNG of equal cells, cols to a row, each filled with its colour
     * row by row, and returns its path.
     */
    public static String image(String name, int w, int h, int cols, Color... cells) throws Exception {
        seq();
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        int rows = cells.length / cols;
        for (int i = 0; i < cells.length; i++) {
            g.setColor(cells[i]);
            g.fillRect(i % cols * w / cols, i / cols * h / rows, w / cols, h / rows);
        }
        g.dispose();
        String path = dir + "/" + name + ".png";
        ImageManager.saveImage(b, path);
        return path;
    }

    public static void mouse(int id, int x, int y) throws Exception {
        int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        int mods = id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        MouseEvent e = new MouseEvent(seq, id, System.currentTimeMillis(), mods, x, y, 1, false, button);
        act(() -> {
            switch (id) {
                case MouseEvent.MOUSE_PRESSED: seq.mousePressed(e); break;
                case MouseEvent.MOUSE_RELEASED: seq.mouseReleased(e); break;
                case MouseEvent.MOUSE_MOVED: seq.mouseMoved(e); break;
                case MouseEvent.MOUSE_DRAGGED: seq.mouseDragged(e); break;
                case MouseEvent.MOUSE_EXITED: seq.mouseExited(e); break;
            }
        });
    }

    /** A left click: moved, pressed and released at one point. */
    public static void click(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    public static void key(int code) throws Exception {
        long now = System.currentTimeMillis();
        act(() -> {
            seq.keyPressed(new KeyEvent(seq, KeyEvent.KEY_PRESSED, now, 0, code, KeyEvent.CHAR_UNDEFINED));
            seq.keyReleased(new KeyEvent(seq, KeyEvent.KEY_RELEASED, now, 0, code, KeyEvent.CHAR_UNDEFINED));
        });
    }

    public static void wheel(int x, int y, int rotation) throws Exception {
        act(() -> seq.mouseWheelMoved(new MouseWheelEvent(seq, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0,
            false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    /**
     * An animation that fills its area with a colour and records what the sequencer gives it: the
     * input it is sent and, per frame, its transform, opacity and place in the drawing order.
     */
    public static class Probe extends Animation {
        private static int counter;
        public final Color color;
        public final List<AWTEvent> events = new Vector<>();
        public volatile AffineTransform transform;
        public volatile float alpha;
        public volatile int order;

        public Probe(Color color, int x, int y, int w, int h) {
            super("Probe");
            this.color = color;
            setBounds(x, y, w, h);
        }

        public void update(Graphics g, ImageObserver o) {
            transform = ((Graphics2D)g).getTransform();
            alpha = ((AlphaComposite)((Graphics2D)g).getComposite()).getAlpha();
            synchronized (Probe.class) { order = ++counter; }
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        public void handleKeyEvent(KeyEvent e) { events.add(e); }
        public void handleMouseEvent(MouseEvent e) { events.add(e); }
        public void handleFocusEvent(FocusEvent e) { events.add(e); }

        /** The ids of the events received, cleared afterwards. */
        public String take() {
            StringBuilder s = new StringBuilder();
            synchronized (events) {
                for (AWTEvent e : events)
                    s.append(e.getID()).append(e instanceof MouseEvent ? "@" + ((MouseEvent)e).getX() + "," + ((MouseEvent)e).getY() : "").append(' ');
                events.clear();
            }
            return s.toString().trim();
        }
    }
}
