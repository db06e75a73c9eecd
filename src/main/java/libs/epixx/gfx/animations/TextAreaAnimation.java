/*
 * Displays read-only, word-wrapped text inside a scrollable viewport. setText splits the text on
 * newlines, greedily wraps each paragraph to the field width and records content width and height
 * for the viewport. update repaints a cached off-screen buffer only while the redraw flag is set,
 * drawing just the lines visible at the current viewport offset with the chosen alignment.
 * Scrolling keys and the mouse go through the viewport superclass, and Tab, Enter and Escape reach
 * the action listener as focus or confirm commands.
 */
package libs.epixx.gfx.animations;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;
import java.util.Vector;

import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.ImageManager;
import libs.epixx.sfx.SoundManager;
import libs.epixx.util.Debugger;

public class TextAreaAnimation extends ViewportAnimation {
  private static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 16);
  private static final Color DEFAULT_COLOR = Color.white;

  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_RIGHT = 1;
  public static final int ALIGN_CENTER = 2;

  private Font font;
  private Color color;

  /**
   * Wrapped display lines; null when no text is set.
   */
  private String[] lines;
  private int align;
  /**
   * contentWidth is the widest measured line and contentHeight the line count times the font's max
   * height, exposed through getContentWidth and getContentHeight.
   */
  private int contentWidth;
  private int contentHeight;

  /**
   * Optional scroll bar image; without one the viewport is set to NO_BARS.
   */
  private Image scrollBar;
  private int scrollBarThickness;

  private Image buffer;
  private boolean redraw;

  private String actionCommand;
  private ActionListener actionListener;

  public TextAreaAnimation(String source, int x, int y, int width, int height, ActionListener actionListener)
      throws Exception {
    this(source, x, y, width, height, actionListener, "TextAreaAnimation");
  }

  /**
   * Default font and color are installed last; setText measures with the current font, so text set
   * after construction wraps with it.
   */
  public TextAreaAnimation(String source, int x, int y, int width, int height, ActionListener actionListener,
      String debugName) throws Exception {
    super(debugName);

    this.actionListener = actionListener;

    if (source != null)
      scrollBar = ImageManager.loadManagedImage(source);

    if (scrollBar == null)
      setScrollBar(NO_BARS);

    setBounds(x, y, width, height);
    setScrollBarThickness(20);
    setIncrement(20);

    setColor(null);
    setFont(null);
  }

  public Font getFont() {
    return font;
  }

  public Color getColor() {
    return color;
  }

  /**
   * Joins the stored lines with newlines, so it returns the wrapped form: wrap points become line
   * breaks and the spaces there are gone. An empty array gives the empty string and null lines
   * give null.
   */
  public String getText() {
    if (lines != null) {
      String text = new String();

      for (int i = 0; i < lines.length - 1; i++) {
        text += lines[i] + "\n";
      }

      return lines.length > 0 ? text + lines[lines.length - 1] : text;
    } else
      return null;
  }

  public int getAlign() {
    return align;
  }

  public String getActionCommand() {
    return actionCommand;
  }

  public ActionListener getActionListener() {
    return actionListener;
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

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    redraw = true;
  }

  /**
   * Wrapping uses the width and font at call time; contentWidth restarts at 0 and getWrappedLines
   * only raises it. String.split drops trailing empty strings, so trailing newlines add no lines,
   * while a blank line in between becomes one empty line.
   */
  public void setText(String text) {
    if (text != null) {
      contentWidth = 0;

      if (text.indexOf("\n") != -1) {
        Vector newLines = new Vector();
        String textLines[] = text.split("\n");

        for (int i = 0; i < textLines.length; i++) {
          Vector wrappedLines = getWrappedLines(textLines[i]);

          for (int j = 0; j < wrappedLines.size(); j++) {
            newLines.add(wrappedLines.elementAt(j));
          }
        }

        lines = new String[newLines.size()];

        for (int i = 0; i < lines.length; i++) {
          lines[i] = (String) newLines.elementAt(i);
        }

        // Height counts wrapped lines: 5 lines at max height 19 give 95.
        contentHeight = FontManager.getMaxHeight(font) * lines.length;
      } else {
        Vector wrappedLines = getWrappedLines(text);
        lines = new String[wrappedLines.size()];

        for (int i = 0; i < lines.length; i++) {
          lines[i] = (String) wrappedLines.elementAt(i);
        }

        contentHeight = FontManager.getMaxHeight(font) * lines.length;
      }
    } else {
      lines = null;
      contentWidth = 0;
      contentHeight = 0;
    }

    redraw = true;
  }

  public void setAlign(int align) {
    this.align = align;
    redraw = true;
  }

  public void setActionCommand(String actionCommand) {
    this.actionCommand = actionCommand;
  }

  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * Rebuilds a lost or mis-sized buffer, repaints it only while redraw is set, and always copies
   * it to graphics.
   */
  public void update(Graphics graphics, ImageObserver observer) {
    if ((gfx.isFocused()) && (buffer != null) && (buffer instanceof VolatileImage)) {
      VolatileImage volatileImage = (VolatileImage) buffer;
      if (volatileImage.contentsLost()) {
        volatileImage.flush();
        buffer = null;

        Debugger.println("TextAreaAnimation.update: buffer contents lost", 1);
        redraw = true;
      }
    }

    if (redraw) {
      if ((buffer == null) || (buffer.getWidth(null) != getWidth()) || (buffer.getHeight(null) != getHeight())) {
        buffer = ImageManager.createImage(getWidth(), getHeight(), true);
        Debugger.println("TextAreaAnimation.update: buffer created", 1);
      }

      Graphics2D graphics2D = (Graphics2D) buffer.getGraphics();

      ImageManager.clearGraphicsSurface(graphics2D, getWidth(), getHeight());
      ImageManager.setMaxGraphicsQuality(graphics2D);

      redraw(graphics2D, null);
      graphics2D.dispose();
      redraw = false;
    }

    graphics.drawImage(buffer, 0, 0, observer);
  }

  /**
   * Only lines touching the viewport are drawn. With line height 20, viewport Y 50 and height 100:
   * from is 2, to is 7, startOff 10 and lineNum 6, and visible line i gets baseline -10 + 20i +
   * ascent.
   */
  private void redraw(Graphics graphics, ImageObserver observer) {
    String[] lines = this.lines;
    if (lines != null && lines.length > 0) {

      int xOff = getViewportX();
      int yOff = getViewportY();

      int lineHeight = FontManager.getMaxHeight(font);
      int lineOffset = FontManager.getAscent(font);

      int from = yOff / lineHeight;
      int to = (yOff + getHeight()) / lineHeight;

      // vertical offset of the viewport inside the first visible line
      int startOff = yOff - from * lineHeight;
      int lineNum = to - from + 1;

      // Clipped to the viewable width and height; subtracting xOff from each x scrolls
      // horizontally.
      Graphics2D g2d = (Graphics2D) graphics.create(0, 0, getViewableWidth(), getViewableHeight());

      ImageManager.clearGraphicsSurface(g2d, getWidth(), getHeight());
      ImageManager.setMaxGraphicsQuality(g2d);

      g2d.setColor(color);
      g2d.setFont(font);

      // Right alignment puts each line's end at the viewable width and centre splits the slack in
      // half; an align value other than the three constants draws no text.
      switch (align) {
        case ALIGN_LEFT:
          for (int i = 0; i < lineNum && i + from < lines.length; i++)
            g2d.drawString(lines[i + from], -xOff, -startOff + i * lineHeight + lineOffset);
          break;

        case ALIGN_RIGHT:
          for (int i = 0; i < lineNum && i + from < lines.length; i++) {
            int width = FontManager.getStringWidth(font, lines[i + from]);
            g2d.drawString(lines[i + from], getViewableWidth() - width - xOff, -startOff + i * lineHeight + lineOffset);
          }
          break;

        case ALIGN_CENTER:
          for (int i = 0; i < lineNum && i + from < lines.length; i++) {
            int width = FontManager.getStringWidth(font, lines[i + from]);
            g2d.drawString(lines[i + from], (getViewableWidth() - width) / 2 - xOff, -startOff + i * lineHeight
                + lineOffset);
          }
          break;
      }

      g2d.dispose();
      // The superclass paints onto the same buffer graphics after the text; with no lines this
      // call is skipped too.
      super.update(graphics, observer);
    }
  }

  public int getContentWidth() {
    return contentWidth;
  }

  public int getContentHeight() {
    return contentHeight;
  }

  public Image getScrollBarImage() {
    return scrollBar;
  }

  /**
   * The listener is called only while enabled; the click sound plays for this area's action
   * command and the tab sound for any other command.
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
   * Viewport keys go to the superclass first for scrolling, then Tab, Enter and Escape presses
   * become action events. Every key event marks the buffer dirty.
   */
  public void handleKeyEvent(KeyEvent keyEvent) {
    if (isViewportKey(keyEvent.getKeyCode()))
      super.handleKeyEvent(keyEvent);

    switch (keyEvent.getID()) {
      case KeyEvent.KEY_PRESSED:
        switch (keyEvent.getKeyCode()) {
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
   * Offsets are captured before handling so a scroll by the wheel or by the superclass triggers a
   * repaint. Each wheel notch moves by getIncrement, horizontally with Ctrl held and vertically
   * otherwise; releases always repaint.
   */
  public void handleMouseEvent(MouseEvent mouseEvent) {
    int xOff = getViewportX();
    int yOff = getViewportY();

    if (mouseEvent.getID() == MouseEvent.MOUSE_WHEEL) {
      int rotation = ((MouseWheelEvent) mouseEvent).getWheelRotation();
      if (mouseEvent.isControlDown())
        setViewportX(getViewportX() + rotation * getIncrement());
      else
        setViewportY(getViewportY() + rotation * getIncrement());
    }

    super.handleMouseEvent(mouseEvent);

    if ((xOff != getViewportX()) || (yOff != getViewportY()) || (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED))
      redraw = true;
  }

  /**
   * Greedy wrap on single spaces. The limit is the component width, less a sixth of the scroll bar
   * image width when that image exists and thickness is positive. A word that would overflow
   * starts a new line unless the line is still empty, so one word wider than the limit stays
   * unbroken on its own line. contentWidth rises to the widest measured candidate.
   */
  private Vector getWrappedLines(String string) {
    int width = getWidth();
    if (scrollBar != null && getScrollBarThickness() > 0)
      width -= scrollBar.getWidth(null) / 6;

    Vector wrappedLines = new Vector();
    String[] words = string.split(" ");

    String line = new String();
    for (int i = 0; i < words.length; i++) {
      int stringWidth = FontManager.getStringWidth(font, line + words[i]);
      if (stringWidth > width && line.length() > 0) {
        stringWidth = FontManager.getStringWidth(font, line.trim());
        if (stringWidth > contentWidth)
          contentWidth = stringWidth;

        wrappedLines.add(line.trim());
        line = new String(words[i] + " ");
      } else {
        if (stringWidth > contentWidth)
          contentWidth = stringWidth;

        line += words[i] + " ";
      }
    }

    // The last partial line is always added, so an empty string yields one empty line.
    wrappedLines.add(line.trim());
    return wrappedLines;
  }
}
