/*
 * Renders a spinner-style selection field: left and right arrow buttons around a centred caption,
 * all cut from a source image laid out as a 3x3 grid of equal pieces. Setters and input handlers
 * only change state and set the redraw flag, and update later repaints an off-screen buffer from
 * that state and copies it out. Arrow clicks and arrow, plus or minus keys step index with
 * wrap-around and notify the action listener. Tab, Shift+Tab, Enter and Escape send
 * focus-traversal or confirm commands, and focus changes toggle an outline drawn inside the field.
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

public class SelectionFieldAnimation extends Animation {
  private static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 14);

  private static final Color DEFAULT_COLOR = new Color(223, 159, 0);
  private static final Color DISABLE_COLOR = new Color(191, 191, 191);

  private Font font;
  private Color color;

  /**
   * Current position, kept in 0..selections-1 by setIndex and setSelections.
   */
  private int index;
  private int selections;
  /**
   * Text drawn in the caption area; nothing in this class derives it from index.
   */
  private String title;

  /**
   * focusShadow is focusColor at half the alpha, drawn one pixel inside the outer outline.
   */
  private Color focusColor, focusShadow;
  /**
   * Set when button 1 goes down inside an arrow; it selects the pressed row of the image and gates
   * the step on release.
   */
  private boolean leftPressed, rightPressed;
  /**
   * Component-relative rectangles: left and right are mouse hit regions, focus is the outline,
   * text is the caption clip.
   */
  private Rectangle leftBounds, rightBounds, focusBounds, textBounds;

  private boolean focusGained;
  private String actionCommand;
  private ActionListener actionListener;

  /**
   * image is the 3x3 piece sheet; buffer caches the last rendered field.
   */
  private Image image, buffer;
  /**
   * Dirty flag set by every state change and cleared by update after repainting the buffer.
   */
  private boolean redraw;

  public SelectionFieldAnimation(String source, int x, int y, int width, ActionListener actionListener)
      throws Exception {
    this(source, x, y, width, actionListener, "SelectionFieldAnimation");
  }

  /**
   * Sizes everything from the source image: field height is one third of the image height, each
   * arrow hit region is a square of that side at one end, and the text gets the width between
   * them. Example: a 60x90 image with width 200 gives height 30, left region 0..30, right region
   * 170..200 and text 30..170.
   */
  public SelectionFieldAnimation(String source, int x, int y, int width, ActionListener actionListener, String debugName)
      throws Exception {
    super(debugName);

    // Default outline is orange at alpha 127, shadow at alpha 63.
    setFocusColor(255, 191, 0, 127);

    image = ImageManager.loadManagedImage(source);

    int height = image.getHeight(null) / 3;
    leftBounds = new Rectangle(0, 0, height, height);
    rightBounds = new Rectangle(width - height, 0, height, height);
    focusBounds = new Rectangle(0, 0, width - 1, height - 1);
    textBounds = new Rectangle(height, 0, width - 2 * height, height);

    this.actionListener = actionListener;
    setSize(width, height);
    setFocusable(true);
    setLocation(x, y);

    // Ten positions to start with; index stays 0.
    setSelections(10);

    // Null installs the default color and font.
    setColor(null);
    setFont(null);
  }

  public Font getFont() {
    return font;
  }

  public Color getColor() {
    return color;
  }

  public int getIndex() {
    return index;
  }

  public int getSelections() {
    return selections;
  }

  public String getTitle() {
    return title;
  }

  public String getActionCommand() {
    return actionCommand;
  }

  public ActionListener getActionListener() {
    return actionListener;
  }

  /**
   * Prefers a cursor set on this animation; otherwise reports the gfx's current cursor, or null
   * when that is only the default cursor.
   */
  public MouseCursor getCursor() {
    if (super.getCursor() != null)
      return super.getCursor();
    else {
      MouseCursor cursor = gfx.getMouseCursor();
      if (cursor != gfx.getDefaultCursor())
        return cursor;
      else
        return null;
    }
  }

  public void setFont(Font font) {
    if (font == null)
      this.font = DEFAULT_FONT;
    else
      this.font = font;
    redraw = true;
  }

  public void setColor(Color color) {
    if (color == null)
      this.color = DEFAULT_COLOR;
    else
      this.color = color;
    redraw = true;
  }

  /**
   * Wraps any int into 0..selections-1. Java's % keeps the sign of a negative operand, hence the
   * extra addition: with 10 selections, -1 gives (10 + -1) % 10 = 9, -13 gives (10 + -3) % 10 = 7,
   * and 12 gives 2.
   */
  public void setIndex(int index) {
    if (index < 0) {
      this.index = (selections + index % selections) % selections;
    } else {
      this.index = index % selections;
    }
    redraw = true;
  }

  public void setSelections(int selections) {
    // Non-positive counts are ignored, so selections never becomes 0 for the % in setIndex. A
    // shrinking count clamps index to the new last position instead of wrapping: index 7 with 5
    // selections becomes 4.
    if (selections > 0) {
      if (index >= selections)
        index = selections - 1;

      this.selections = selections;
      redraw = true;
    }
  }

  public void setTitle(String title) {
    this.title = title;
    redraw = true;
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    redraw = true;
  }

  public void setFocusColor(int r, int g, int b, int a) {
    this.focusColor = new Color(r, g, b, a);
    // Integer division halves the alpha, e.g. 127 becomes 63.
    this.focusShadow = new Color(r, g, b, a / 2);
    redraw = true;
  }

  /**
   * Width is raised to at least the image width, and height is always a third of the image height
   * whatever is passed. Only the right arrow's x and the text and focus widths follow the new
   * width; the left arrow and all heights keep their values.
   */
  public void setBounds(int x, int y, int width, int height) {
    if (width < image.getWidth(null))
      width = image.getWidth(null);

    int h = image.getHeight(null) / 3;

    rightBounds.x = width - rightBounds.width;
    textBounds.width = width - 2 * h;
    focusBounds.width = width - 1;

    super.setBounds(x, y, width, h);
    redraw = true;
  }

  public void setActionCommand(String actionCommand) {
    this.actionCommand = actionCommand;
  }

  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * These hit regions only affect mouse handling; redraw places the arrow pieces from the image
   * size alone.
   */
  public void setLeftBounds(int x, int y, int width, int height) {
    this.leftBounds.x = x;
    this.leftBounds.y = y;
    this.leftBounds.width = width;
    this.leftBounds.height = height;
    redraw = true;
  }

  public void setRightBounds(int x, int y, int width, int height) {
    this.rightBounds.x = x;
    this.rightBounds.y = y;
    this.rightBounds.width = width;
    this.rightBounds.height = height;
    redraw = true;
  }

  /**
   * Stores one less than the given size because Graphics.drawRect covers width+1 by height+1
   * pixels, so the outline ends on the last row and column.
   */
  public void setFocusBounds(int x, int y, int width, int height) {
    this.focusBounds.x = x;
    this.focusBounds.y = y;
    this.focusBounds.width = width - 1;
    this.focusBounds.height = height - 1;
    redraw = true;
  }

  /**
   * Repaints the buffer only while redraw is set, but always copies it to graphics. A
   * VolatileImage buffer can lose its contents; when the gfx is focused and that happened, it is
   * flushed and dropped so it is recreated and fully redrawn. A buffer whose size no longer
   * matches the component is also replaced.
   */
  public void update(Graphics graphics, ImageObserver observer) {
    if ((gfx.isFocused()) && (buffer != null) && (buffer instanceof VolatileImage)) {
      VolatileImage volatileImage = (VolatileImage) buffer;
      if (volatileImage.contentsLost()) {
        volatileImage.flush();
        buffer = null;

        Debugger.println("SelectionFieldAnimation.update: buffer contents lost", 1);
        redraw = true;
      }
    }

    if (redraw) {
      if ((buffer == null) || (buffer.getWidth(null) != getWidth()) || (buffer.getHeight(null) != getHeight())) {
        buffer = ImageManager.createImage(getWidth(), getHeight(), true);
        Debugger.println("SelectionFieldAnimation.update: buffer created", 1);
      }

      Graphics2D graphics2D = (Graphics2D) buffer.getGraphics();

      // Clearing first keeps transparent parts of the sheet from blending with the previous frame.
      ImageManager.clearGraphicsSurface(graphics2D, getWidth(), getHeight());
      ImageManager.setMaxGraphicsQuality(graphics2D);

      redraw(graphics2D, null);
      graphics2D.dispose();
      redraw = false;
    }

    graphics.drawImage(buffer, 0, 0, observer);
  }

  /**
   * Source rows: row 0 holds the disabled arrows and the centre strip, row 1 the normal arrows,
   * row 2 the pressed arrows; columns are left arrow, centre, right arrow.
   */
  private void redraw(Graphics graphics, ImageObserver observer) {
    int width = getWidth();
    int height = getHeight();

    final int pieceWidth = image.getWidth(null) / 3;
    final int pieceHeight = image.getHeight(null) / 3;

    int centerWidth = width - 2 * pieceWidth;

    if (isEnabled()) {
      if (leftPressed)
        graphics.drawImage(image, 0, 0, pieceWidth, pieceHeight, 0, 2 * pieceHeight, pieceWidth, 3 * pieceHeight,
            observer);
      else
        graphics.drawImage(image, 0, 0, pieceWidth, pieceHeight, 0, 1 * pieceHeight, pieceWidth, 2 * pieceHeight,
            observer);

      if (rightPressed)
        graphics.drawImage(image, width - pieceWidth, 0, width, pieceHeight, 2 * pieceWidth, 2 * pieceHeight,
            3 * pieceWidth, 3 * pieceHeight, observer);
      else
        graphics.drawImage(image, width - pieceWidth, 0, width, pieceHeight, 2 * pieceWidth, 1 * pieceHeight,
            3 * pieceWidth, 2 * pieceHeight, observer);
    } else {
      graphics.drawImage(image, 0, 0, pieceWidth, pieceHeight, 0, 0, pieceWidth, pieceHeight, observer);

      graphics.drawImage(image, width - pieceWidth, 0, width, pieceHeight, 2 * pieceWidth, 0, 3 * pieceWidth,
          pieceHeight, observer);
    }

    // Tiles the centre piece between the arrows, then draws a cropped piece for the remainder.
    // Example: width 110 and pieceWidth 20 give centerWidth 70, full tiles at x 20, 40 and 60, and
    // a 10-pixel slice from 80 to 90.
    if (centerWidth > 0) {
      for (int i = 0; i < centerWidth / pieceWidth; i++) {
        graphics.drawImage(image, pieceWidth + i * pieceWidth, 0,
            pieceWidth + i * pieceWidth + pieceWidth, pieceHeight, pieceWidth, 0, 2 * pieceWidth, pieceHeight, observer);
      }

      graphics.drawImage(image, pieceWidth + (centerWidth / pieceWidth) * pieceWidth, 0,
          pieceWidth + ((centerWidth / pieceWidth) * pieceWidth) + ((centerWidth % pieceWidth)), pieceHeight,
          pieceWidth, 0, pieceWidth + ((centerWidth % pieceWidth)), pieceHeight, observer);
    }

    // Outline only while enabled and focused; the shadow rectangle is inset one pixel on each
    // side.
    if (isEnabled() && focusGained) {
      graphics.setColor(focusColor);
      graphics.drawRect(focusBounds.x, focusBounds.y, focusBounds.width, focusBounds.height);

      graphics.setColor(focusShadow);
      graphics.drawRect(focusBounds.x + 1, focusBounds.y + 1, focusBounds.width - 2, focusBounds.height - 2);
    }

    // A child Graphics translated and clipped to textBounds, so caption coordinates are relative
    // to that area and overflow is cut off.
    Graphics2D g2d = (Graphics2D) graphics.create(textBounds.x, textBounds.y, textBounds.width, textBounds.height);

    ImageManager.setMaxGraphicsQuality(g2d);

    if (isEnabled())
      g2d.setColor(color);
    else
      g2d.setColor(DISABLE_COLOR);

    g2d.setFont(font);

    String selection = title;
    // Centres title horizontally; vertically, with height 30, max height 17 and ascent 13, the
    // baseline is (30 - 18) / 2 + 13 = 19.
    int x = (textBounds.width - FontManager.getStringWidth(font, selection)) / 2;
    int y = (textBounds.height - (FontManager.getMaxHeight(font) + 1)) / 2 + FontManager.getAscent(font);
    if (selection != null)
      g2d.drawString(selection, x, y);
    g2d.dispose();
  }

  /**
   * The listener is called only while enabled, but a sound plays either way: the click sound when
   * the event carries this field's action command, the tab sound for any other command such as the
   * focus ones.
   */
  protected void processActionEvent(ActionEvent e) {
    if (actionListener != null && isEnabled())
      actionListener.actionPerformed(e);

    if ((SoundManager.DEFAULT_CLICK_SOUND != null) && (e.getActionCommand() == actionCommand))
      SoundManager.DEFAULT_CLICK_SOUND.play();
    else if ((SoundManager.DEFAULT_TAB_SOUND != null) && (e.getActionCommand() != actionCommand))
      SoundManager.DEFAULT_TAB_SOUND.play();
  }

  /**
   * Only KEY_PRESSED acts. Decrement and increment keys step index with wrap-around when enabled
   * and send actionCommand; Tab, Shift+Tab and Escape send fixed focus commands, and Enter sends
   * actionCommand. redraw is set after every key event.
   */
  public void handleKeyEvent(KeyEvent keyEvent) {
    switch (keyEvent.getID()) {
      case KeyEvent.KEY_PRESSED:
        switch (keyEvent.getKeyCode()) {
          case KeyEvent.VK_LEFT:
          case KeyEvent.VK_SUBTRACT:
          case KeyEvent.VK_MINUS:
          case KeyEvent.VK_KP_LEFT:
          case KeyEvent.VK_NUMPAD4:
            if (isEnabled()) {
              setIndex(index - 1);
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            }
            break;

          case KeyEvent.VK_RIGHT:
          case KeyEvent.VK_ADD:
          case KeyEvent.VK_NUMPAD6:
          case KeyEvent.VK_PLUS:
          case KeyEvent.VK_KP_RIGHT:
            if (isEnabled()) {
              setIndex(index + 1);
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            }
            break;

          case KeyEvent.VK_TAB:
            if (keyEvent.isShiftDown())
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_BACKWARD"));
            else
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_FORWARD"));
            break;
          case KeyEvent.VK_ENTER:
            processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            break;
          case KeyEvent.VK_ESCAPE:
            processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FOCUS_TRAVERSE_ESCAPE"));
            break;
        }
        break;
    }

    redraw = true;
  }

  /**
   * A step needs both press and release of button 1 inside the same arrow; releasing elsewhere
   * only clears the pressed look, and leaving the component cancels a press. Disabled fields
   * ignore all mouse input.
   */
  public void handleMouseEvent(MouseEvent mouseEvent) {
    if (isEnabled()) {
      int x = mouseEvent.getX();
      int y = mouseEvent.getY();

      switch (mouseEvent.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
            if ((x >= leftBounds.x) && (x < leftBounds.x + leftBounds.width) && (y >= leftBounds.y)
                && (y < leftBounds.y + leftBounds.height)) {
              leftPressed = true;
              redraw = true;
            } else if ((x >= rightBounds.x) && (x < rightBounds.x + rightBounds.width) && (y >= rightBounds.y)
                && (y < rightBounds.y + rightBounds.height)) {
              rightPressed = true;
              redraw = true;
            }
          }
          break;

        case MouseEvent.MOUSE_RELEASED:
          if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
            if ((leftPressed) && (x >= leftBounds.x) && (x < leftBounds.x + leftBounds.width) && (y >= leftBounds.y)
                && (y < leftBounds.y + leftBounds.height)) {
              setIndex(index - 1);
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            } else if ((rightPressed) && (x >= rightBounds.x) && (x < rightBounds.x + rightBounds.width)
                && (y >= rightBounds.y) && (y < rightBounds.y + rightBounds.height)) {
              setIndex(index + 1);
              processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
            }

            // Reset after every button-1 release, whether or not a step happened.
            leftPressed = false;
            rightPressed = false;
            redraw = true;
          }
          break;

        case MouseEvent.MOUSE_EXITED:
          if ((leftPressed) || (rightPressed)) {
            leftPressed = false;
            rightPressed = false;
            redraw = true;
          }
          break;
      }
    }
  }

  public void handleFocusEvent(FocusEvent focusEvent) {
    switch (focusEvent.getID()) {
      case FocusEvent.FOCUS_GAINED:
        focusGained = true;
        redraw = true;
        break;
      // Losing focus also drops a half-finished arrow press, so a later release cannot step.
      case FocusEvent.FOCUS_LOST:
        focusGained = false;
        leftPressed = false;
        rightPressed = false;
        redraw = true;
        break;
    }
  }
}
