/*
 * Draws a toggleable check box from a sprite image that stacks four equal-height states, and
 * handles keyboard, mouse and focus input that flips the checked state and reports it through an
 * ActionListener. With no title, update paints the matching sprite row straight to the screen.
 * With a title, update repaints the icon, the focus frame and the shadowed text into an off-screen
 * buffer only while the redraw flag is set, and otherwise just copies that buffer. Every setter
 * that changes appearance sets redraw, and the event handlers set it either directly or through
 * setChecked, so the next update call picks up the change.
 */
package libs.epixx.gfx.animations;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.ImageManager;
import libs.epixx.gfx.MouseCursor;
import libs.epixx.sfx.SoundManager;
import libs.epixx.util.Debugger;

//==================================================================================================
//
//	animations / checkbox
//
//==================================================================================================


//**************************************************************************************************
public class CheckBoxAnimation extends Animation
{
	/**
	 * Used whenever setFont receives null, including the call made by the constructor.
	 */
	private static final Font	DEFAULT_FONT		= new Font("SansSerif", Font.BOLD, 14);		//!< default text font
	/**
	 * Fallback for setColor(null), which the constructor calls, so a new box starts with this
	 * color and with shadows on.
	 */
	private static final Color	DEFAULT_COLOR		= new Color(0xDF, 0x9F, 0x00);				//!< Goldenrod
	/**
	 * Replaces the text color only while the box is disabled; the chosen color is kept and comes
	 * back once the box is enabled again.
	 */
	private static final Color	DISABLE_COLOR		= new Color(0xBF, 0xBF, 0xBF);				//!< inactive text
	/**
	 * The hard shadow is drawn one pixel down and right; the half-transparent soft shadow is drawn
	 * at four further offsets around the text.
	 */
	private static final Color	HARD_SHADOW			= new Color(0x00, 0x00, 0x00);				//!< text strong shadow
	private static final Color	SOFT_SHADOW			= new Color(0x00, 0x00, 0x00, 0x7F);		//!< text soft shadow


	private Font				font;			//!< font object
	private Color				color;			//!< main text color
	private String				title;			//!< textual object
	/**
	 * Outer focus frame color; focusShadow is the same color at half its alpha, and setFocusColor
	 * sets both together.
	 */
	private Color				focusColor;		//!< focus color
	private Color				focusShadow;	//!< focus shadow
	/**
	 * Focus frame rectangle in widget coordinates; the constructor makes it one pixel smaller than
	 * the widget because drawRect covers width + 1 by height + 1 pixels.
	 */
	private Rectangle			focusBounds;	//!< focus bounds
	/**
	 * Only the constructor and setBounds touch it, and its x and y stay 0, so its size follows the
	 * widget's.
	 */
	private Rectangle			textBounds;		//!< text bounds
	/**
	 * Sprite sheet whose rows, from the top, are disabled unchecked, disabled checked, enabled
	 * unchecked and enabled checked, each a quarter of the image height.
	 */
	private Image				image;			//!< sprite image
	/**
	 * Holds the rendered titled box; it is rebuilt when null, when its size no longer matches the
	 * widget, or after a VolatileImage loses its contents.
	 */
	private Image				buffer;			//!< off-screen buffer
	private boolean				drawShadow;		//!< draw text shadow cmd
	/**
	 * Dirty flag that update reads and clears; only the titled path uses it.
	 */
	private boolean				redraw;			//!< true if Checkbox need redraw
	/**
	 * Set by a left press inside the box and cleared by release, exit or focus loss, so a toggle
	 * needs both the press and the release inside.
	 */
	private boolean				leftPressed;	//!< true if LMB press cmd
	/**
	 * Set and cleared only by handleFocusEvent; it decides whether redraw paints the focus frame.
	 */
	private boolean				focusGained;	//!< true if get focus cmd
	private boolean				checked;		//!< check state
	/**
	 * Stored for callers only; the events this class sends carry their own fixed command strings.
	 */
	private String				actionCommand;	//!< action command
	/**
	 * May be null, in which case processActionEvent skips the callback but still plays sounds.
	 */
	private ActionListener		actionListener;	//!< action listener


	//!-----------------------------------------------------------------------------------------
	public CheckBoxAnimation(final String imageName, final int x, final int y, final int width, final ActionListener al) throws Exception
	{
		this(imageName, x, y, width, al, "CheckBoxAnimation");
	}


	//!-----------------------------------------------------------------------------------------
	public CheckBoxAnimation(final String imageName, final int x, final int y, final int width, final ActionListener al, final String id) throws Exception
	{
		super(id);

		// Sets both focus colors before the sprite loads; with alpha 0x7F the inner frame gets
		// alpha 63.
		setFocusColor(0xFF, 0xBF, 0x00, 0x7F);

		// sprite image holding four vertically stacked states
		image = ImageManager.loadManagedImage(imageName);

		// set bounds
		int height = image.getHeight(null) / 4;
		// Height is one sprite row: a 20 pixel wide, 80 pixel tall image gives rows 20 pixels
		// high.
		textBounds = new Rectangle(0, 0, width, height);
		focusBounds = new Rectangle(0, 0, width - 1, height - 1);

		// set action listener
		actionListener = al;

		// touch bounds
		setSize(width, image.getHeight(null) / 4);
		setFocusable(true);
		setLocation(x, y);
		// Passing null selects the defaults, and the one-argument setColor also turns shadows on.
		setColor(null);
		setFont(null);
	}


	//!-----------------------------------------------------------------------------------------
	public Font getFont()
	{
		return font;
	}


	//!-----------------------------------------------------------------------------------------
	public Color getColor()
	{
		return color;
	}


	//!-----------------------------------------------------------------------------------------
	public String getTitle()
	{
		return title;
	}


	//!-----------------------------------------------------------------------------------------
	public boolean isChecked()
	{
		return checked;
	}


	//!-----------------------------------------------------------------------------------------
	public String getActionCommand()
	{
		return actionCommand;
	}


	//!-----------------------------------------------------------------------------------------
	public ActionListener getActionListener()
	{
		return actionListener;
	}


	//!-----------------------------------------------------------------------------------------
	public MouseCursor getCursor()
	{
		// try to recognize my cursor first
		if (super.getCursor() != null)
			return super.getCursor();

		// ok, I have not any cursor. Try to get another cursor according cursor priority
		MouseCursor mc = gfx.getMouseCursor();
		// Falls back to the cursor currently chosen by gfx only when it differs from the default
		// one, so the default cursor is reported as null.
		if (mc != gfx.getDefaultCursor())
			return mc;

		// nothing to show
		return null;
	}

	//!-----------------------------------------------------------------------------------------
	public void setFont(final Font font)
	{
		// input validation
		if (font == null)
			this.font = DEFAULT_FONT;
		else
			this.font = font;

		// Only the titled path reads this flag; untitled boxes repaint from the sprite on every
		// update anyway.
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setColor(final Color color)
	{
		// This overload always enables shadows; use the two-argument form to switch them off.
		setColor(color, true);
	}


	//!-----------------------------------------------------------------------------------------
	public void setColor(final Color color, final boolean ds)
	{
		drawShadow = ds;

		if (color == null)
			this.color = DEFAULT_COLOR;
		else
			this.color = color;

		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setTitle(final String title)
	{
		// A non-null title switches update to the buffered path; null returns it to the direct
		// sprite path.
		this.title = title;
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);

		// The enabled state picks both the sprite row and the text color, so the buffer must be
		// rebuilt.
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setFocusColor(final int r, final int g, final int b, final int a)
	{
		focusColor = new Color(r, g, b, a);
			// Integer halving of alpha: 0x7F (127) becomes 63 and 255 becomes 127.
			focusShadow = new Color(r, g, b, a / 2);

		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setBounds(final int x, final int y, final int w, final int h)
	{
		// adjust size
		int width = w < image.getWidth(null) ? image.getWidth(null) : w;
		// Height always comes from the sprite row and h is ignored, while width is widened to the
		// image width when smaller; for a 20x80 image, setBounds(x, y, 10, 50) yields a 20x20 box.
		int height = image.getHeight(null) / 4;

		// adjust text bounds
		textBounds.width = width - 2 * textBounds.x;
		// With textBounds.x and y at 0, its size becomes the new widget size.
		textBounds.height = height - 2 * textBounds.y;

		// set visual bounds
		super.setBounds(x, y, width, height);

		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setChecked(final boolean checked)
	{
		this.checked = checked;
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setActionCommand(final String ac)
	{
		actionCommand = ac;
	}


	//!-----------------------------------------------------------------------------------------
	public void setActionListener(final ActionListener al)
	{
		actionListener = al;
	}


	//!-----------------------------------------------------------------------------------------
	public void setFocusBounds(final int x, final int y, final int w, final int h)
	{
		focusBounds.x = x;
		focusBounds.y = y;
		focusBounds.width = w;
		focusBounds.height = h;

		// Takes effect on the next buffered redraw; untitled boxes never draw the focus frame.
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void update(Graphics g, ImageObserver o)
	{
		// a non-textual Object ?
		if (title == null)
		{
			// easy update then
			int w = getWidth();
			// Source and destination use the same widget width and height, so no scaling happens;
			// row 3, 2, 1 or 0 is chosen from the enabled and checked states.
			int h = getHeight();

			if (isEnabled())
			{
				if (checked)
					g.drawImage(image, 0, 0, w, h, 0, 3 * h, w, 4 * h, o);
				else
					g.drawImage(image, 0, 0, w, h, 0, 2 * h, w, 3 * h, o);
			}
			else
			{
				if (checked)
					g.drawImage(image, 0, 0, w, h, 0, 1 * h, w, 2 * h, o);
				else
					g.drawImage(image, 0, 0, w, h, 0, 0 * h, w, 1 * h, o);
			}

		}
		else
		{
			//----------------------------------------------------------------------------------
			// textual Object.
			//----------------------------------------------------------------------------------

			// process lost contents
			if (gfx.isFocused() && buffer != null && buffer instanceof VolatileImage)
			{
				// Only VolatileImage buffers can lose their contents, and they are checked only
				// while gfx reports focus.
				VolatileImage vi = (VolatileImage)buffer;

				if (vi.contentsLost() == true)
				{
					// Flushing releases the lost surface, and nulling the buffer plus setting
					// redraw forces a fresh buffer and a full repaint further down in this same
					// call.
					vi.flush();
					buffer = null;
					Debugger.println("CheckBoxAnimation.update: buffer contents lost", 1);
					redraw = true;
				}
			}

			// redraw region
			if (redraw)
			{
				// create a buffer
				if (buffer == null || buffer.getWidth(null) != getWidth() ||
									  buffer.getHeight(null) != getHeight())
				{
					// The new buffer always matches the current widget size, so a resize through
					// setBounds is picked up here.
					buffer = ImageManager.createImage(getWidth(), getHeight(), true);
					Debugger.println("CheckBoxAnimation.update: buffer created", 1);
				}

				// redraw widget
				Graphics2D bg = (Graphics2D)buffer.getGraphics();
				// Cleared first because the buffer is reused and the icon and text are drawn over
				// whatever it held.
				ImageManager.clearGraphicsSurface(bg, getWidth(), getHeight());
				ImageManager.setMaxGraphicsQuality(bg);
				redraw(bg, null);
				bg.dispose();

				// Cleared only after a full repaint; later calls just copy the buffer until a
				// setter or an event sets the flag again.
				redraw = false;
			}

			// render on screen
			g.drawImage(buffer, 0, 0, o);
		}
	}


	//!-----------------------------------------------------------------------------------------
	private void redraw(Graphics g, ImageObserver o)
	{
		// Called only from update's titled path, so title is never null here.
		int width = getWidth();
		int height = getHeight();
		int iconWidth = image.getWidth(null);
		// The icon is drawn at its own image width from the top-left corner, leaving width minus
		// iconWidth for the text.
		int spriteSize = image.getHeight(null) / 4;

		// widget image
		if (isEnabled())
		{
			if (checked)
			{
				g.drawImage(image, 0, 0, iconWidth, spriteSize, 0, 3 * spriteSize, iconWidth, 4 * spriteSize, o);
			}
			else
			{
				g.drawImage(image, 0, 0, iconWidth, spriteSize, 0, 2 * spriteSize, iconWidth, 3 * spriteSize, o);
			}

			// The focus frame appears only while enabled; its inner rectangle is inset by one
			// pixel on each side.
			if (focusGained)
			{
				g.setColor(focusColor);
				g.drawRect(focusBounds.x, focusBounds.y, focusBounds.width, focusBounds.height);
				g.setColor(focusShadow);
				g.drawRect(focusBounds.x + 1, focusBounds.y + 1, focusBounds.width - 2, focusBounds.height - 2);
			}
		}
		else
		{
			if (checked)
			{
				g.drawImage(image, 0, 0, iconWidth, spriteSize, 0, 1 * spriteSize, iconWidth, 2 * spriteSize, o);
			}
			else
			{
				g.drawImage(image, 0, 0, iconWidth, spriteSize, 0, 0 * spriteSize, iconWidth, 1 * spriteSize, o);
			}
		}

		// textual Object.
		Graphics2D g2 = (Graphics2D)g.create(iconWidth, 0, width - iconWidth, height);
			ImageManager.setMaxGraphicsQuality(g2);

		// update the text position
		FontManager.getStringWidth(font, title);
		int th = FontManager.getMaxHeight(font);
		int bl = FontManager.getAscent(font);

		int x = 1;
		// Centers the line vertically: with height 20, max height 16 and ascent 13, the baseline
		// lands at 2 + 13 = 15.
		int y = (height - th) / 2 + bl;

		g2.setFont(font);

		// Shadows are painted before the text so the main color ends up on top.
		if (drawShadow)
		{
			g2.setColor(HARD_SHADOW);
			g2.drawString(title, x + 1, y + 1);

			g2.setColor(SOFT_SHADOW);
			g2.drawString(title, x - 1, y - 1);
			g2.drawString(title, x + 1, y - 1);
			g2.drawString(title, x - 1, y + 1);
			g2.drawString(title, x + 1, y + 2);
		}

		if (isEnabled())
			g2.setColor(color);
		else
			g2.setColor(DISABLE_COLOR);

		g2.drawString(title, x, y);

		// dispose context
		g2.dispose();
	}


	//!-----------------------------------------------------------------------------------------
	protected void processActionEvent(final ActionEvent e)
	{
		// The listener is called only while the box is enabled, but the sound below plays either
		// way.
		if (actionListener != null && isEnabled())
			actionListener.actionPerformed(e);

		// The select command sent after a toggle plays the check sound; any other command sent
		// here, such as traversal or escape, plays the tab sound.
		if (SoundManager.DEFAULT_CHECK_SOUND != null && e.getActionCommand() == "FOCUS_TRAVERSE_SELECT")
			SoundManager.DEFAULT_CHECK_SOUND.play();
		else if (SoundManager.DEFAULT_TAB_SOUND != null && e.getActionCommand() != "FOCUS_TRAVERSE_SELECT")
			SoundManager.DEFAULT_TAB_SOUND.play();

	}


	//!-----------------------------------------------------------------------------------------
	public void handleKeyEvent(KeyEvent e)
	{
		// Only key presses are handled; releases and typed characters are ignored.
		switch(e.getID())
		{
			//----------------------------------------------------------------------------------
			case KeyEvent.KEY_PRESSED:
			//----------------------------------------------------------------------------------
				switch(e.getKeyCode())
				{
					case KeyEvent.VK_TAB:
						// Tab sends a traversal command, backward when Shift is held, and also
						// marks the box for redraw; the listener sees it only while enabled.
						if (e.isShiftDown())
							processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_BACKWARD"));
						else
							processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_FORWARD"));
						redraw = true;
						break;

					case KeyEvent.VK_ENTER:
					case KeyEvent.VK_SPACE:
						if (isEnabled())
						{
							// Toggles before dispatching, so the listener reads the new state
							// through isChecked.
							setChecked(!checked);
							processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_SELECT"));
						}
						break;

					case KeyEvent.VK_ESCAPE:
						// Escape is sent whatever the enabled state, and the checked state stays
						// unchanged.
						processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_ESCAPE"));
						break;
				}
				break;
		}
	}


	//!-----------------------------------------------------------------------------------------
	public void handleMouseEvent(MouseEvent e)
	{
		// A disabled box ignores all mouse input, and leftPressed keeps its current value.
		if (!isEnabled())
			return;

		switch(e.getID())
		{
			//----------------------------------------------------------------------------------
			case MouseEvent.MOUSE_PRESSED:
			//----------------------------------------------------------------------------------
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					// Event coordinates are compared with 0 and the widget size, so they are
					// treated as relative to the widget.
					if (e.getX() >= 0 && e.getX() < getWidth() && e.getY() >= 0 && e.getY() < getHeight())
						leftPressed = true;
				}
				break;

			//----------------------------------------------------------------------------------
			case MouseEvent.MOUSE_RELEASED:
			//----------------------------------------------------------------------------------
				if (e.getButton() == MouseEvent.BUTTON1 && leftPressed)
				{
					// A release outside the box cancels the press without toggling.
					if (e.getX() >= 0 && e.getX() < getWidth() && e.getY() >= 0 && e.getY() < getHeight())
					{
						setChecked(!checked);
						processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_SELECT"));
					}

					leftPressed = false;
				}
				break;

			//----------------------------------------------------------------------------------
			case MouseEvent.MOUSE_EXITED:
			//----------------------------------------------------------------------------------
				if (leftPressed)
					leftPressed = false;
				break;
		}
	}


	//!-----------------------------------------------------------------------------------------
	public void handleFocusEvent(FocusEvent e)
	{
		switch(e.getID())
		{
			//----------------------------------------------------------------------------------
			case FocusEvent.FOCUS_GAINED:
			//----------------------------------------------------------------------------------
				focusGained = true;
				redraw = true;
				break;

			//----------------------------------------------------------------------------------
			case FocusEvent.FOCUS_LOST:
			//----------------------------------------------------------------------------------
				focusGained = false;
				// Clearing the press means a release after focus loss cannot toggle the box.
				leftPressed = false;
				redraw = true;
				break;
		}
	}
}

//==================================================================================================
//
//==================================================================================================
