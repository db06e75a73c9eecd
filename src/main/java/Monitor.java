import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferStrategy;

import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.ImageManager;
import libs.epixx.util.Debugger;

/**
 * This class monitors how many clients are currently logged on the server.
 * Along with an admin status of Server it will display how many clients
 * are logged in, the max sessions and a count down until the server is to
 * shutdown.
 */

public class Monitor extends Canvas implements Runnable {

    /** Interval in milliseconds until a new data entry is written on the plotter. */
    private static final int UPDATE_TIME = 500;
    /** The color of the lines of the displaying grid. */
    private static final Color GRID_COLOR = new Color(47, 47, 47);
    /** The color of the graph's line. */
    private static final Color LINE_COLOR = new Color(0, 255, 0);
    /** The color of the area filling the graph. */
    private static final Color FILL_COLOR = new Color(0, 127, 0, 127);
    /** The background image of the monitor. */
    private Image image;
    /** The reference to the Server instance. */
    private Server server;
    /** The status of the Monitor's thread. */
    private volatile boolean running;
    /** The Monitor's thread. */
    private Thread thread;
    /** Contains the recorded session counts, oldest first. */
    private int[] entries;
    /** The current entry of the plot. */
    private int gridEntry;
    /** The position of the last entry in the entries array. */
    private int lastEntry;
    /** The last time when the graph was updated. */
    private long updateTime;
    /** The current time. */
    private long currentTime;

    /**
     * The constructor of the class. It sets the foreground color of the
     * monitor, resets the timer variable and the entries array. It also sets
     * a reference to the Server from where it gets the information. If the
     * background image can not be loaded the Monitor does not display the
     * background. In addition it sets the size and makes the canvas visible.
     * @param server    Reference to the used Server instance.
     */
    public Monitor(Server server) {
        super();
        setForeground(new Color(191, 191, 191));
        image = ImageManager.loadManagedImage("images/background.png");
        updateTime = currentTime = System.currentTimeMillis();
        entries = new int[149];
        lastEntry = entries.length - 1;
        this.server = server;
        setIgnoreRepaint(true); // Repainting is done actively by the monitor thread
        setSize(480, 300);
        setVisible(true);
    }

    /** The main loop of this Monitor instance. */
    public void run() {
        Debugger.println("Repaint thread started.", 2);
        createBufferStrategy(2); // Init double buffering for this canvas
        running = true;
        while(running) {
            try {
                Thread.sleep(100L); // Let this thread sleep for 100 ms
                server.getSessions(); // Get the total count of clients
                currentTime = System.currentTimeMillis();
                // Check if the timer has exceeded the update time and write the data
                if(currentTime - updateTime >= UPDATE_TIME) {
                    for(int i = 1; i < entries.length; i++)
                        entries[i-1] = entries[i];
                    entries[lastEntry] = server.getSessions();
                    updateTime += UPDATE_TIME;
                    gridEntry++;
                }
                repaintGraph();
            }
            // Even if throwing some errors once in a while, the monitor can visualize the session states of the server
            catch(Exception ex) { }
        }
        Debugger.println("Repaint thread stopped.", 2);
    }

    /** Starts the thread in which this instance is run. */
    public void start() {
        if(!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the thread in which this instance is run. */
    public void stop() {
        running = false;
        thread = null;
    }

    /** Repaints the Monitor by using double buffering. */
    public void repaintGraph() {
        BufferStrategy bufferStrategy = getBufferStrategy();
        Graphics graphics = bufferStrategy.getDrawGraphics();
        if(image != null)
            graphics.drawImage(image, 0, 0, this); // Fill the background with a specific image
        int maxSessions = server.getMaxSessions();
        ImageManager.setMaxGraphicsQuality((Graphics2D)graphics);
        // Print the information about the session count
        String string = server.getSessions() + " / " + maxSessions;
        int length = FontManager.getStringWidth(getFont(), string);
        graphics.drawString(string, getWidth() - 20 - length, 99);
        graphics.drawString("Clients:", 20, 99);
        if(server.isShuttingDown()) {
            graphics.setColor(Color.red);
            string = "Server is shutting down in " + server.getShutdownTime();
            length = FontManager.getStringWidth(getFont(), string);
            graphics.drawString(string, (getWidth() - length) / 2, 99);
        }
        graphics.setColor(GRID_COLOR);
        int offset = gridEntry * 3 % 18;
        for(int i = 0; i < 25; i++) {
            int x = 34 - offset + i * 18;
            if(x > 16 && x < 463)
                graphics.fillRect(x, 104, 1, 179);
        }
        for(int i = 0; i < lastEntry; i++) {
            int x0 = 17 + i * 3;
            int y0 = 283 -180 * entries[i] / maxSessions;
            int x1 = 17 + (i + 1) * 3;
            int y1 = 283 -180 * entries[i + 1] / maxSessions;
            if(y0 < 283 || y1 < 283) {
                graphics.setColor(FILL_COLOR);
                if(y0 == y1) {
                    if(i + 1 == lastEntry)
                        graphics.fillRect(x0, y0, 5, 284 - y0); // Fills the area below the line
                    else
                        graphics.fillRect(x0, y0, 3, 284 - y0); // Fills the area below the line
                } else {
                    if(y0 > y1) {
                        int[] xPoint = new int[]{x0, x1, x1};
                        int[] yPoint = new int[]{y0, y1, y0};
                        if(i + 1 == lastEntry) {
                            xPoint[1] += 2;
                            xPoint[2] += 2;
                        }
                        graphics.fillPolygon(new Polygon(xPoint, yPoint, 3));
                        if(y0 < 283) {
                            if(i + 1 == lastEntry)
                                graphics.fillRect(x0, y0, 5, 284 - y0); // Fills the area below the line
                            else
                                graphics.fillRect(x0, y0, 3, 284 - y0); // Fills the area below the line
                        }
                    } else {
                        int[] xPoint = new int[]{x0, x1, x0};
                        int[] yPoint = new int[]{y0, y1, y1};
                        graphics.fillPolygon(new Polygon(xPoint, yPoint, 3));
                        if(y1 < 283) {
                            if(i + 1 == lastEntry)
                                graphics.fillRect(x0, y1, 5, 284 - y1); // Fills the area below the line
                            else
                                graphics.fillRect(x0, y1, 3, 284 - y1); // Fills the area below the line
                        }
                    }
                }
            }
            if(i + 1 == lastEntry)
                x1++;
            graphics.setColor(LINE_COLOR);
            graphics.drawLine(x0, y0, x1, y1); // Paints a green line between the entries
        }
        graphics.dispose();
        bufferStrategy.show();
    }

    /** The preferred size of the Monitor. */
    Dimension preferredSize = null;

    /**
     * Returns the preferredSize of the Monitor by not allowing it
     * to be scaled into any other size.
     * @return      The preferred size of the Monitor.
     */
    public Dimension getPreferredSize() {
        if(preferredSize == null)
            preferredSize = new Dimension(480, 300);
        return preferredSize;
    }

}
