package libs.epixx.gfx.animations;

import java.awt.Color;
import java.awt.Font;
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
  * The ToolTipAnimation class makes it possible to display a tooltip like
  * object over the top of a GraphicsComponent. A tooltip animation is
  * comprised of a TextAreaAnimation inside a shaded rectangle with a 1-pixel
  * border.
  * 
  * @see libs.epixx.gfx.GraphicsComponent
  * @see libs.epixx.gfx.animations.TextAreaAnimation
  * @see libs.epixx.gfx.Animation
  * 
 **/
public class ToolTipAnimation extends Animation
{
	/** Default margin in pixels */
	public static final int DEFAULT_MARGIN = 8;
	/** Minimum allowed width in pixels */
	public static final int MINIMUM_WIDTH = 128;
	/** Minimum allowed height in pixels */
	public static final int MINIMUM_HEIGHT = 64;
	
	/** Default font */
	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/** Default text color */
	private static final Color DEFAULT_COLOR = new Color(255, 255, 255);
	/** Default fill color */
	private static final Color FILL_COLOR = new Color(0, 0, 0, 191);
	/** Default border color */
	private static final Color BORDER_COLOR = new Color(127, 127, 127);

	/** Bufferd tooltip background */
	private Image buffer;
	/** True if the buffer needs to be redrawn */
	private boolean redraw;
	
	/** Font used for the text displayed in the area */
	private Font font;
	/** Color of the text displayed in the area */
	private Color color;
	/** Margin in pixels of outer edge from inside text */
	private int margin;
	
	/** Color of fill */
	private Color fillColor;
	/** Color of border */
	private Color borderColor;
	
	/** TextAreaAnimation used to display text */
	private TextAreaAnimation textArea;
	
	/**
	 * Constructs a new ToolTipAnimation. This uses reasonable defaults for
	 * both the width and height of the ToolTipAnimation.
	 * 
	 * @see #ToolTipAnimation(int, int)
	 * @see #ToolTipAnimation(int, int, String)
	**/
	public ToolTipAnimation() throws Exception
	{
		this(320, 320, "ToolTipAnimation");
	}

	/**
	 * Constructs a new ToolTipAnimation. The given width and height define
	 * the size of the area. The size of the area must be greater than or
	 * equal to the minimum allowed sizes of this class.
	 * <P>
	 * The minimum allowed width is 128 pixels and the minimum allowed height
	 * is 64 pixels.
	 * 
	 * @param width width of the area
	 * @param height height of the area
	 * @see #ToolTipAnimation(int, int, String)
	**/
	public ToolTipAnimation(int width, int height) throws Exception
	{
		this(width, height, "ToolTipAnimation");
	}

	/**
	 * Constructs a new ToolTipAnimation. The given width and height define
	 * the size of the area. The size of the area must be greater than or
	 * equal to the minimum allowed sizes of this class.
	 * <P>
	 * The minimum allowed width is 128 pixels and the minimum allowed height
	 * is 64 pixels.
	 * 
	 * @param width width of the area
	 * @param height height of the area
	 * @param name name of the Animation
	 * @see #ToolTipAnimation()
	 * @see #ToolTipAnimation(int, int)
	**/
	public ToolTipAnimation(int width, int height, String name) throws Exception
	{
		super(name);
		
		// set area size
		setBounds(0, 0, width, height);
		
		// set variable defaults
		setColor(null);
		setFillColor(null);
		setBorderColor(null);
		setFont(DEFAULT_FONT);
		setMargin(DEFAULT_MARGIN);

		// create text offscreen component
		int margin_y = 2 * margin / 3;
		// The text area is inset by margin on the left and right and by two thirds of margin,
		// rounded down, on the top and bottom. With the default margin of 8 and the default
		// 320x320 size, margin_y is 5, so the area sits at (8, 5) and is 304x310 pixels.
		// getContentHeight repeats this formula and must stay in step with it.
		textArea = new TextAreaAnimation(null, margin, margin_y,
										 width - 2 * margin, height - 2 * margin_y,
										 null);
		// Font and color are read here, after the setters above have replaced null arguments with
		// the class defaults.
		textArea.setFont(font);
		textArea.setColor(color);
		textArea.setVisible(true);
		addChild(textArea);
	}

	/**
	 * Overrides Animation.update() in order to temporarily create an off-screen
	 * GraphicsConfiguration compatible image buffer for this Animation to use.
	 *
	 * 1. If the buffer contents are lost, then it discards the buffer and
	 *    sets the redraw flag.
	 * 2. If the redraw flag is set it redraws the background offscreen.
	 * 3. Renders the contents of buffer onto the GraphicsConfiguration's surface.
	**/
	public void update(Graphics g, ImageObserver observer)
	{
		// check if buffer contents are lost
		if (gfx.isFocused() && (buffer != null) && (buffer instanceof VolatileImage)) {
			// Volatile contents are checked only while the graphics component is focused. A loss
			// discards the buffer and forces a full redraw into a fresh one.
			VolatileImage vi = (VolatileImage)buffer;
			if (vi.contentsLost()) {
				vi.flush();
				buffer = null;
				Debugger.println("ToolTipAnimation.update: buffer contents lost", 1);
				redraw = true;
			}
		}

		// we need these values later...
		int width = getWidth(), height = getHeight();
		int contentWidth = getContentWidth(), contentHeight = getContentHeight();

		// re-create the off-screen buffer for this animation
		if (redraw) {

			// A buffer discarded above is null here and gets re-created. The buffer covers the
			// whole bounds, but only the content area is painted.
			if ((buffer == null) || (buffer.getWidth(null) != width)
			                     || (buffer.getHeight(null) != height)) {
				buffer = ImageManager.createImage(getWidth(), getHeight(), true);
				Debugger.println("ToolTipAnimation.update: buffer created", 1);
			}
		
			// draw the animation offscreen
			Graphics2D buffGfx = (Graphics2D)buffer.getGraphics();
			ImageManager.clearGraphicsSurface(buffGfx, getWidth(), getHeight());
			ImageManager.setMaxGraphicsQuality(buffGfx);
			
			// draw background shading
			buffGfx.setColor(fillColor);
			// The fill covers the content size. drawRect outlines width+1 pixels, so with
			// contentWidth 100 the border runs from x 1 to 98. This leaves one pixel of fill
			// outside the border on each side.
			buffGfx.fillRect(0, 0, contentWidth, contentHeight);
			
			// draw border around shading
			buffGfx.setColor(borderColor);
			buffGfx.drawRect(1, 1, contentWidth - 3, contentHeight - 3);
			buffGfx.dispose();

			// we're all done
			redraw = false;
		}
		
		// copy new data from buffer
		g.drawImage(buffer, 0, 0, observer);
	}

	/**
	 * Return the font used by the text area.
	 * 
	 * @return the font used by the text area
	**/
	public Font getFont()
	{
		return font;
	}

	/**
	 * Return the color used by the text area.
	 * 
	 * @return the color used by the text area
	**/
	public Color getColor()
	{
		return color;
	}

	/**
	 * Returns the contents of text area.
	 * 
	 * @return TextArea contents
	**/
	public String getText()
	{
		return textArea.getText();
	}

	/**
	 * Return the margin in pixels of the TextArea.
	 * 
	 * @return the margin in pixels of the TextArea
	**/
	public int getMargin()
	{
		return margin;
	}

	/**
	 * Return the width in pixels of the ToolTipAnimation.
	 * 
	 * @return the width in pixels of the ToolTipAnimation
	**/
	public int getContentWidth()
	{
		// This is the text width plus one margin on each side; for example 200 + 2 * 8 = 216.
		return textArea.getContentWidth() + 2 * margin;
	}

	/**
	 * Return the height in pixels of the ToolTipAnimation.
	 * 
	 * @return the height in pixels of the ToolTipAnimation
	**/
	public int getContentHeight()
	{
		// Vertical padding is 2*margin/3 per side, matching the constructor. With margin 8, a text
		// height of 100 gives 100 + 2 * 5 = 110.
		return textArea.getContentHeight() + 2 * (2 * margin / 3);
	}
	
	/**
	 * @param font font used to draw the text contents
	 * @see #getFont()
	**/
	public void setFont(Font font)
	{
		if (font == null)
			this.font = DEFAULT_FONT;
		else
			this.font = font;
		if (textArea != null)
			textArea.setFont(this.font);
		redraw = true;
	}
	
	/**
	 * @param color color used to draw the text contents
	 * @see #getColor()
	**/
	public void setColor(Color color)
	{
		if (color == null)
			this.color = DEFAULT_COLOR;
		else
			this.color = color;
		if (textArea != null)
			textArea.setColor(this.color);
		redraw = true;
	}

	/**
	 * @param color color used to fill behind the text contents
	 * @see #getColor()
	**/
	public void setFillColor(Color color)
	{
		if (color == null)
			this.fillColor = FILL_COLOR;
		else
			this.fillColor = color;
		redraw = true;
	}

	/**
	 * @param color color used to border around the text contents
	 * @see #getColor()
	**/
	public void setBorderColor(Color color)
	{
		if (color == null)
			this.borderColor = BORDER_COLOR;
		else
			this.borderColor = color;
		redraw = true;
	}

	/**
	 * Sets the text content of the area.
	 *
	 * @param text contents of the area
	**/
	public void setText(String text)
	{
		textArea.setText(text);
		redraw = true;
	}

	/**
	 * Sets the margin in pixels of TextArea.
	 * 
	 * @param margin number of pixels to margin in
	**/
	public void setMargin(int margin)
	{
		// Values outside 0..32 are ignored, and the margin keeps its previous value.
		if (margin >= 0 && margin <= 32) {
			// The text area keeps the constructor's inset, now from the new margin.
			if (textArea != null)
				textArea.setBounds(margin, 2 * margin / 3, textArea.getWidth() + 2 * (this.margin - margin),
				                   textArea.getHeight() + 2 * (2 * this.margin / 3 - 2 * margin / 3));
			this.margin = margin;
			redraw = true;
		}
	}

	//
	// methods safely overridden to use flags
	//
	
	public void setX(int x)
	{
		super.setX(x);
		redraw = true;
	}

	public void setY(int y)
	{
		super.setY(y);
		redraw = true;
	}

	public void setWidth(int width)
	{
		// setWidth, setHeight and setSize raise a size below the minimum up to the minimum.
		// setBounds instead rejects the whole call.
		if (width >= MINIMUM_WIDTH)
			super.setWidth(width);
		else
			super.setWidth(MINIMUM_WIDTH);
		redraw = true;
	}

	public void setHeight(int height)
	{
		if (height >= MINIMUM_HEIGHT)
			super.setHeight(height);
		else
			super.setHeight(MINIMUM_HEIGHT);
		redraw = true;
	}

	public void setSize(int width, int height)
	{
		if (width >= MINIMUM_WIDTH)
			super.setWidth(width);
		else
			super.setWidth(MINIMUM_WIDTH);
		if (height >= MINIMUM_HEIGHT)
			super.setHeight(height);
		else
			super.setHeight(MINIMUM_HEIGHT);
		redraw = true;
	}

	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		redraw = true;
	}

	public void setBounds (int x, int y, int width, int height)
	{
		// If either size is below the minimum, the call is dropped, position included. The
		// constructor's setBounds therefore has no effect for sizes under 128x64.
		if (width >= MINIMUM_WIDTH && height >= MINIMUM_HEIGHT) {
			super.setBounds(x, y, width, height);
			redraw = true;
		}
	}
	
	/**
	 * The tooltip only displays and ignores key, mouse and focus input.
	 */
	public void handleKeyEvent(KeyEvent e)
	{
	}

	public void handleMouseEvent(MouseEvent e)
	{
	}

	public void handleFocusEvent(FocusEvent e)
	{
	}
}
