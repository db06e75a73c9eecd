/*
 * Draws one line of text, over an optional background image, into an off-screen buffer that is
 * rebuilt only when a setter marks it dirty or a VolatileImage buffer loses its contents. The text
 * may carry color codes: a dollar sign followed by a digit from 0 to 7 switches to that palette
 * entry, and two dollar signs print a single one. On each rebuild, the code-free text from
 * getShadowString is measured for alignment and drawn as the shadow; getStringTokens then splits
 * the raw text into colored runs that are drawn side by side from the same start. A label with
 * null text draws nothing, not even its background.
 */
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
import java.util.Vector;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.FontManager;
import libs.epixx.gfx.ImageManager;
import libs.epixx.util.Debugger;

//==================================================================================================
//
//	animations / label
//
//==================================================================================================


//**************************************************************************************************
public class LabelAnimation extends Animation
{
	private static final Font	DEFAULT_FONT	= new Font("SansSerif", Font.BOLD, 16);		//!< default text font
	private static final Color	DEFAULT_COLOR	= new Color(0xDF, 0x9F, 0x00);				//!< Goldenrod
	private static final Color	HARD_SHADOW		= new Color(0x00, 0x00, 0x00);				//!< text strong shadow
	private static final Color	SOFT_SHADOW		= new Color(0x00, 0x00, 0x00, 0x7F);		//!< text soft shadow

	/**
	 * Any align value other than right or center draws from x = 1, as left does.
	 */
	public  static final int	ALIGN_LEFT		= 0;										//!< align text to left
	public  static final int	ALIGN_RIGHT		= 1;										//!< align text to right
	public  static final int	ALIGN_CENTER	= 2;										//!< center text according to Label size

	/**
	 * Palette indexed by the digit after a dollar sign; entry 0 is also the color used after a
	 * dollar sign that is not followed by a digit.
	 */
	private static final Color[] COLORS =
	{
		new Color(0xDF, 0x9F, 0x00),	// [0] Goldenrod
		new Color(0xFF, 0x3F, 0x3F),	// [1] Red
		new Color(0x00, 0xFF, 0x00),	// [2] Green
		new Color(0x6F, 0x6F, 0xFF),	// [3] Blue
		new Color(0xFF, 0xFF, 0x00),	// [4] Yellow
		new Color(0xBF, 0x1F, 0xBF),	// [5] Violet
		new Color(0xBF, 0xBF, 0xBF),	// [6] Gray
		new Color(0xFF, 0xFF, 0xFF),	// [7] White
	};

	private Font				font;			//!< font object
	private Color				color;			//!< main text color
	/**
	 * May hold color codes; null makes update draw nothing.
	 */
	private String				text;			//!< textual object
	private int					align;			//!< text align mode
	/**
	 * Null for labels built from explicit sizes; when set, it also fixes the label size in
	 * setBounds.
	 */
	private Image				image;			//!< background image
	private Image				buffer;			//!< off-screen buffer
	private boolean				drawShadow;		//!< draw text shadow cmd
	/**
	 * Set by every setter that changes appearance and cleared by update after a rebuild.
	 */
	private boolean				redraw;			//!< true if Label need redraw


	//!-----------------------------------------------------------------------------------------
	public LabelAnimation(final String file, int x, final int y) throws Exception
	{
		this(file, x, y, "LabelAnimation");
	}


	//!-----------------------------------------------------------------------------------------
	public LabelAnimation(final String file, int x, final int y, final String id) throws Exception
	{
		super(id);

		// background image
		image = ImageManager.loadManagedImage(file);

		// size
		setSize(image.getWidth(null), image.getHeight(null));

		// position
		setLocation(x, y);

		// attributes
		setColor(null);
		// Null arguments choose the default font and color, and the one-argument setColor turns
		// shadows on.
		setFont(null);
	}


	//!-----------------------------------------------------------------------------------------
	public LabelAnimation(int x, int y, int width, int height) throws Exception
	{
		this(x, y, width, height, "LabelAnimation");
	}


	//!-----------------------------------------------------------------------------------------
	public LabelAnimation(int x, int y, int width, int height, String id) throws Exception
	{
		super(id);

		// size
		setSize(width, height);

		// position
		setLocation(x, y);

		// attributes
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
	public String getText()
	{
		return text;
	}


	//!-----------------------------------------------------------------------------------------
	public int getAlign()
	{
		return align;
	}


	//!-----------------------------------------------------------------------------------------
	public void setFont(final Font font)
	{
		// input validation
		if (font == null)
			this.font = DEFAULT_FONT;
		else
			this.font = font;

		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setColor(final Color color)
	{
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
	public void setText(final String text)
	{
		this.text = text;
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setAlign(final int align)
	{
		this.align = align;
		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void setBounds(final int x, final int y, final int w, final int h)
	{
		// With a background image, the requested width and height are ignored and the image size
		// is kept.
		if (image != null)
			super.setBounds(x, y, image.getWidth(null), image.getHeight(null));
		else
			super.setBounds(x, y, w, h);

		redraw = true;
	}


	//!-----------------------------------------------------------------------------------------
	public void update(Graphics g, ImageObserver o)
	{
		// process lost contents
		if (gfx.isFocused() && buffer != null && buffer instanceof VolatileImage)
		{
			VolatileImage vi = (VolatileImage)buffer;

			if (vi.contentsLost() == true)
			{
				// Discarding the lost buffer and setting redraw makes the code below create and
				// fill a new buffer in this same call.
				vi.flush();
				buffer = null;
				Debugger.println("Animation.update: buffer contents lost", 1);
				redraw = true;
			}
		}

		// This local copy is turned into the code-free string below, while the raw field is still
		// used for the colored runs.
		String t = text;

		if (t != null)
		{
			// redraw region
			if (redraw)
			{
				// create a buffer
				if (buffer == null || buffer.getWidth(null) != getWidth() ||
									   buffer.getHeight(null) != getHeight())
				{
					// Recreated whenever the label size has changed since the last buffer was
					// made.
					buffer = ImageManager.createImage(getWidth(), getHeight(), true);
					Debugger.println("LabelAnimation.update: buffer created", 1);
				}

				Graphics2D bg = (Graphics2D)buffer.getGraphics();

				// clear surface
				ImageManager.clearGraphicsSurface(bg, getWidth(), getHeight());
				ImageManager.setMaxGraphicsQuality(bg);

				// draw background image
				bg.drawImage(image, 0, 0, o);

				// extract text shadow
				t = getShadowString(t);

				// update the text position
				int ts = FontManager.getStringWidth(font, t);
				// Alignment uses the width of the code-free text, so codes add no width.
				int th = FontManager.getMaxHeight(font);
				int bl = FontManager.getAscent(font);

				int x = 1;
				int y = (getHeight() - th) / 2 + bl;

				// With a 100 pixel label and 40 pixel text, right alignment starts at x = 59 and
				// centering at x = 30.
				if (align == ALIGN_RIGHT)
					x = getWidth() - ts - 1;
				else if (align == ALIGN_CENTER)
					x = (getWidth() - ts) / 2;

				bg.setFont(font);

				// The shadow uses the code-free text in one color from the same start, so it lines
				// up under the colored runs.
				if (drawShadow)
				{
					bg.setColor(HARD_SHADOW);
					bg.drawString(t, x + 1, y + 1);

					bg.setColor(SOFT_SHADOW);
					bg.drawString(t, x - 1, y - 1);
					bg.drawString(t, x + 1, y - 1);
					bg.drawString(t, x - 1, y + 1);
					bg.drawString(t, x + 1, y + 2);
				}


				// parse text tokens
				if (text != null)
				{
					// draw tokens
					Vector v = getStringTokens(text);

					// draw them all along
					for (int i=0; i<v.size(); i++)
					{
						// Empty runs, produced by a leading code or by consecutive codes, are
						// skipped.
						StringToken st = (StringToken)v.elementAt(i);

						if (st.text != null && st.text.length() > 0)
						{
							bg.setColor(st.color);
							bg.drawString(st.text, x, y);
							// Each run starts where the previous one ended, measured with the same
							// font.
							x += FontManager.getStringWidth(font, st.text);
						}

					}
				}

				// dispose context
				bg.dispose();

				redraw = false;
			}

			// render on screen
			g.drawImage(buffer, 0, 0, o);
		}
	}


	//!-----------------------------------------------------------------------------------------
	private String getShadowString(String s)
	{
		// Removes color codes: for a$2b$$c it returns ab$c. A dollar sign before a non-digit is
		// dropped while that character is kept, and a trailing dollar sign is dropped.
		StringBuffer sb = new StringBuffer();

		for (int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);

			if (c != '$')
			{
				sb.append(c);
			}
			else
			{
				// For a non-digit, i-- cancels the i++ below, so the loop revisits that character
				// as plain text; after a digit or a second dollar sign, the i++ skips that
				// character.
				if (s.length() > i + 1)
				{
					// can have a specific color code here
					char cc = s.charAt(i+1);

					if (cc == '$')
						sb.append('$');
					else if (cc > '7' || cc < '0')
						i--;
				}

				i++;
			}
		}

		return sb.toString();
	}


	//!-----------------------------------------------------------------------------------------
	private Vector getStringTokens(String s)
	{
		Vector v = new Vector();
		StringBuffer sb = null;
		// Starts in the label color, which the constructors set to a non-null value, with palette
		// entry 0 as the fallback.
		Color tc = COLORS[0];

		if (color != null)
			tc = color;

		for (int i=0; i<s.length(); i++)
		{
			if (sb == null)
				sb = new StringBuffer();

			char c = s.charAt(i);

			if (c != '$')
			{
				sb.append(c);
			}
			else
			{
				if	(s.length() > i + 1 && s.charAt(i+1) == '$')
				{
					sb.append('$');
					i++;
				}
				else
				{
					// commit current string
					v.add(new StringToken(sb.toString(), tc));

					// Each single dollar sign first commits the current run, even an empty one. A
					// following digit then picks the next run's color, while any other character
					// resets the color to palette entry 0 and is reread as text. For a$2b this
					// yields a in the label color and b in green.
					if (s.length() > i + 1)
					{
						// can have a specific color code here
						char cc = s.charAt(i+1);

						if (cc <= '7' && cc >= '0')
							tc = COLORS[cc - '0'];
						else
						{
							tc = COLORS[0];
							i--;
						}
					}

					// A trailing dollar sign leaves sb null, so no final empty run is added after
					// the loop.
					sb = null;
					i++;
				}
			}
		}

		if (sb != null)
			v.add(new StringToken(sb.toString(), tc));

		return v;
	}


	//!-----------------------------------------------------------------------------------------
	public void handleKeyEvent(KeyEvent e)
	{
	}


	//!-----------------------------------------------------------------------------------------
	public void handleMouseEvent(MouseEvent e)
	{
	}


	//!-----------------------------------------------------------------------------------------
	public void handleFocusEvent(FocusEvent e)
	{
	}


	//!=========================================================================================
	//! a run of label text with its color, split at the $n color codes.
	//!=========================================================================================
	private class StringToken
	{
		private String	text;			//!< text
		private Color	color;			//!< text color


		//!-----------------------------------------------------------------------------------------
		public StringToken(String t, Color c)
		{
			text = t;
			color = c;
		}

	}
}

//==================================================================================================
//
//==================================================================================================
