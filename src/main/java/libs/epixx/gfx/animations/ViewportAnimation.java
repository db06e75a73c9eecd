/*
 * Implements a scrollable viewport for subclasses that supply a content size and a scroll bar
 * sprite sheet. The class keeps a clamped viewport offset and draws horizontal and vertical scroll
 * bars from that sheet. Keyboard and mouse handlers move the offset only through setViewportX and
 * setViewportY; these clamp against the viewable size and raise the redraw flag. update repaints
 * the bars into an offscreen buffer only while that flag is set, and it copies the buffer to the
 * target graphics on every call. Mouse presses set the pressed-state booleans. redraw reads them
 * to pick sprite cells, drag events read them to repeat steps, and a release clears them.
 */
package libs.epixx.gfx.animations;

import java.awt.Color;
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
import libs.epixx.sfx.SoundManager;
import libs.epixx.util.Debugger;

/**
 * The sheet from getScrollBarImage is read as a grid of 6 columns by 3 rows of equal cells, each
 * getWidth/6 wide and getHeight/3 tall. For the horizontal bar, columns 0, 1 and 2 are the left
 * button, the track and the right button, and rows 0, 1 and 2 are the disabled, normal and pressed
 * looks. For the vertical bar, rows 0, 1 and 2 are the up button, the track and the down button,
 * and columns 3, 4 and 5 are the disabled, normal and pressed looks. Tracks use only the disabled
 * and normal cells.
 */
public abstract class ViewportAnimation extends Animation
	{
	/**
	 * Fallback colours that each colour setter restores when it is given null; the border default
	 * has alpha 0x7F, so it is drawn about half opaque.
	 */
	private static final Color DISABLED_COLOR = new Color(0x00, 0x00, 0x00);
	private static final Color ENABLED_COLOR = new Color(0x1F, 0x1F, 0x1F);
	private static final Color PRESSED_COLOR = new Color(0x3F, 0x3F, 0x3F);
	private static final Color BORDER_COLOR = new Color(0xFF, 0xFF, 0xFF, 0x7F);

	/**
	 * Inclusive bounds on the values setScrollBar accepts; they must keep covering the four public
	 * bar constants below.
	 */
	private static final int FIRST_TYPE = 0;
	private static final int LAST_TYPE = 3;
	public static final int BOTH_BARS = 0;
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int NO_BARS = 3;

	/**
	 * Holds one of BOTH_BARS, HORIZONTAL, VERTICAL or NO_BARS; the field starts at 0, which is
	 * BOTH_BARS.
	 */
	private int scrollBar;
	/**
	 * Thumb thickness in pixels, centred across a bar cell; while it is zero (its initial value)
	 * or negative, no bar is drawn or hit-tested and both viewable sizes stay at the full
	 * component size.
	 */
	private int thickness;
	/**
	 * Pixel distance of one arrow-key, arrow-button or drag-repeat step; the page keys move by the
	 * largest multiple of it that fits in the viewable height.
	 */
	private int increment;
	/**
	 * Scroll offsets into the content, kept by the setters within 0 to content size minus viewable
	 * size.
	 */
	private int viewportX;
	private int viewportY;

	/**
	 * Mouse position from the previous press or drag event on a thumb; each drag scrolls by the
	 * difference from it and then overwrites it.
	 */
	private int mpx;
	private int mpy;
	/**
	 * Set on a left-button press over a button or thumb and cleared together on release; redraw
	 * picks pressed cells from them, and drag events use them to repeat steps.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean hrzBarPressed;
	private boolean vrtBarPressed;

	private Color disabledColor;
	private Color enabledColor;
	private Color pressedColor;
	private Color borderColor;

	/**
	 * Offscreen image that update paints the bars into; it is recreated when its size differs from
	 * the component or when its volatile contents were lost.
	 */
	private Image buffer;
	/**
	 * True when the buffer must be repainted before the next copy; setters and mouse releases set
	 * it, and update clears it after painting.
	 */
	private boolean redraw;

	/**
	 * Uses the fixed name "ViewportAnimation" for the animation.
	 */
	public ViewportAnimation() throws Exception
		{
		this("ViewportAnimation");
		}

	public ViewportAnimation(String name) throws Exception
		{
		super(name);
		// Passing null makes each colour setter install its default; every setter also raises the
		// redraw flag, so the first update paints the buffer.
		setDisabledColor(null);
		setEnabledColor(null);
		setPressedColor(null);
		setBorderColor(null);
		// Default step is 4 pixels; thickness stays 0, so no bars show until setScrollBarThickness
		// gives a positive value.
		setIncrement(4);
		}

	public int getScrollBar()
		{
		return scrollBar;
		}

	public int getIncrement()
		{
		return increment;
		}

	public int getViewportX()
		{
		return viewportX;
		}

	public int getViewportY()
		{
		return viewportY;
		}

	/**
	 * Width left for content after reserving one cell width for a vertical bar. For example, take
	 * a 200x100 component, a 96x48 sheet (16x16 cells) and 300x90 content. Both sizes do not fit,
	 * and 90 exceeds 100 - 16 = 84, so the result is 200 - 16 = 184.
	 */
	public int getViewableWidth()
		{
		Image scrollBarImage;
		scrollBarImage = getScrollBarImage();

		if (scrollBar == NO_BARS)
			return getWidth();

		if (scrollBarImage == null || thickness <= 0)
			return getWidth();

		// When the content fits in both directions no bar is needed, so nothing is reserved.
		if (getContentWidth() <= getWidth() && getContentHeight() <= getHeight())
			return getWidth();

		// The content height is compared with the height left after a horizontal bar row; if it
		// fits there, no vertical bar is needed and the full width stays usable.
		if (getContentHeight() <= getHeight() - scrollBarImage.getHeight(null) / 3)
			return getWidth();

		return getWidth() - scrollBarImage.getWidth(null) / 6;
		}

	/**
	 * Mirror of getViewableWidth that reserves one cell height for a horizontal bar; with the same
	 * 200x100 component, 16x16 cells and 300x90 content, 300 exceeds 200 - 16, so the result is
	 * 84.
	 */
	public int getViewableHeight()
		{
		Image scrollBarImage;
		scrollBarImage = getScrollBarImage();

		if (scrollBar == NO_BARS)
			return getHeight();

		if (scrollBarImage == null || thickness <= 0)
			return getHeight();

		if (getContentWidth() <= getWidth() && getContentHeight() <= getHeight())
			return getHeight();

		// When the content fits in the width left beside a vertical bar, no horizontal bar row is
		// reserved.
		if (getContentWidth() <= getWidth() - scrollBarImage.getWidth(null) / 6)
			return getHeight();

		return getHeight() - scrollBarImage.getHeight(null) / 3;
		}

	public abstract int getContentWidth();

	public abstract int getContentHeight();

	public int getScrollBarThickness()
		{
		return thickness;
		}

	public abstract Image getScrollBarImage();

	/**
	 * Accepts exactly the key codes that handleKeyEvent acts on, so both switches must change
	 * together.
	 */
	public static boolean isViewportKey(int keyCode)
		{
		switch (keyCode)
			{
			case KeyEvent.VK_NUMPAD2:
			case KeyEvent.VK_DOWN:
				return true;

			case KeyEvent.VK_NUMPAD8:
			case KeyEvent.VK_UP:
				return true;

			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_KP_LEFT:
			case KeyEvent.VK_LEFT:
				return true;

			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_KP_RIGHT:
			case KeyEvent.VK_RIGHT:
				return true;

			case KeyEvent.VK_PAGE_DOWN:
			case KeyEvent.VK_END:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_HOME:
				return true;

			default:
				return false;
			}
		}

	/**
	 * Values outside FIRST_TYPE..LAST_TYPE are silently ignored and leave the current mode and
	 * redraw flag unchanged.
	 */
	public void setScrollBar(int scrollBar)
		{
		if (scrollBar >= FIRST_TYPE && scrollBar <= LAST_TYPE)
			{
			this.scrollBar = scrollBar;
			redraw = true;
			}
		}

	public void setIncrement(int increment)
		{
		this.increment = increment;
		}

	/**
	 * Clamps the request against the current viewable and content widths. For example, with
	 * content 300 and viewable 184, a request of 150 gives 150 + 184 > 300, so the offset becomes
	 * 116; a request of -5, or any request while the content fits, gives 0.
	 */
	public void setViewportX(int viewportX)
		{
		int viewableWidth;
		int contentWidth;

		viewableWidth = getViewableWidth();
		contentWidth = getContentWidth();

		// This test runs first, so content narrower than the view always pins the offset at 0,
		// even when the else branch would give a negative value.
		if (viewportX < 0 || viewableWidth >= contentWidth)
			this.viewportX = 0;
		else if (viewportX + viewableWidth > contentWidth)
			this.viewportX = contentWidth - viewableWidth;
		else
			this.viewportX = viewportX;

		// Set even when the clamped value is unchanged, so every call forces a repaint.
		redraw = true;
		}

	public void setViewportY(int viewportY)
		{
		int viewableHeight;
		int contentHeight;

		viewableHeight = getViewableHeight();
		contentHeight = getContentHeight();

		// Same clamping as setViewportX on the vertical axis; for example, content 90 and viewable
		// 84 allow offsets 0 to 6.
		if (viewportY < 0 || viewableHeight >= contentHeight)
			this.viewportY = 0;
		else if (viewportY + viewableHeight > contentHeight)
			this.viewportY = contentHeight - viewableHeight;
		else
			this.viewportY = viewportY;

		redraw = true;
		}

	/**
	 * Each axis is clamped by its own setter, using the viewable size computed at that moment.
	 */
	public void setViewportLocation(int x, int y)
		{
		setViewportX(x);
		setViewportY(y);
		}

	public void setScrollBarThickness(int thickness)
		{
		// No range check; a value above the cell size makes (cell - thickness) / 2 negative, so
		// the thumb starts before the bar cell.
		this.thickness = thickness;
		redraw = true;
		}

	public void setDisabledColor(Color disabledColor)
		{
		if (disabledColor == null)
			this.disabledColor = DISABLED_COLOR;
		else
			this.disabledColor = disabledColor;

		redraw = true;
		}

	public void setEnabledColor(Color enabledColor)
		{
		if (enabledColor == null)
			this.enabledColor = ENABLED_COLOR;
		else
			this.enabledColor = enabledColor;

		redraw = true;
		}

	public void setPressedColor(Color pressedColor)
		{
		if (pressedColor == null)
			this.pressedColor = PRESSED_COLOR;
		else
			this.pressedColor = pressedColor;

		redraw = true;
		}

	public void setBorderColor(Color borderColor)
		{
		if (borderColor == null)
			this.borderColor = BORDER_COLOR;
		else
			this.borderColor = borderColor;

		redraw = true;
		}

	@Override
	public void update(Graphics graphics, ImageObserver observer)
		{
		// A lost volatile buffer is only detected while gfx reports focus; on loss the buffer is
		// flushed and dropped, and redraw is forced so it is rebuilt below.
		if (gfx.isFocused() && buffer != null && buffer instanceof VolatileImage)
			{
			VolatileImage image;
			image = (VolatileImage) buffer;

			if (image.contentsLost())
				{
				image.flush();
				buffer = null;
				Debugger.println("ViewportAnimation.update: buffer contents lost", 1);
				redraw = true;
				}
			}

		if (redraw == true)
			{
			// Recreated on first use, after a loss, or after the component is resized, so the
			// buffer always matches getWidth by getHeight.
			if (buffer == null || buffer.getWidth(null) != getWidth() || buffer.getHeight(null) != getHeight())
				{
				buffer = ImageManager.createImage(getWidth(), getHeight(), true);
				Debugger.println("ViewportAnimation.update: buffer created", 1);
				}

			Graphics2D graphics2D;
			graphics2D = (Graphics2D) buffer.getGraphics();

			// The surface is cleared before painting because redraw paints only the bar areas and
			// would otherwise leave old pixels elsewhere.
			ImageManager.clearGraphicsSurface(graphics2D, getWidth(), getHeight());
			ImageManager.setMaxGraphicsQuality(graphics2D);

			redraw(graphics2D, null);
			graphics2D.dispose();

			redraw = false;
			}

		// The buffer is copied on every call, while painting into it happens only when the flag
		// was set.
		graphics.drawImage(buffer, 0, 0, observer);
		}

	/**
	 * Paints the horizontal and then the vertical bar with the same geometry that handleMouseEvent
	 * uses for hit-testing; it does nothing while getScrollBarImage returns null.
	 */
	private void redraw(Graphics graphics, ImageObserver observer)
		{
		Image scrollBarImage;
		scrollBarImage = getScrollBarImage();

		if (scrollBarImage != null)
			{
			int viewableWidth;
			int viewableHeight;

			int scrollBarWidth;
			int scrollBarHeight;
			int usableTrackWidth;
			int usableTrackHeight;

			int contentWidth;
			int contentHeight;

			viewableWidth = getViewableWidth();
			viewableHeight = getViewableHeight();

			// Cell size of one sprite; the track between the two buttons is the viewable length
			// minus two cells, e.g. 184 - 32 = 152 pixels.
			scrollBarWidth = scrollBarImage.getWidth(null) / 6;
			scrollBarHeight = scrollBarImage.getHeight(null) / 3;
			usableTrackWidth = viewableWidth - 2 * scrollBarWidth;
			usableTrackHeight = viewableHeight - 2 * scrollBarHeight;

			contentWidth = getContentWidth();
			contentHeight = getContentHeight();

			// The horizontal bar is drawn when the content is wider than the view, or when a
			// vertical bar has narrowed the view.
			if (thickness > 0 && (scrollBar == BOTH_BARS || scrollBar == HORIZONTAL))
				if (contentWidth > viewableWidth || getViewableWidth() != getWidth())
					{
					Color c;
					c = enabledColor;

					// Pressed looks apply only while enabled; the left button is checked before
					// the right, so only one of them shows pressed.
					if (isEnabled())
						if (leftPressed)
							{
							// Left button [pressed]
							graphics.drawImage(scrollBarImage, 0, viewableHeight, scrollBarWidth, viewableHeight + scrollBarHeight, 0, 2 * scrollBarHeight, scrollBarWidth, 3 * scrollBarHeight, observer);

							// Right button
							graphics.drawImage(scrollBarImage, viewableWidth - scrollBarWidth, viewableHeight, viewableWidth, viewableHeight + scrollBarHeight, 2 * scrollBarWidth, scrollBarHeight, 3 * scrollBarWidth, 2 * scrollBarHeight, observer);

							// Horizontal track
							if (usableTrackWidth > 0)
								{
								int i;

								// The track is tiled with whole cells, e.g. 152 / 16 = 9 tiles
								// covering 144 pixels.
								for (i = 0; i < usableTrackWidth / scrollBarWidth; i ++)
									graphics.drawImage(scrollBarImage, scrollBarWidth + i * scrollBarWidth, viewableHeight, scrollBarWidth + i * scrollBarWidth + scrollBarWidth, viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, 2 * scrollBarWidth, 2 * scrollBarHeight, observer);

								// The last partial tile copies only the first remainder pixels of
								// the track cell, e.g. 152 % 16 = 8, so the track ends exactly at
								// the right button.
								graphics.drawImage(scrollBarImage, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth, viewableHeight, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth + (usableTrackWidth % scrollBarWidth), viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, scrollBarWidth + (usableTrackWidth % scrollBarWidth), 2 * scrollBarHeight, observer);
								}
							}
						else if (rightPressed)
							{
							// Left button
							graphics.drawImage(scrollBarImage, 0, viewableHeight, scrollBarWidth, viewableHeight + scrollBarHeight, 0, scrollBarHeight, scrollBarWidth, 2 * scrollBarHeight, observer);

							// Right button [pressed]
							graphics.drawImage(scrollBarImage, viewableWidth - scrollBarWidth, viewableHeight, viewableWidth, viewableHeight + scrollBarHeight, 2 * scrollBarWidth, 2 * scrollBarHeight, 3 * scrollBarWidth, 3 * scrollBarHeight, observer);

							// Horizontal track
							if (usableTrackWidth > 0)
								{
								int i;

								for (i = 0; i < usableTrackWidth / scrollBarWidth; i ++)
									graphics.drawImage(scrollBarImage, scrollBarWidth + i * scrollBarWidth, viewableHeight, scrollBarWidth + i * scrollBarWidth + scrollBarWidth, viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, 2 * scrollBarWidth, 2 * scrollBarHeight, observer);

								graphics.drawImage(scrollBarImage, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth, viewableHeight, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth + (usableTrackWidth % scrollBarWidth), viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, scrollBarWidth + (usableTrackWidth % scrollBarWidth), 2 * scrollBarHeight, observer);
								}
							}
						else
							{
							// Left button
							graphics.drawImage(scrollBarImage, 0, viewableHeight, scrollBarWidth, viewableHeight + scrollBarHeight, 0, scrollBarHeight, scrollBarWidth, 2 * scrollBarHeight, observer);

							// Right button
							graphics.drawImage(scrollBarImage, viewableWidth - scrollBarWidth, viewableHeight, viewableWidth, viewableHeight + scrollBarHeight, 2 * scrollBarWidth, scrollBarHeight, 3 * scrollBarWidth, 2 * scrollBarHeight, observer);

							// Horizontal track
							if (usableTrackWidth > 0)
								{
								int i;

								for (i = 0; i < usableTrackWidth / scrollBarWidth; i ++)
									graphics.drawImage(scrollBarImage, scrollBarWidth + i * scrollBarWidth, viewableHeight, scrollBarWidth + i * scrollBarWidth + scrollBarWidth, viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, 2 * scrollBarWidth, 2 * scrollBarHeight, observer);

								graphics.drawImage(scrollBarImage, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth, viewableHeight, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth + (usableTrackWidth % scrollBarWidth), viewableHeight + scrollBarHeight, scrollBarWidth, scrollBarHeight, scrollBarWidth + (usableTrackWidth % scrollBarWidth), 2 * scrollBarHeight, observer);
								}

							// The thumb takes the pressed colour only while no arrow button is
							// held.
							if (hrzBarPressed)
								c = pressedColor;
							}
					else
						{
						// Disabled state uses row 0 of the sheet and the disabled colour whatever
						// the pressed flags say.
						c = disabledColor;

						// Left button
						graphics.drawImage(scrollBarImage, 0, viewableHeight, scrollBarWidth, viewableHeight + scrollBarHeight, 0, 0, scrollBarWidth, scrollBarHeight, observer);

						// Right button
						graphics.drawImage(scrollBarImage, viewableWidth - scrollBarWidth, viewableHeight, viewableWidth, viewableHeight + scrollBarHeight, 2 * scrollBarWidth, 0, 3 * scrollBarWidth, scrollBarHeight, observer);

						// Horizontal track
						if (usableTrackWidth > 0)
							{
							int i;

							for (i = 0; i < usableTrackWidth / scrollBarWidth; i ++)
								graphics.drawImage(scrollBarImage, scrollBarWidth + i * scrollBarWidth, viewableHeight, scrollBarWidth + i * scrollBarWidth + scrollBarWidth, viewableHeight + scrollBarHeight, scrollBarWidth, 0, 2 * scrollBarWidth, scrollBarHeight, observer);

							graphics.drawImage(scrollBarImage, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth, viewableHeight, scrollBarWidth + (usableTrackWidth / scrollBarWidth) * scrollBarWidth + (usableTrackWidth % scrollBarWidth), viewableHeight + scrollBarHeight, scrollBarWidth, 0, scrollBarWidth + (usableTrackWidth % scrollBarWidth), scrollBarHeight, observer);
							}
						}

					int horizontalBarX;
					int horizontalBarY;

					int barWidth;
					int barHeight;

					// ************************************
					// * Horizontal bar                   *
					// ************************************
					horizontalBarX = scrollBarWidth + (int) Math.ceil(((double) viewportX / (double) contentWidth) * (double) (viewableWidth - 2 * scrollBarWidth));
					// Thumb position is the offset's share of the content mapped onto the track.
					// With offset 116, content 300 and track 152, x = 16 + ceil(58.77) = 75. The
					// thumb is centred across the cell, so with thickness 8 and 16-pixel cells it
					// starts 4 pixels below the bar's top.
					horizontalBarY = viewableHeight + (scrollBarHeight - thickness) / 2;

					// Thumb length is the visible share of the track, truncated: 184 / 300 * 152 =
					// 93; lengths below 2 are raised to 2 so the thumb never vanishes.
					barWidth = (int) (((double) viewableWidth / (double) contentWidth) * (double) usableTrackWidth);

					if (barWidth < 2)
						barWidth = 2;

					barHeight = thickness;

					// At the maximum offset, rounding can leave a gap before the right button, so
					// the thumb is moved to end flush against it.
					if (viewportX == contentWidth - viewableWidth && horizontalBarX + barWidth < viewableWidth - scrollBarWidth)
						horizontalBarX = viewableWidth - scrollBarWidth - barWidth;

					graphics.setColor(c);
					graphics.fillRect(horizontalBarX, horizontalBarY, barWidth, barHeight);
					graphics.setColor(borderColor);
					// The border is drawn one pixel inside the filled size because drawRect covers
					// width + 1 pixels.
					graphics.drawRect(horizontalBarX, horizontalBarY, barWidth - 1, barHeight - 1);
					}

			// Same rule as the horizontal bar: drawn when content is taller than the view or when
			// a horizontal bar has shortened it.
			if (thickness > 0 && (scrollBar == BOTH_BARS || scrollBar == VERTICAL))
				if (contentHeight > viewableHeight || getViewableHeight() != getHeight())
					{
					Color c;
					c = enabledColor;

					// Up is checked before down; the vertical sprites come from column 4 (normal)
					// or 5 (pressed), with row 0 the up button and row 2 the down button.
					if (isEnabled())
						if (upPressed)
							{
							// Up button [pressed]
							graphics.drawImage(scrollBarImage, viewableWidth, 0, viewableWidth + scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, 0, 6 * scrollBarWidth, scrollBarHeight, observer);

							// Down button
							graphics.drawImage(scrollBarImage, viewableWidth, viewableHeight - scrollBarHeight, viewableWidth + scrollBarWidth, viewableHeight, 4 * scrollBarWidth, 2 * scrollBarHeight, 5 * scrollBarWidth, 3 * scrollBarHeight, observer);

							// Vertical track
							if (usableTrackHeight > 0)
								{
								int i;

								for (i = 0; i < usableTrackHeight / scrollBarHeight; i ++)
									graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + i * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + i * scrollBarHeight + scrollBarHeight, 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, 2 * scrollBarHeight, observer);

								graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight + (usableTrackHeight % scrollBarHeight), 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, scrollBarHeight + (usableTrackHeight % scrollBarHeight), observer);
								}
							}
						else if (downPressed)
							{
							// Up button
							graphics.drawImage(scrollBarImage, viewableWidth, 0, viewableWidth + scrollBarWidth, scrollBarHeight, 4 * scrollBarWidth, 0, 5 * scrollBarWidth, scrollBarHeight, observer);

							// Down button [pressed]
							graphics.drawImage(scrollBarImage, viewableWidth, viewableHeight - scrollBarHeight, viewableWidth + scrollBarWidth, viewableHeight, 5 * scrollBarWidth, 2 * scrollBarHeight, 6 * scrollBarWidth, 3 * scrollBarHeight, observer);

							// Vertical track
							if (usableTrackHeight > 0)
								{
								int i;

								for (i = 0; i < usableTrackHeight / scrollBarHeight; i ++)
									graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + i * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + i * scrollBarHeight + scrollBarHeight, 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, 2 * scrollBarHeight, observer);

								graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight + (usableTrackHeight % scrollBarHeight), 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, scrollBarHeight + (usableTrackHeight % scrollBarHeight), observer);
								}
							}
						else
							{
							// Up button
							graphics.drawImage(scrollBarImage, viewableWidth, 0, viewableWidth + scrollBarWidth, scrollBarHeight, 4 * scrollBarWidth, 0, 5 * scrollBarWidth, scrollBarHeight, observer);

							// Down button
							graphics.drawImage(scrollBarImage, viewableWidth, viewableHeight - scrollBarHeight, viewableWidth + scrollBarWidth, viewableHeight, 4 * scrollBarWidth, 2 * scrollBarHeight, 5 * scrollBarWidth, 3 * scrollBarHeight, observer);

							// Vertical track
							if (usableTrackHeight > 0)
								{
								int i;

								for (i = 0; i < usableTrackHeight / scrollBarHeight; i ++)
									graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + i * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + i * scrollBarHeight + scrollBarHeight, 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, 2 * scrollBarHeight, observer);

								graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight + (usableTrackHeight % scrollBarHeight), 4 * scrollBarWidth, scrollBarHeight, 5 * scrollBarWidth, scrollBarHeight + (usableTrackHeight % scrollBarHeight), observer);
								}

							if (vrtBarPressed)
								c = pressedColor;
							}
					else
						{
						// Disabled vertical sprites come from column 3.
						c = disabledColor;

						// Up button
						graphics.drawImage(scrollBarImage, viewableWidth, 0, viewableWidth + scrollBarWidth, scrollBarHeight, 3 * scrollBarWidth, 0, 4 * scrollBarWidth, scrollBarHeight, observer);

						// Down button
						graphics.drawImage(scrollBarImage, viewableWidth, viewableHeight - scrollBarHeight, viewableWidth + scrollBarWidth, viewableHeight, 3 * scrollBarWidth, 2 * scrollBarHeight, 4 * scrollBarWidth, 3 * scrollBarHeight, observer);

						// Vertical track
						if (usableTrackHeight > 0)
							{
							int i;

							for (i = 0; i < usableTrackHeight / scrollBarHeight; i ++)
								graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight + i * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + i * scrollBarHeight + scrollBarHeight, 3 * scrollBarWidth, scrollBarHeight, 4 * scrollBarWidth, 2 * scrollBarHeight, observer);

							graphics.drawImage(scrollBarImage, viewableWidth, scrollBarHeight	+ (usableTrackHeight / scrollBarHeight) * scrollBarHeight, viewableWidth + scrollBarWidth, scrollBarHeight + (usableTrackHeight / scrollBarHeight) * scrollBarHeight + (usableTrackHeight % scrollBarHeight), 3 * scrollBarWidth, scrollBarHeight, 4 * scrollBarWidth, scrollBarHeight + (usableTrackHeight % scrollBarHeight), observer);
							}
						}

					int verticalBarX;
					int verticalBarY;

					int barWidth;
					int barHeight;

					// ************************************
					// * Vertical bar                     *
					// ************************************
					verticalBarX = viewableWidth + (scrollBarWidth - thickness) / 2;
					// Same mapping as the horizontal thumb: the cell height, plus the ceiling of
					// the offset's share of the content times the track height.
					verticalBarY = scrollBarHeight	+ (int) Math.ceil(((double) viewportY / (double) contentHeight) * (double) (viewableHeight - 2 * scrollBarHeight));
					barWidth = thickness;

					barHeight = (int) (((double) viewableHeight / (double) contentHeight) * (double) usableTrackHeight);

					if (barHeight < 2)
						barHeight = 2;

					// Snaps the thumb to the down button at the maximum offset, as on the
					// horizontal axis.
					if (viewportY == contentHeight - viewableHeight && verticalBarY + barHeight < viewableHeight - scrollBarHeight)
						verticalBarY = viewableHeight - scrollBarHeight - barHeight;

					graphics.setColor(c);
					graphics.fillRect(verticalBarX, verticalBarY, barWidth, barHeight);
					graphics.setColor(borderColor);
					graphics.drawRect(verticalBarX, verticalBarY, barWidth - 1, barHeight - 1);
					}
			}
		}

	@Override
	public void handleKeyEvent(KeyEvent e)
		{
		// Only key presses act, and only while enabled; each case goes through the clamping
		// setters, so steps past either end stop at the limit.
		if (isEnabled() && e.getID() == KeyEvent.KEY_PRESSED)
			switch (e.getKeyCode())
				{
				case KeyEvent.VK_NUMPAD2:
				case KeyEvent.VK_DOWN:
					setViewportY(viewportY + increment);
					break;

				case KeyEvent.VK_NUMPAD8:
				case KeyEvent.VK_UP:
					setViewportY(viewportY - increment);
					break;

				case KeyEvent.VK_NUMPAD4:
				case KeyEvent.VK_KP_LEFT:
				case KeyEvent.VK_LEFT:
					setViewportX(viewportX - increment);
					break;

				case KeyEvent.VK_NUMPAD6:
				case KeyEvent.VK_KP_RIGHT:
				case KeyEvent.VK_RIGHT:
					setViewportX(viewportX + increment);
					break;

				case KeyEvent.VK_PAGE_DOWN:
					{
					int incrementCount;
					// A page is the largest multiple of the step not above the viewable height,
					// e.g. viewable 84 and step 5 give 16 * 5 = 80 pixels.
					incrementCount = getViewableHeight() / increment;
					setViewportY(viewportY + incrementCount * increment);
					}
					break;

				case KeyEvent.VK_END:
					// Requests the last full page; setViewportY clamps it to 0 when the content
					// fits.
					setViewportY(getContentHeight() - getViewableHeight());
					break;

				case KeyEvent.VK_PAGE_UP:
					{
					int incrementCount;
					incrementCount = getViewableHeight() / increment;
					setViewportY(viewportY - incrementCount * increment);
					}
					break;

				case KeyEvent.VK_HOME:
					setViewportY(0);
					break;
					
				default:
					// Do nothing
				}
		}

	@Override
	public void handleMouseEvent(MouseEvent e)
		{
		// Hit-testing rebuilds the same layout as redraw, so clicks match what was drawn; with no
		// sheet, mouse events are ignored.
		Image scrollBarImage;
		scrollBarImage = getScrollBarImage();

		if (scrollBarImage != null)
			{
			int mouseX;
			int mouseY;

			int viewableWidth;
			int viewableHeight;

			int scrollBarWidth;
			int scrollBarHeight;
			int usableTrackWidth;
			int usableTrackHeight;

			int contentWidth;
			int contentHeight;

			mouseX = e.getX();
			mouseY = e.getY();

			viewableWidth = getViewableWidth();
			viewableHeight = getViewableHeight();

			scrollBarWidth = scrollBarImage.getWidth(null) / 6;
			scrollBarHeight = scrollBarImage.getHeight(null) / 3;
			usableTrackWidth = viewableWidth - 2 * scrollBarWidth;
			usableTrackHeight = viewableHeight - 2 * scrollBarHeight;

			contentWidth = getContentWidth();
			contentHeight = getContentHeight();

			// Only left-button presses and releases change the pressed state; drag handling below
			// does not check the button.
			if (e.getButton() == MouseEvent.BUTTON1)
				switch (e.getID())
					{
					case MouseEvent.MOUSE_PRESSED:
						if (isEnabled())
							{
							// The horizontal bar occupies y >= viewableHeight; the left button is
							// the first cell, the right button the cell before viewableWidth, and
							// the track lies between them.
							if (thickness > 0 && (scrollBar == BOTH_BARS || scrollBar == HORIZONTAL))
								if (contentWidth > viewableWidth || getViewableWidth() != getWidth())
									if (mouseX >= 0 && mouseX < scrollBarWidth && mouseY >= viewableHeight)
										{
										// The shared click sound plays only for arrow-button
										// presses, not for track or thumb presses.
										if (SoundManager.DEFAULT_CLICK_SOUND != null)
											SoundManager.DEFAULT_CLICK_SOUND.play();

										leftPressed = true;
										setViewportX(viewportX - increment);
										}
									else if (mouseX >= viewableWidth - scrollBarWidth && mouseX < viewableWidth && mouseY >= viewableHeight)
										{
										if (SoundManager.DEFAULT_CLICK_SOUND != null)
											SoundManager.DEFAULT_CLICK_SOUND.play();

										rightPressed = true;
										setViewportX(viewportX + increment);
										}
									else if (mouseX >= scrollBarWidth && mouseX < viewableWidth - scrollBarWidth & mouseY >= viewableHeight)
										{
										// The thumb geometry is recomputed exactly as in redraw so
										// that track clicks are classified against the drawn
										// thumb.
										int horizontalBarX;
										int horizontalBarY;

										int barWidth;
										int barHeight;

										// ************************************
										// * Horizontal bar                   *
										// ************************************
										horizontalBarX = scrollBarWidth	+ (int) Math.ceil(((double) viewportX / (double) contentWidth) * (double) (viewableWidth - 2 * scrollBarWidth));
										horizontalBarY = viewableHeight + (scrollBarHeight - thickness) / 2;

										barWidth = (int) (((double) viewableWidth / (double) contentWidth) * (double) usableTrackWidth);

										if (barWidth < 2)
											barWidth = 2;

										barHeight = thickness;

										if (viewportX == contentWidth - viewableWidth && horizontalBarX + barWidth < viewableWidth - scrollBarWidth)
											horizontalBarX = viewableWidth - scrollBarWidth - barWidth;

										// A click left of the thumb pages back by the viewable
										// width, a click right of it pages forward, and a click on
										// it starts a drag from that x.
										if (mouseX < horizontalBarX)
											setViewportX(viewportX - viewableWidth);
										else if (mouseX < horizontalBarX + barWidth)
											{
											hrzBarPressed = true;
											mpx = mouseX;
											}
										else
											setViewportX(viewportX + viewableWidth);
										}

							if (thickness > 0 && (scrollBar == BOTH_BARS || scrollBar == VERTICAL))
								if (contentHeight > viewableHeight || getViewableHeight() != getHeight())
									if (mouseY >= 0 && mouseY < scrollBarHeight && mouseX >= viewableWidth)
										{
										if (SoundManager.DEFAULT_CLICK_SOUND != null)
											SoundManager.DEFAULT_CLICK_SOUND.play();

										upPressed = true;
										setViewportY(viewportY - increment);
										}
									else if (mouseY >= viewableHeight - scrollBarHeight && mouseY < viewableHeight && mouseX >= viewableWidth)
										{
										if (SoundManager.DEFAULT_CLICK_SOUND != null)
											SoundManager.DEFAULT_CLICK_SOUND.play();

										downPressed = true;
										setViewportY(viewportY + increment);
										}
									else if (mouseY >= scrollBarHeight && mouseY < viewableHeight - scrollBarHeight && mouseX >= viewableWidth)
										{
										int verticalBarX;
										int verticalBarY;

										int barWidth;
										int barHeight;

										// ************************************
										// * Vertical bar                     *
										// ************************************
										verticalBarX = viewableWidth + (scrollBarWidth - thickness) / 2;
										verticalBarY = scrollBarHeight	+ (int) Math.ceil(((double) viewportY / (double) contentHeight) * (double) (viewableHeight - 2 * scrollBarHeight));
										barWidth = thickness;

										barHeight = (int) (((double) viewableHeight / (double) contentHeight) * (double) usableTrackHeight);

										if (barHeight < 2)
											barHeight = 2;

										if (viewportY == contentHeight - viewableHeight && verticalBarY + barHeight < viewableHeight - scrollBarHeight)
											verticalBarY = viewableHeight - scrollBarHeight - barHeight;

										// Same paging and drag-start rule as the horizontal track,
										// using the viewable height.
										if (mouseY < verticalBarY)
											setViewportY(viewportY - viewableHeight);
										else if (mouseY < verticalBarY + barHeight)
											{
											vrtBarPressed = true;
											mpy = mouseY;
											}
										else
											setViewportY(viewportY + viewableHeight);
										}
							}
						break;

					case MouseEvent.MOUSE_RELEASED:
						// Note that we don't check the enabled state of this component
						upPressed = false;
						downPressed = false;
						leftPressed = false;
						rightPressed = false;
						hrzBarPressed = false;
						vrtBarPressed = false;
						// Forces a repaint so the pressed sprites and the pressed thumb colour are
						// removed.
						redraw = true;
						break;

					default:
						// Do nothing
					}

			// While an arrow button is held, every drag event repeats one step, so holding still
			// does not scroll. Thumb drags convert mouse movement into content movement.
			if (isEnabled() && e.getID() == MouseEvent.MOUSE_DRAGGED)
				if (upPressed)
					setViewportY(viewportY - increment);
				else if (downPressed)
					setViewportY(viewportY + increment);
				else if (leftPressed)
					setViewportX(viewportX - increment);
				else if (rightPressed)
					setViewportX(viewportX + increment);
				else if (hrzBarPressed)
					{
					int dpx;
					dpx = mouseX - mpx;

					// A pixel delta is scaled by content / track, truncated per event. For
					// example, moving 10 pixels with content 300 and track 152 gives 3000 / 152 =
					// 19.
					setViewportX(viewportX + (dpx * contentWidth) / (viewableWidth - 2 * scrollBarWidth));
					// Storing the current x makes the next delta relative to this event rather
					// than the drag start.
					mpx = mouseX;
					}
				else if (vrtBarPressed)
					{
					int dpy;
					dpy = mouseY - mpy;

					setViewportY(viewportY + (dpy * contentHeight) / (viewableHeight - 2 * scrollBarHeight));
					mpy = mouseY;
					}
			}
		}

	/**
	 * Focus changes need no handling here.
	 */
	@Override
	public void handleFocusEvent(FocusEvent e)
		{
		// Do nothing
		}
	}
