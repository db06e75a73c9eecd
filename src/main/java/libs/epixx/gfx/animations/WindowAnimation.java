/*
 * Draws a resizable window frame from a single image cut into a 3x3 grid: the corners are copied
 * as they are, and the edges and centre are tiled to fill the current bounds. The result is cached
 * in an off-screen buffer that update rebuilds only when it is missing, the wrong size, or its
 * volatile contents are lost. Key and mouse handlers let the window be hidden with Escape when
 * closable, or dragged inside its parent when movable; the pressed flag and press point carry
 * state from a press to the drags that follow.
 */
package libs.epixx.gfx.animations;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.ImageManager;
import libs.epixx.util.Debugger;

/**
 * A window frame drawn from an image split into a 3x3 grid of slices,
 * optionally movable by dragging and closable with the escape key.
 */
public class WindowAnimation extends Animation
{

    /**
     * Source image for the nine slices; each slice is one third of its width and height, rounded
     * down.
     */
    private Image image;
    /**
     * Cached rendering at the component's size, reused by update until the size changes or a
     * volatile copy loses its contents.
     */
    private Image buffer;
    private boolean closable;
    private boolean movable;
    /**
     * True between a left-button press on a movable window and the left-button release; drag
     * events only move the window while it is set.
     */
    private boolean pressed;
    /**
     * Press point of the current drag; it is not updated while dragging, so every drag is measured
     * against this same point.
     */
    private int mpx;
    private int mpy;

    public WindowAnimation(String imageFile, int x, int y, int width, int height)
    throws Exception
    {
        this(imageFile, x, y, width, height, "WindowAnimation");
    }

    public WindowAnimation(String imageFile, int x, int y, int width, int height, String name)
    throws Exception
    {
        super(name);
        
        // Width and height are raised to at least the image size, so all four corner slices always
        // fit without overlapping.
        this.image = ImageManager.loadManagedImage(imageFile);

        if (width < image.getWidth(null))
            width = image.getWidth(null);

        if (height < image.getHeight(null))
            height = image.getHeight(null);

        setBounds(x, y, width, height);
    }

    public boolean isClosable()
    {
        return closable;
    }
    
    public boolean isMovable()
    {
        return movable;
    }
    
    public void setClosable(boolean closable)
    {
        this.closable = closable;
    }
    
    public void setMovable(boolean movable)
    {
        this.movable = movable;
    }

    /**
     * Keeps the window inside its parent's area. The left and top clamps run first and the right
     * and bottom clamps last, so if the window is wider or taller than its parent, the right or
     * bottom clamp decides and x or y can end up negative.
     */
    protected void setDragLocation(int x, int y)
    {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        
        if (x + getWidth() > getParent().getWidth())
            x = getParent().getWidth() - getWidth();
        if (y + getHeight() > getParent().getHeight())
            y = getParent().getHeight() - getHeight();
        
        setLocation(x, y);
    }

    @Override
    public void update(Graphics g, ImageObserver observer)
    {
        // Contents-loss checks run only while the gfx object reports focus; a lost buffer is
        // flushed and set to null so the block below rebuilds it.
        if (gfx.isFocused() && buffer != null && buffer instanceof VolatileImage)
        {
            VolatileImage source = (VolatileImage) buffer;
            
            if (source.contentsLost())
            {
                source.flush();
                buffer = null;
                
                Debugger.println("WindowAnimation.update: buffer contents lost", 1);
            }    
        }
        
        // Rebuilds and repaints the whole frame whenever the cached buffer no longer matches the
        // bounds, for example after setBounds changes the size.
        if (buffer == null || buffer.getWidth(null) != getWidth() || buffer.getHeight(null) != getHeight())
        {
            buffer = ImageManager.createImage(getWidth(), getHeight(), true);
            
            Debugger.println("WindowAnimation.update: buffer created", 1);
                
            Graphics2D pg = (Graphics2D) buffer.getGraphics();

            ImageManager.clearGraphicsSurface(pg, getWidth(), getHeight());
            ImageManager.setMaxGraphicsQuality(pg);

            // With a 30x30 image each slice is 10x10; for a 75-pixel-wide window mainWidth is 55,
            // the middle region between the two corners.
            int destWidth = getWidth();
            int destHeight = getHeight();
            int sliceWidth = image.getWidth(null) / 3;
            int sliceHeight = image.getHeight(null) / 3;
            int mainWidth = destWidth - 2 * sliceWidth;
            int mainHeight = destHeight - 2 * sliceHeight;

            // The four corners are copied one to one from the image's corner slices to the
            // buffer's corners.
            pg.drawImage(image, 0, 0, sliceWidth, sliceHeight, 0, 0, sliceWidth, sliceHeight, observer);
            pg.drawImage(image, destWidth - sliceWidth, 0, destWidth, sliceHeight, 2 * sliceWidth, 0, 3 * sliceWidth, sliceHeight, observer);
            pg.drawImage(image, 0, destHeight - sliceHeight, sliceWidth, destHeight, 0, 2 * sliceHeight, sliceWidth, 3 * sliceHeight, observer);
            pg.drawImage(image, destWidth - sliceWidth, destHeight - sliceHeight, destWidth, destHeight, 2 * sliceWidth, 2 * sliceHeight, 3 * sliceWidth, 3 * sliceHeight, observer);

            // Top and bottom edges: full middle-column slices are laid side by side, then the
            // leftover width is filled with a slice cut short from the left. In the 75-pixel
            // example, 5 full tiles cover x 10 to 60, and the last 5 pixels take source x 10 to
            // 15.
            if (mainWidth > 0)
            {
                for (int i = 0; i < mainWidth / sliceWidth; i++)
                {
                    pg.drawImage(image, sliceWidth + i * sliceWidth, 0, sliceWidth + i * sliceWidth + sliceWidth, sliceHeight, sliceWidth, 0, 2 * sliceWidth, sliceHeight, observer);
                    pg.drawImage(image, sliceWidth + i * sliceWidth, destHeight - sliceHeight, sliceWidth + i * sliceWidth + sliceWidth, destHeight, sliceWidth, 2 * sliceHeight, 2 * sliceWidth, 3 * sliceHeight, observer);
                }

                pg.drawImage(image, sliceWidth + mainWidth / sliceWidth * sliceWidth, 0, sliceWidth + mainWidth / sliceWidth * sliceWidth + mainWidth % sliceWidth, sliceHeight, sliceWidth, 0, sliceWidth + mainWidth % sliceWidth, sliceHeight, observer);
                pg.drawImage(image, sliceWidth + mainWidth / sliceWidth * sliceWidth, destHeight - sliceHeight, sliceWidth + mainWidth / sliceWidth * sliceWidth + mainWidth % sliceWidth, destHeight, sliceWidth, 2 * sliceHeight, sliceWidth + mainWidth % sliceWidth, 3 * sliceHeight, observer);
            }

            // Left and right edges use the same scheme vertically: full middle-row slices, then
            // one slice cut short from the top.
            if (mainHeight > 0)
            {
                for (int i = 0; i < mainHeight / sliceHeight; i++)
                {
                    pg.drawImage(image, 0, sliceHeight + i * sliceHeight, sliceWidth, sliceHeight + i * sliceHeight + sliceHeight, 0, sliceHeight, sliceWidth, 2 * sliceHeight, observer);
                    pg.drawImage(image, destWidth - sliceWidth, sliceHeight + i * sliceHeight, destWidth, sliceHeight + i * sliceHeight + sliceHeight, 2 * sliceWidth, sliceHeight, 3 * sliceWidth, 2 * sliceHeight, observer);
                }

                pg.drawImage(image, 0, sliceHeight + mainHeight / sliceHeight * sliceHeight, sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight + mainHeight % sliceHeight, 0, sliceHeight, sliceWidth, sliceHeight + mainHeight % sliceHeight, observer);
                pg.drawImage(image, destWidth - sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight, destWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight + mainHeight % sliceHeight, 2 * sliceWidth, sliceHeight, 3 * sliceWidth, sliceHeight + mainHeight % sliceHeight, observer);
            }

            // The centre is tiled row by row with the middle slice. Each row ends with a tile cut
            // short in width, a final row cut short in height fills the last strip, and a single
            // corner piece cut short in both directions closes it.
            if (mainWidth > 0 && mainHeight > 0)
            {
                for (int i = 0; i < mainHeight / sliceHeight; i++)
                {
                    for (int j = 0; j < mainWidth / sliceWidth; j++)
                        pg.drawImage(image, sliceWidth + j * sliceWidth, sliceHeight + i * sliceHeight, sliceWidth + j * sliceWidth + sliceWidth, sliceHeight + i * sliceHeight + sliceHeight, sliceWidth, sliceHeight, 2 * sliceWidth, 2 * sliceHeight, observer);

                    pg.drawImage(image, sliceWidth + mainWidth / sliceWidth * sliceWidth, sliceHeight + i * sliceHeight, sliceWidth + mainWidth / sliceWidth * sliceWidth + mainWidth % sliceWidth, sliceHeight + i * sliceHeight + sliceHeight, sliceWidth, sliceHeight, sliceWidth + mainWidth % sliceWidth, 2 * sliceHeight, observer);
                }

                for (int i = 0; i < mainWidth / sliceWidth; i++)
                    pg.drawImage(image, sliceWidth + i * sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight, sliceWidth + i * sliceWidth + sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight + mainHeight % sliceHeight, sliceWidth, sliceHeight, 2 * sliceWidth, sliceHeight + mainHeight % sliceHeight, observer);

                pg.drawImage(image, sliceWidth + mainWidth / sliceWidth * sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight, sliceWidth + mainWidth / sliceWidth * sliceWidth + mainWidth % sliceWidth, sliceHeight + mainHeight / sliceHeight * sliceHeight + mainHeight % sliceHeight, sliceWidth, sliceHeight, sliceWidth + mainWidth % sliceWidth, sliceHeight + mainHeight % sliceHeight, observer);
            }

            // The buffer's graphics context is released once drawing is done; only the image is
            // kept.
            pg.dispose();
        }
        
        // Each call draws the cached buffer at 0,0, so the slicing above runs only when the buffer
        // is rebuilt.
        g.drawImage(buffer, 0, 0, observer);
    }
    
    @Override
    public void handleFocusEvent(FocusEvent e)
    {
    }
    
    @Override
    public void handleKeyEvent(KeyEvent e)
    {
        // Escape hides the window only when it is enabled and closable, and only on the key-press
        // event, not on release or typed events.
        if (isEnabled() && closable && e.getID() == KeyEvent.KEY_PRESSED)
        {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                setVisible(false);
        }
    }
    
    @Override
    public void handleMouseEvent(MouseEvent e)
    {
        switch (e.getID())
        {
            case MouseEvent.MOUSE_PRESSED:
              if (e.getButton() == MouseEvent.BUTTON1)
              {
                  // Removing and re-adding the window moves it to wherever addChild puts a new
                  // child in the parent's list; this happens only for movable windows.
                  if (movable)
                  {
                      getParent().removeChild(this);
                      getParent().addChild(this);

                      pressed = true;
                      mpx = e.getX();
                      mpy = e.getY();
                  }
              }
              break;

            case MouseEvent.MOUSE_RELEASED:
              if (e.getButton() == MouseEvent.BUTTON1)
                  pressed = false;
              break;    
            case MouseEvent.MOUSE_DRAGGED:
              if (pressed)
              {
                  // The pointer's offset from the press point is added to the current location,
                  // and setDragLocation then clamps the result to the parent.
                  int dx = e.getX() - mpx;
                  int dy = e.getY() - mpy;

                  setDragLocation(getX() + dx, getY() + dy);
              }
              break;    
        }    
    }

}
