/*
 * Draws a button from an image whose height holds three state rows: disabled at the top, normal in
 * the middle and pressed at the bottom. It turns mouse, key and focus input into ActionEvents.
 * Without text, update copies one row straight to the target. With text, redraw builds the row
 * from a left cap, a tiled middle and a right cap into a cached buffer, then adds the focus ring,
 * an optional icon and the text. Setters and event handlers that change the look set redraw, and
 * the next update rebuilds the buffer.
 */
package libs.epixx.gfx.animations;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.ImageManager;
import libs.epixx.gfx.MouseCursor;
import libs.epixx.util.Debugger;

/**
 * Button drawn from an image holding three state rows (disabled, normal, pressed).
 * With text, each row is cut into three columns; the middle column is tiled to fill the button width.
 */
public class ButtonAnimation extends Animation
{
//------------------------------------------------------------------------------------------------- static values

     private static final Font DEFAULT_FONT = new Font("SansSerif",Font.BOLD,14);
     private static final Color DEFAULT_COLOR = new Color(223,159,0);
     private static final Color DISABLE_COLOR = new Color(191,191,191);

     /**
      * Opaque black, used for the single offset shadow under the text.
      */
     private static final Color HARD_SHADOW = new Color(0,0,0);
     /**
      * Black at alpha 127, used for the four surrounding soft shadow copies.
      */
     private static final Color SOFT_SHADOW = new Color(0,0,0,127);

//----------------------------------------------------------------------------------------------- local attributes

    private Font font;
    private Color color;
    private String text;
    /**
     * focusShadow always carries focusColor's RGB at half its alpha, because setFocusColor sets
     * both together.
     */
    private Color focusColor, focusShadow;
    /**
     * All three are in the button's own coordinates. focusBounds keeps width and height minus one,
     * since drawRect covers width+1 pixels. textBounds is the clip and origin for the icon and
     * text.
     */
    private Rectangle clickBounds, focusBounds, textBounds;
    private Image image, buffer, icon;
    /**
     * redraw marks the text-mode buffer as stale. leftPressed tracks a left-button press that
     * began inside clickBounds, while pressed forces the pressed row from outside code.
     */
    private boolean drawShadow, redraw, muted, leftPressed, focusGained, pressed;
    private String actionCommand;
    private java.awt.event.ActionListener actionListener;

//----------------------------------------------------------------------------------------------------- constructor

    public ButtonAnimation(String IMG_PATH, int X, int Y, int WIDTH, java.awt.event.ActionListener listener)
	    throws Exception
    {
	this(IMG_PATH,X,Y,WIDTH,listener,"ButtonAnimation");
    }

    public ButtonAnimation(String IMG_PATH, int X, int Y, int WIDTH, java.awt.event.ActionListener listener, String name)
	    throws Exception
    {
        super(name);

	this.setFocusColor(105, 155, 205,255); // default value = dark tint blue
	this.image = ImageManager.loadManagedImage(IMG_PATH);
	// The button height is one state row, for example a 90-pixel-high image gives 30-pixel
	// buttons.
	int HEIGHT = this.image.getHeight(null) / 3;
	this.textBounds = new Rectangle(0,0,WIDTH,HEIGHT);
	this.clickBounds = new Rectangle(0,0,WIDTH,HEIGHT);
	// Minus one so that drawRect's outline stays inside the button.
	this.focusBounds = new Rectangle(0,0,WIDTH-1,HEIGHT-1);
	this.actionListener = listener;
	this.setSize(WIDTH,HEIGHT);
	this.setFocusable(true);
	this.setLocation(X, Y);
	// Passing null selects the default colour and font and turns the text shadow on.
	this.setColor(null);
	this.setFont(null);
    }

//------------------------------------------------------------------------------------------------------- get/set

    public Font getFont() {
	return this.font;
    }

    public Color getColor() {
	return this.color;
    }

    public String getText() {
	return this.text;
    }

    public boolean isPressed() {
	return this.pressed;
    }

    public String getActionCommand() {
	return this.actionCommand;
    }

    public java.awt.event.ActionListener getActionListener() {
	return this.actionListener;
    }

    public Image getIcon() {
        return this.icon;
    }

    /**
     * Uses the button's own cursor if one is set; otherwise it returns the current gfx cursor, or
     * null when that is the default cursor.
     */
    public MouseCursor getCursor() {
	if (super.getCursor() != null) return super.getCursor();
	MouseCursor c = gfx.getMouseCursor();
	if (c != gfx.getDefaultCursor()) return c;
	return null;
    }

    public void setFont(Font font)
    {
	if (font == null) {
	    this.font = DEFAULT_FONT;
	} else {
	    this.font = font;
	}
        redraw = true;
    }

    public void setColor(Color color)
    {
	this.setColor(color, true);
    }

    /**
     * The shadow flag is stored even when color is null and the default colour is used.
     */
    public void setColor(Color color, boolean drawShadow)
    {
	this.drawShadow = drawShadow;
	if (color == null) {
	    this.color = DEFAULT_COLOR;
	} else {
	    this.color = color;
	}
        redraw = true;
    }

    public void setText(String text)
    {
	this.text = text;
        redraw = true;
    }

    public void setEnabled(boolean b)
    {
	super.setEnabled(b);
        redraw = true;
    }

    public void setFocusColor(int red, int green, int blue, int alpha) {
	this.focusColor = new Color(red,green,blue,alpha);
	// Halving the alpha gives, for example, 255 -> 127 for the inner ring.
	this.focusShadow = new Color(red,green,blue,alpha/2);
        redraw = true;
    }

    public void setBounds(int X, int Y, int WIDTH, int HEIGHT)
    {
	// The width is never less than the whole image width; for example, asking for 50 with a
	// 120-pixel image gives 120.
	if (WIDTH < this.image.getWidth(null)) WIDTH = this.image.getWidth(null);
        // The requested height is ignored and always forced to one state row.
        HEIGHT = this.image.getHeight(null) / 3;
	// Keeps equal insets on both sides; with the constructor's x of 0, the text area is as wide as
	// the button.
	this.textBounds.width = WIDTH - 2 * this.textBounds.x;
	this.textBounds.height = HEIGHT - 2 * this.textBounds.y;
	super.setBounds(X, Y, WIDTH, HEIGHT);
        redraw = true;
    }

    public void setPressed(boolean pressed) {
	this.pressed = pressed;
        redraw = true;
    }

    public void setActionCommand(String actionCommand) {
	this.actionCommand = actionCommand;
    }

    public void setActionListener(java.awt.event.ActionListener actionListener) {
	this.actionListener = actionListener;
    }

    /**
     * Stored as given, without minus one, because it is only used for hit testing and never drawn;
     * for the same reason no redraw is needed.
     */
    public void setClickBounds(int x, int y, int width, int height) {
	this.clickBounds.x = x;
	this.clickBounds.y = y;
	this.clickBounds.width = width;
	this.clickBounds.height = height;
    }

    public void setFocusBounds(int x, int y, int width, int height) {
	this.focusBounds.x = x;
	this.focusBounds.y = y;
	// Minus one to match drawRect's extra pixel, as in the constructor.
	this.focusBounds.width = width - 1;
	this.focusBounds.height = height - 1;
        redraw = true;
    }

    public void setIcon(Image icon) {
	this.icon = icon;
        redraw = true;
    }

    public void setMuted(boolean muted) {
	this.muted = muted;
    }

//------------------------------------------------------------------------------------------------ override super

    public void update(Graphics graphics, ImageObserver observer)
    {
        // Text mode needs the buffer; plain mode copies the state row's first width by height
        // pixels directly on each call. The source row starts at 0 (disabled), height (normal) or
        // 2*height (pressed).
        if (this.text == null)
        {
            int width = this.getWidth();
            int height = this.getHeight();
            if (this.isEnabled())
            {
                if (this.leftPressed || this.pressed)
                {
                    graphics.drawImage(this.image,0,0,width,height,0,2*height,width,3*height,observer);
                }
                else
                {
                    graphics.drawImage(this.image,0,0,width,height,0,height,width,2*height,observer);
                }
            }
            else
            {
                graphics.drawImage(this.image,0,0,width,height,0,0,width,height,observer);
            }
        }
        else
        {
            // A VolatileImage can lose its contents. When that happens it is flushed and dropped,
            // which forces a full rebuild below.
            if (gfx.isFocused() && this.buffer != null && this.buffer instanceof VolatileImage) {
                VolatileImage vi = (VolatileImage)this.buffer;
                if (vi.contentsLost()) {
                    vi.flush();
                    this.buffer = null;
                    Debugger.println("ButtonAnimation.update: buffer contents lost",1);
                    this.redraw = true;
                }
            }

            if (this.redraw) {
                // A new buffer is made when none exists or when its size no longer matches, for
                // example after setBounds.
                if ((this.buffer == null) || (this.buffer.getWidth(null) != this.getWidth()) || (this.buffer.getHeight(null) != this.getHeight())) {
                        this.buffer = ImageManager.createImage(this.getWidth(),this.getHeight(),true);
                    Debugger.println("ButtonAnimation.update: buffer created",1);
                }
                Graphics2D g = (Graphics2D)this.buffer.getGraphics();
		// The buffer is reused, so it is cleared first to keep old pixels from showing through
		// transparent areas.
		ImageManager.clearGraphicsSurface(g,this.getWidth(),this.getHeight());
		ImageManager.setMaxGraphicsQuality(g);
		this.redraw(g,null);
                g.dispose();
                this.redraw = false;
            }
            graphics.drawImage(this.buffer,0,0,observer);
        }
    }

    private void redraw(Graphics graphics, ImageObserver observer) {
        int width = this.getWidth();
        int height = this.getHeight();
        // iw is one column of the three-column grid and ih is one state row.
        int iw = this.image.getWidth(null) / 3;
        int ih = this.image.getHeight(null) / 3;
        // wdiff is the width left between the two caps. For example, iw 20 and width 115 give
        // wdiff 75: the loop draws three full middles at 20, 40 and 60, the remainder draws 15
        // pixels at 80–95, and the right cap fills 95–115.
        int wdiff = width - 2 * iw;
        int hdiff = height - 2 * ih;
        if (this.isEnabled()) {
            if (this.leftPressed || this.pressed) {
                // The left and right caps come from the pressed row, rows 2*ih to 3*ih.
                graphics.drawImage(this.image, 0, 0, iw, ih, 0, 2*ih, iw, 3*ih, observer);
                graphics.drawImage(this.image, width-iw, 0, width, ih, 2*iw, 2*ih, 3*iw, 3*ih, observer);
                if (wdiff > 0) {
                    for (int k=0; k < wdiff/iw; k++) {
                        graphics.drawImage(this.image, iw+k*iw, 0, iw+k*iw+iw, ih, iw, 2*ih, 2*iw, 3*ih, observer);
                    }
                    // Copies only the first wdiff%iw columns of the middle tile, so the fill ends
                    // exactly at the right cap.
                    graphics.drawImage(this.image, iw+(wdiff/iw)*iw, 0, iw+(wdiff/iw)*iw+(wdiff%iw), ih, iw, 2*ih, iw+(wdiff%iw), 3*ih, observer);
                }
            } else {
                graphics.drawImage(this.image, 0, 0, iw, ih, 0, ih, iw, 2*ih, observer);
                graphics.drawImage(this.image, width-iw, 0, width, ih, 2*iw, ih, 3*iw, 2*ih, observer);
                if (wdiff > 0) {
                    for (int k=0; k < wdiff/iw; k++) {
                        graphics.drawImage(this.image, iw+k*iw, 0, iw+k*iw+iw, ih, iw, ih, 2*iw, 2*ih, observer);
                    }
                    graphics.drawImage(this.image, iw+(wdiff/iw)*iw, 0, iw+(wdiff/iw)*iw+(wdiff%iw), ih, iw, ih, iw+(wdiff%iw), 2*ih, observer);
                }
            }
            // The focus ring is drawn only while the button is enabled.
            if (this.focusGained) {
                graphics.setColor(this.focusColor);
                graphics.drawRect(this.focusBounds.x,this.focusBounds.y,this.focusBounds.width,this.focusBounds.height);
                graphics.setColor(this.focusShadow);
                // The inner rectangle sits one pixel inside the outer one, giving a two-pixel ring
                // that fades inward.
                graphics.drawRect(this.focusBounds.x+1,this.focusBounds.y+1,this.focusBounds.width-2,this.focusBounds.height-2);
            }
        } else {
            graphics.drawImage(this.image, 0, 0, iw, ih, 0, 0, iw, ih, observer);
            graphics.drawImage(this.image, width-iw, 0, width, ih, 2*iw, 0, 3*iw, ih, observer);
            if (wdiff > 0) {
                for (int k=0; k < wdiff/iw; k++) {
                    graphics.drawImage(this.image, iw+k*iw, 0, iw+k*iw+iw, ih, iw, 0, 2*iw, ih, observer);
                }
                graphics.drawImage(this.image, iw+(wdiff/iw)*iw, 0, iw+(wdiff/iw)*iw+(wdiff%iw), ih, iw, 0, iw+(wdiff%iw), ih, observer);
            }
        }
	// The translated and clipped copy makes the text and icon coordinates relative to textBounds
	// and keeps them inside it.
	Graphics2D textGraphics = (Graphics2D)graphics.create(this.textBounds.x,this.textBounds.y,this.textBounds.width,this.textBounds.height);
	ImageManager.setMaxGraphicsQuality(textGraphics);
        int strWidth = FontManager.getStringWidth(this.font,this.text);
	int maxHeight = FontManager.getMaxHeight(this.font);
	int ascent = FontManager.getAscent(this.font);
	// Centers the string horizontally. The baseline is the top of the vertically centered line box
	// plus the ascent; for example, height 30, maxHeight 18 and ascent 14 give y = 6 + 14 = 20.
	int x = (this.textBounds.width - strWidth) / 2;
	int y = (this.textBounds.height - maxHeight) / 2 + ascent;
	Image img = this.icon;
	if (img != null) {
	    // The same margin is used above and left of the icon, based on the full button height. The
	    // text then moves right by the icon width plus two margins; for example, height 30 and a
	    // 16-pixel icon give space 7 and x + 30.
	    int space = (height - img.getHeight(null)) / 2;
	    textGraphics.drawImage(img,space,space,observer);
	    x = x + 2 * space + img.getWidth(null);
	}
	textGraphics.setFont(this.font);
	// The hard shadow goes one pixel down and right, then the soft copies surround the text to
	// form a halo before the main colour is drawn on top.
	if (this.drawShadow) {
	    textGraphics.setColor(HARD_SHADOW);
	    textGraphics.drawString(this.text,x+1,y+1);
	    textGraphics.setColor(SOFT_SHADOW);
	    textGraphics.drawString(this.text,x-1,y-1);
	    textGraphics.drawString(this.text,x+1,y-1);
	    textGraphics.drawString(this.text,x-1,y+1);
	    textGraphics.drawString(this.text,x+1,y+2);
	}
	if (this.isEnabled()) {
	    textGraphics.setColor(this.color);
	} else {
	    textGraphics.setColor(DISABLE_COLOR);
	}
	textGraphics.drawString(this.text,x,y);
	textGraphics.dispose();
    }

//------------------------------------------------------------------------------------------- Action[Key|Mouse]Event

    protected void processActionEvent(java.awt.event.ActionEvent e)
    {
	// The listener is called only while enabled, but the sound below plays whether or not the
	// button is enabled.
	if (this.actionListener != null && this.isEnabled())
	{
	    this.actionListener.actionPerformed(e);
	}
	if (!this.muted) {
	    // The == compares references. An event built from actionCommand gets the click sound,
	    // while the traversal commands usually get the tab sound.
	    if (libs.epixx.sfx.SoundManager.DEFAULT_CLICK_SOUND != null &&
		 e.getActionCommand() == this.actionCommand) {
		libs.epixx.sfx.SoundManager.DEFAULT_CLICK_SOUND.play();
	    } else if (libs.epixx.sfx.SoundManager.DEFAULT_TAB_SOUND != null &&
		 e.getActionCommand() != this.actionCommand) {
		libs.epixx.sfx.SoundManager.DEFAULT_TAB_SOUND.play();
	    }
	}
    }

    public void handleKeyEvent(KeyEvent e) {
	// Only KEY_PRESSED is handled; releases and typed events are ignored.
	switch (e.getID()) {
	case KeyEvent.KEY_PRESSED :
	    switch (e.getKeyCode()) {
	    case KeyEvent.VK_TAB :
		if (e.isShiftDown()) {
		    this.processActionEvent(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"FOCUS_TRAVERSE_BACKWARD"));
		} else {
		    this.processActionEvent(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"FOCUS_TRAVERSE_FORWARD"));
		}
		// Redraws after focus traversal so the focus ring can update.
		this.redraw = true;
		break;
	    case KeyEvent.VK_ENTER :
	    case KeyEvent.VK_SPACE :
		this.processActionEvent(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,this.actionCommand));
		this.redraw = true;
		break;
	    case KeyEvent.VK_ESCAPE :
		this.processActionEvent(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"FOCUS_TRAVERSE_ESCAPE"));
		break;
	    }
	    break;
	}
    }

    /**
     * A press or release counts only when x and y fall within clickBounds, with the right and
     * bottom edges excluded.
     */
    public void handleMouseEvent(MouseEvent e) {
	if (this.isEnabled()) {
	    switch (e.getID()) {
	    case MouseEvent.MOUSE_PRESSED :
		if (e.getButton() == MouseEvent.BUTTON1 && e.getX() >= this.clickBounds.x && e.getX() < this.clickBounds.x + this.clickBounds.width  && e.getY() >= this.clickBounds.y && e.getY() < this.clickBounds.y + this.clickBounds.height) {
		    this.leftPressed = true;
		    this.redraw = true;
		}
		break;
	    case MouseEvent.MOUSE_RELEASED :
		// Button1 und geklickt -> nachsehen ob im feld
		if (e.getButton() == MouseEvent.BUTTON1 && this.leftPressed) {
		    if (e.getX() >= this.clickBounds.x && e.getX() < this.clickBounds.x + this.clickBounds.width && e.getY() >= this.clickBounds.y && e.getY() < this.clickBounds.y + this.clickBounds.height) {
			this.processActionEvent(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,this.actionCommand));
		    }
		    // leftPressed is cleared on any left release after a press, so the action fires only
		    // when both the press and the release land inside clickBounds.
		    this.leftPressed = false;
		    this.redraw = true;
		}
		break;
	    case MouseEvent.MOUSE_EXITED :
		// Leaving the button cancels the press, so a later release no longer triggers the action.
		if (this.leftPressed) {
		    this.leftPressed = false;
		    this.redraw = true;
		}
		break;
	    }
	}
    }

    public void handleFocusEvent(FocusEvent e) {
	switch (e.getID()) {
	case FocusEvent.FOCUS_GAINED :
	    this.focusGained = true;
	    this.redraw = true;
	    break;
	case FocusEvent.FOCUS_LOST :
	    this.focusGained = false;
	    // Losing focus also cancels a press that is in progress, so the button does not stay drawn
	    // as pressed.
	    this.leftPressed = false;
	    this.redraw = true;
	    break;
	}
    }

}
