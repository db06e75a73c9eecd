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

/**
 * The ValueFieldAnimation class defines a numeric input control made of a
 * decrement button, a field displaying the current integer value and an
 * increment button. The value can be changed with the mouse or keyboard
 * within a minimum and maximum range.
 * 
 * @see FontManager
 * @see KeyEvent
 * @see MouseEvent
**/
public class ValueFieldAnimation extends Animation
{		
	/** Default font */
	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 16);
	/** Default text color */
	private static final Color DEFAULT_COLOR = Color.white;

	/** Current font */
	private Font font;
	/** Current text color */
	private Color color;
			
	/** Current value in range */
	private int value;
	/** Minimum value in range */
	private int minValue;
	/** Maximum value in range */
	private int maxValue;

	/** Focus highlight color */
	private Color focusColor;
	/** Focus shadow color */
	private Color focusShadow;
	
	/** True if the left button is pressed */
	private boolean leftPressed;
	/** True if the right button is pressed */
	private boolean rightPressed;
	
	/** Bounding rectangle for left (decrement) button */
	private Rectangle leftBounds;
	/** Bounding rectangle for right (increment) button */
	private Rectangle rightBounds;

	/** Bounding shadow rectangle around the field */
	private Rectangle focusBounds;
	/** Bounding text rectangle inside the field */
	private Rectangle textBounds;

	/** True if this animation has focus */
	private boolean focusGained;
	
	/** Base action command string associated with this animation */
	private String actionCommand;
	/** ActionListener which listens for generated ActionEvents of any kind */
	private ActionListener actionListener;

	/** Contains the actual drawn controls buttons */
	private Image image;
	
	/** Bufferd controls image */
	private Image buffer;
	/** True if the buffer needs to be redrawn */
	private boolean redraw;

	/**
	 * Constructs a new ValueFieldAnimation with the given bounds. This is
	 * equivalent to <CODE>ValueFieldAnimation(imageName, x, y, width, listener, "ValueFieldAnimation")</CODE>.
	 * 
	 * @param imageName offscreen image used to draw dim, disabled, focused, and pressed controls
	 * @param x x location coordinate of field
	 * @param y y location coordinate of field
	 * @param width with in pixels of field
	 * @param listener an ActionListener object that will receive this field's ActionEvent
	 * @see #ValueFieldAnimation(String, int, int, int, ActionListener, String)
	**/
	public ValueFieldAnimation(String imageName, int x, int y, int width, ActionListener listener) throws Exception
	{
		this(imageName, x, y, width, listener, "ValueFieldAnimation");
	}

	/**
	 * Constructs a new ValueFieldAnimation with the given image name and bounds.
	 * 
	 * @param imageName offscreen image used to draw dim, disabled, focused, and pressed controls
	 * @param x x location coordinate of field
	 * @param y y location coordinate of field
	 * @param width with in pixels of field
	 * @param listener an ActionListener object that will receive this field's ActionEvent
	 * @param name name of the Animation
	 * @see #ValueFieldAnimation(String, int, int, int, ActionListener)
	**/
	public ValueFieldAnimation(String imageName, int x, int y, int width, ActionListener listener, String name) throws Exception
	{
		super(name);

		// load game controls image
		image = ImageManager.loadManagedImage(imageName);

		// create actual button areas
		int button_size = image.getHeight(null) / 3;
		// The controls image is treated as a 3x3 grid of cells. Its columns are the left button,
		// the field center and the right button, and redraw picks the row by state. Each button is
		// one cell high and square; for example, a 96x96 image gives 32-pixel buttons. The
		// overridden setBounds reads image, rightBounds and textBounds, so these are set up before
		// the size and location calls below.
		leftBounds = new Rectangle(0, 0, button_size, button_size);
		rightBounds = new Rectangle(width - button_size, 0, button_size, button_size);
		focusBounds = new Rectangle(0, 0, width - 1, button_size - 1);
		textBounds = new Rectangle(button_size, 0, width - 2 * button_size, button_size);
		
		// give controls an action listener
		this.actionListener = listener;

		// set this animations size
		setSize(width, button_size);
		setFocusable(true);

		// draw the animation
		setLocation(x, y);
		setFocusColor(255, 191, 0, 127); // semi-transparent amber color
		// The default range is -1..1. value starts at 0, the int default, so it lies inside this
		// range.
		setRange(-1, 1);
		setColor(null);
		setFont(null);
	}

	/**
	 * Return the font used by the field.
	 * 
	 * @return the font used by the field
	**/
	public Font getFont()
	{
		return font;
	}

	/**
	 * Return the color used by the field.
	 * 
	 * @return the color used by the field
	**/
	public Color getColor()
	{
		return color;
	}

	/**
	 * Returns the current value in range of this field.
	 * 
	 * @return Current value in range
	**/
	public int getValue()
	{
		return value;
	}

	/**
	 * Returns the minimum value for this field.
	 * 
	 * @return Minimum value
	**/
	public int getMinimumValue()
	{
		return minValue;
	}

	/**
	 * Returns the maximum value for this field.
	 * 
	 * @return Maximum value
	**/
	public int getMaximumValue()
	{
		return maxValue;
	}

	/**
	 * Returns true if this field is adjustable. A field is considered to
	 * be adjustable when the minimum value in range is less than the maximum.
	 * 
	 * @return True if this field is adjustable
	**/
	public boolean isAdjustable()
	{
		// When min equals max no step is possible, and redraw does not draw the focus highlight.
		return minValue < maxValue;
	}
	
	/**
	 * Return the string associated with generated action events.
	 * 
	 * @return The string associated with generated action events
	**/
	public String getActionCommand()
	{
		return actionCommand;
	}

	/**
	 * Return the ActionListener which listens for generated ActionEvents
	 * of any kind.
	 * 
	 * @return the ActionListener which listens for generated ActionEvents
	**/
	public ActionListener getActionListener()
	{
		return actionListener;
	}

	/**
	 * Returns the cursor used for the field. If this isn't explicitly set
	 * using setCursor(), then the graphics component's mouse cursor is used
	 * (except if it happens to equal the default cursor, in which case this
	 * method returns null).
	 *
	 * @return the cursor used for the field
	**/
	public MouseCursor getCursor()
	{
		// return any explicitly set cursor
		if (super.getCursor() != null)
			return super.getCursor();

		// see if mouse cursor mismatches default cursor
		MouseCursor mouse_cursor = gfx.getMouseCursor();
		// Null is returned when the component's cursor is its default one, so only a non-default
		// cursor is reported.
		if (mouse_cursor != gfx.getDefaultCursor())
			return mouse_cursor;
		return null;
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

		redraw = true;
	}
	
	/**
	 * @see #getColor()
	 * @param color color used to draw the text contents
	**/
	public void setColor(Color color)
	{
		if (color == null)
			this.color = DEFAULT_COLOR;
		else
			this.color = color;

		redraw = true;
	}

	/**
	 * Sets the current value in range of this field.
	 * 
	 * @param value new value
	**/
	public void setValue(int value)
	{
		// The value is stored as given. The range is applied only by the key and mouse steps, not
		// here.
		this.value = value;
		redraw = true;
	}

	/**
	 * Sets the enabled flag for this field.
	 *
	 * @param enabled true if enabled
	**/
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		redraw = true;
	}

	/**
	 * Sets the range for this field's value. This is the entire range
	 * of possible values minimum <= value <= maximum.
	 * 
	 * @param minValue
	 * @param maxValue
	**/
	public void setRange(int minValue, int maxValue)
	{
		// A reversed range is ignored. The current value is not moved into a new range.
		if (minValue <= maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		redraw = true;
	}
	
	/**
	 * Sets the focus color drawn when the field is focused.
	 * 
	 * @param red red component of focus highlight
	 * @param green green component of focus highlight
	 * @param blue blue component of focus highlight
	 * @param alpha alpha component of focus highlight
	**/
	public void setFocusColor(int red, int green, int blue, int alpha)
	{
		focusColor = new Color(red, green, blue, alpha);
		// The shadow uses half the alpha, rounded down; the default 127 gives 63.
		focusShadow = new Color(red, green, blue, alpha / 2);
		redraw = true;
	}

	//
	// methods safely overridden to use flags
	//

	public void setBounds(int x, int y, int width, int height)
	{
		// set minimum width
		int min_width = image.getWidth(null);
		// The width never drops below the full image width, so both buttons and at least one
		// center cell fit. The height is always forced to button_size, whatever height is passed
		// in.
		if (width < min_width)
			width = min_width;

		// save new width so we can figure out button and text bounds
		int button_size = image.getHeight(null) / 3;
		// This keeps the right button flush with the right edge and the text between the buttons.
		// With 32-pixel buttons and width 200, rightBounds.x becomes 168 and the text area is 136
		// wide.
		rightBounds.x = width - rightBounds.width;
		textBounds.width = width - 2 * button_size;
		focusBounds.width = width - 1;

		// now set new value
		super.setBounds(x, y, width, button_size);
			
		redraw = true;
	}
	
	/**
	 * Defines the string used to set the action command for
	 * generated action events.
	 * 
	 * @param actionCommand string associated with generated action events
	**/
	public void setActionCommand(String actionCommand)
	{
		this.actionCommand = actionCommand;
	}

	/**
	 * Attaches an ActionListener which listens for generated ActionEvents
	 * of any kind. Every button press or trigger will result in an ActionEvent
	 * event.
	 * 
	 * @param listener an ActionListener object that will receive this field's ActionEvent
	**/
	public void setActionListener(ActionListener listener)
	{
		this.actionListener = listener;
	}

	/**
	 * Sets the bounding box for left (down) button of this field.
	 * 
	 * @param x x location coordinate of rectangle
	 * @param y y location coordinate of rectangle
	 * @param width width of rectangle
	 * @param height height of rectnagle
	 * @see #setRightBounds(int, int, int, int)
	 * @see #setFocusBounds(int, int, int, int)
	 * @see #setBounds(int, int, int, int)
	**/
	public void setLeftBounds(int x, int y, int width, int height)
	{
		leftBounds.x = x;
		leftBounds.y = y;
		leftBounds.width = width;
		leftBounds.height = height;

		redraw = true;
	}

	/**
	 * Sets the bounding box for right (up) button of this field.
	 * 
	 * @param x x location coordinate of rectangle
	 * @param y y location coordinate of rectangle
	 * @param width width of rectangle
	 * @param height height of rectnagle
	 * @see #setLeftBounds(int, int, int, int)
	 * @see #setFocusBounds(int, int, int, int)
	 * @see #setBounds(int, int, int, int)
	**/
	public void setRightBounds(int x, int y, int width, int height)
	{
		rightBounds.x = x;
		rightBounds.y = y;
		rightBounds.width = width;
		rightBounds.height = height;
	
		redraw = true;
	}

	/**
	 * Sets the bounding box of the focus highlight of this field.
	 * 
	 * @param x x location coordinate of rectangle
	 * @param y y location coordinate of rectangle
	 * @param width width of rectangle
	 * @param height height of rectnagle
	 * @see #setLeftBounds(int, int, int, int)
	 * @see #setRightBounds(int, int, int, int)
	 * @see #setBounds(int, int, int, int)
	**/
	public void setFocusBounds(int x, int y, int width, int height)
	{
		focusBounds.x = x;
		focusBounds.y = y;
		// drawRect outlines width+1 by height+1 pixels, so one is taken off to keep the highlight
		// inside the given box.
		focusBounds.width = width - 1;
		focusBounds.height = height - 1;
		
		redraw = true;
	}

	/**
	 * Overrides Animation.update() to re-generate the contents of the
	 * off-screen buffer for this Animation.
	 *
	 * 1. If the buffers contents are lost, then re-sets up the buffer.
	 * 2. If the redraw flag is set it redraw's the game controls offscreen.
	 * 3. Renders the contents of buffer onto the GraphicsConfiguration's surface.
	 *
	 * @param g graphics context in which to draw the animation
	 * @see #redraw(Graphics, ImageObserver)
	**/
	public void update(Graphics g, ImageObserver observer)
	{
		// check if buffer contents are lost
		if (gfx.isFocused() && (buffer != null) && (buffer instanceof VolatileImage)) {
			VolatileImage vi = (VolatileImage)buffer;
			if (vi.contentsLost()) {
				vi.flush();
				buffer = null;
				Debugger.println("ValueFieldAnimation.update: buffer contents lost", 1);
				redraw = true;
			}
		}
		
		// re-create the off-screen buffer for this animation
		if (redraw) {

			// A buffer discarded above is null here and gets re-created. The same happens after a
			// resize, so the buffer always matches the current bounds.
			if ((buffer == null) || (buffer.getWidth(null) != getWidth())
			                     || (buffer.getHeight(null) != getHeight())) {
				buffer = ImageManager.createImage(getWidth(), getHeight(), true);
				Debugger.println("ValueFieldAnimation.update: buffer created", 1);
			}

			// re-draw and dispose graphics context
			Graphics2D buffGfx = (Graphics2D)buffer.getGraphics();
			ImageManager.clearGraphicsSurface(buffGfx, getWidth(), getHeight());
			ImageManager.setMaxGraphicsQuality(buffGfx);
			
			redraw(buffGfx, null);
			buffGfx.dispose();
			redraw = false;
		}

		// copy new data from buffer
		g.drawImage(buffer, 0, 0, observer);
	}
	
	/**
	 * Draws the buttons, the field background, the focus highlight and the
	 * current value onto the given graphics context.
	**/
	private void redraw(Graphics g, ImageObserver observer)
	{
		int width = getWidth(), height = getHeight();

		// get controls dimensions
		int width_3 = image.getWidth(null) / 3;
		int height_3 = image.getHeight(null) / 3;

		// calculate number of whole center sections (remainder is at center)
		int middle_width = width - 2 * width_3;
		
		// draw left, center, and right sections appropiately
		if (isEnabled()) {
			// Button rows are chosen by state. The bottom row is used while pressed, and the
			// middle row when a step in that direction is possible. The top row is used at the
			// range limit and when disabled.
			if (leftPressed)
				g.drawImage(image, 0, 0, width_3, height_3, 0, 2 * height_3, width_3, 3 * height_3, observer);
			else if (value > minValue)
				g.drawImage(image, 0, 0, width_3, height_3, 0, 1 * height_3, width_3, 2 * height_3, observer);
			else
				g.drawImage(image, 0, 0, width_3, height_3, 0, 0, width_3, height_3, observer);
			if (rightPressed)
				g.drawImage(image, width - width_3, 0, width, height_3, 2 * width_3, 2 * height_3, 3 * width_3, 3 * height_3, observer);
			else if (value < maxValue)
				g.drawImage(image, width - width_3, 0, width, height_3, 2 * width_3, 1 * height_3, 3 * width_3, 2 * height_3, observer);
			else
				g.drawImage(image, width - width_3, 0, width, height_3, 2 * width_3, 0, 3 * width_3, height_3, observer);
		}else {
			g.drawImage(image, 0, 0, width_3, height_3, 0, 0, width_3, height_3, observer);
			g.drawImage(image, width - width_3, 0, width, height_3, 2 * width_3, 0, 3 * width_3, height_3, observer);
		}
		// The center is tiled with whole center cells, then a partial cell for the remainder. With
		// width 200 and 32-pixel cells, middle_width is 136. Four whole tiles cover x 32..160, and
		// the first 8 columns of the center cell fill x 160..168.
		if (middle_width > 0) {
			for (int i=0;i<middle_width / width_3;i++) {
				g.drawImage(image, width_3 + i * width_3, 0, width_3 + i * width_3 + width_3, height_3,
				                   width_3, 0, 2 * width_3, height_3, observer);
			}
			g.drawImage(image, width_3 + middle_width / width_3 * width_3, 0,
							   width_3 + middle_width / width_3 * width_3 + middle_width % width_3, height_3,
							   width_3, 0,
							   width_3 + middle_width % width_3, height_3, observer);
		}
		// The outer ring uses the full focus color, and a second ring one pixel inside uses the
		// half-alpha shadow. Together they give a two-pixel border.
		if (isEnabled() && isAdjustable() && focusGained) {
			g.setColor(focusColor);
			g.drawRect(focusBounds.x, focusBounds.y, focusBounds.width, focusBounds.height);
			g.setColor(focusShadow);
			g.drawRect(focusBounds.x + 1, focusBounds.y + 1, focusBounds.width - 2, focusBounds.height - 2);
		}

		// set graphics additional properties
		Graphics2D text_gfx = (Graphics2D)g.create(textBounds.x, textBounds.y,
		                                           textBounds.width, textBounds.height);
		// The context from g.create is translated and clipped to textBounds, so the text
		// coordinates below are relative to the area between the buttons.
		ImageManager.setMaxGraphicsQuality(text_gfx);
		text_gfx.setColor(color);
		text_gfx.setFont(font);

		// now draw then integer value text
		String text = "" + value;
		// The text is centered in textBounds. For example, with a text area height of 32, a font
		// height of 19 and an ascent of 15, the baseline is (32 - 20) / 2 + 15 = 21.
		int text_width = FontManager.getStringWidth(font, text),
		    text_height = FontManager.getMaxHeight(font),
		    text_ascent = FontManager.getAscent(font);
		
		// draw string on graphics context
		text_gfx.drawString(text, (textBounds.width - text_width) / 2,
		                          (textBounds.height - (text_height + 1)) / 2 + text_ascent);
		text_gfx.dispose();
	}
	
	/**
	 * Method is invoked for every ActionEvent this field generates. This
	 * is any time the user changes the value or traverses focus.
	 * 
	 * @param e ActionEvent generated by key or mouse action
	 * @see #handleKeyEvent(KeyEvent)
	**/
	protected void processActionEvent(ActionEvent e)
	{
		// send generated event to listener
		if ((actionListener != null) && isEnabled())
			actionListener.actionPerformed(e);

		// play sound when activated, non-activated, or receiving focused
		if ((SoundManager.DEFAULT_CLICK_SOUND != null) && (e.getActionCommand() == actionCommand))
			SoundManager.DEFAULT_CLICK_SOUND.play();
		else if ((SoundManager.DEFAULT_TAB_SOUND != null) && (e.getActionCommand() != actionCommand))
			SoundManager.DEFAULT_TAB_SOUND.play();
	}

	/**
	 * Animation.handleKeyEvent() overridden method.
	**/
	public void handleKeyEvent(KeyEvent e)
	{
		// Only KEY_PRESSED is acted on, but redraw is set for every key event.
		switch (e.getID()) {

		// key pressed event
		case KeyEvent.KEY_PRESSED: {

			switch (e.getKeyCode()) {
	
			// focus traversal and activation keys
			case KeyEvent.VK_ESCAPE:
				// Escape, Enter and Tab fire whether or not the field is enabled.
				// processActionEvent passes them to the listener only when enabled but plays a
				// sound either way. It compares commands by reference, so traversal literals get
				// the tab sound and events carrying actionCommand get the click sound.
				processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_ESCAPE"));
				break;
			case KeyEvent.VK_ENTER:
				processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
				break;
			case KeyEvent.VK_TAB: {
				if (e.isShiftDown())
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_BACKWARD"));
				else
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_FORWARD"));
				break;
			}

			// '-' key pressed
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_MINUS:
			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_SUBTRACT:
			case KeyEvent.VK_KP_LEFT: {
				// Steps happen only inside the range, so a key step keeps value within [min, max]
				// and cannot overflow.
				if (isEnabled() && (value > minValue)) {
					value--;
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
				}
				break;
			}
			
			// '+' pressed
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_ADD:
			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_KP_RIGHT:
			case KeyEvent.VK_PLUS: {
				if (isEnabled() && (value < maxValue)) {
					value++;
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
				}
				break;
			}
			}
			break;
		}
		}

		// we changed re-draw offscreen image
		redraw = true;
	}

	/**
	 * Animation.handleMouseEvent() overridden method.
	**/
	public void handleMouseEvent(MouseEvent e)
	{
		// mouse event has no effect if not enabled
		if (!isEnabled())
			return;
		int x = e.getX(), y = e.getY();
		
		switch (e.getID()) {

		// mouse pressed event
		case MouseEvent.MOUSE_PRESSED: {

			// A press arms a button only inside its bounds and only if a step that way is
			// possible. The hit test includes the left and top edges but excludes the right and
			// bottom edges.
			if (e.getButton() == MouseEvent.BUTTON1) {
				if ((value > minValue) && (x >= leftBounds.x) && (x < (leftBounds.x + leftBounds.width)) && (y >= leftBounds.y) && (y < (leftBounds.y + leftBounds.height))) {
					leftPressed = true;
					redraw = true;
				}else if ((value < maxValue) && (x >= rightBounds.x) && (x < (rightBounds.x + rightBounds.width)) && (y >= rightBounds.y) && (y < (rightBounds.y + rightBounds.height))) {
					rightPressed = true;
					redraw = true;
				}
			}
			break;
		}

		// mouse released event
		case MouseEvent.MOUSE_RELEASED: {

			if (e.getButton() == MouseEvent.BUTTON1) {
				// The value changes only when the release lands on the same button that was
				// pressed. A release elsewhere cancels the press. Both flags are cleared on every
				// left-button release.
				if (leftPressed && (value > minValue) && (x >= leftBounds.x) && (x < (leftBounds.x + leftBounds.width)) && (y >= leftBounds.y) && (y < (leftBounds.y + leftBounds.height))) {
					value--;
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
				}else if (rightPressed && (value < maxValue) && (x >= rightBounds.x) && (x < (rightBounds.x + rightBounds.width)) && (y >= rightBounds.y) && (y < (rightBounds.y + rightBounds.height))) {
					value++;
					processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
				}
				leftPressed = false;
				rightPressed = false;
				redraw = true;
			}
			break;
		}

		// mouse exited event
		case MouseEvent.MOUSE_EXITED: {
			
			// Leaving the field cancels a press, so the button is not left drawn as pressed.
			if (leftPressed || rightPressed) {
				leftPressed = false;
				rightPressed = false;
				redraw = true;
			}
			break;
		}
		}
	}

	/**
	 * Animation.handleFocusEvent() overridden method.
	**/
	public void handleFocusEvent(FocusEvent e)
	{
		switch (e.getID()) {

		// focus gained event
		case FocusEvent.FOCUS_GAINED: {
			focusGained = true;
			redraw = true;
			break;
		}

		// focus lost event
		case FocusEvent.FOCUS_LOST: {
			focusGained = false;
			// Losing focus also clears any pressed button, for the same reason as a mouse exit.
			leftPressed = false;
			rightPressed = false;
			redraw = true;
			break;
		}

		}
	}
}
