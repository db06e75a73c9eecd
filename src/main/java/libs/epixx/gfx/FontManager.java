package libs.epixx.gfx;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Static utility for measuring text in pixels. It measures through a private
 * off-screen image, so it works without any Sequencer and in headless mode.
 * All methods may be called from any thread.
 */
public class FontManager
{
	private FontManager() {} // no instantiation necessary
	
	/**
	 * Font measured when null is passed in, the same as the AWT default component font.
	 */
	private static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
	
	/**
	 * Graphics of a 1x1 image used only for measuring. It is created on first use and every
	 * access is synchronized on the class.
	 */
	private static Graphics2D graphics = null;
	
	/**
	 * Returns the advance width in pixels of the string drawn in the given
	 * font, or 0 for a null string.
	 */
	public static synchronized int getStringWidth(Font f, String s)
	{
		if (s == null)
		{
			return 0;
		}
		
		return getFontMetrics(f).stringWidth(s);
	}
	
	/**
	 * Returns the line height in pixels of the given font: ascent, descent
	 * and leading together.
	 */
	public static synchronized int getMaxHeight(Font f)
		{ return getFontMetrics(f).getHeight(); }
	
	/**
	 * Returns the distance in pixels from the top of a line to the baseline
	 * of the given font.
	 */
	public static synchronized int getAscent(Font f)
		{ return getFontMetrics(f).getAscent(); }
	
	/**
	 * Returns the metrics of the font, or of the default font for null. The
	 * caller must hold the class lock.
	 */
	private static FontMetrics getFontMetrics(Font f)
	{
		if (graphics == null)
		{
			graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			
			// The same hints the animations draw their text with, so measured and drawn widths
			// agree.
			ImageManager.setMaxGraphicsQuality(graphics);
		}
		
		return graphics.getFontMetrics(f != null ? f : DEFAULT_FONT);
	}
}
