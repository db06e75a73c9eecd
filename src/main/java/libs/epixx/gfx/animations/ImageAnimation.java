/*
 * Shows one frame of a sprite sheet split into an nx by ny grid of equal cells, sizes itself to a
 * single cell, and takes no input. The constructor loads the sheet through ImageManager and keeps
 * its file name, so that update can unload and reload the sheet when a VolatileImage loses its
 * contents. Callers pick the frame with setImageIndex, and each update copies that cell to the
 * origin of the given Graphics.
 */
package libs.epixx.gfx.animations;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.awt.image.VolatileImage;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.ImageManager;
import libs.epixx.util.Debugger;

//==================================================================================================
//
//	animations / image
//
//==================================================================================================


//**************************************************************************************************
public class ImageAnimation extends Animation
{
	/**
	 * Kept so the same managed image can be released and reloaded after a contents loss.
	 */
	private String	file;			//!< image file for clean up
	private Image	image;			//!< current image object
	/**
	 * Row-major frame number starting at 0; setImageIndex keeps it below nx * ny.
	 */
	private int		imageIndex;		//!< current image index
	private int		nx;				//!< number of images by x
	private int		ny;				//!< number of images by y


	//!------------------------------------------------------------------------------------------
	public ImageAnimation(String file, int x, int y) throws Exception
	{
		this(file, x, y, 1, 1, "ImageAnimation");
	}


	//!------------------------------------------------------------------------------------------
	public ImageAnimation(String file, int x, int y, String id) throws Exception
	{
		this(file, x, y, 1, 1, id);
	}


	//!------------------------------------------------------------------------------------------
	public ImageAnimation(String file, int x, int y, int nx, int ny) throws Exception
	{
		this(file, x, y, nx, ny, "ImageAnimation");
	}


	//!------------------------------------------------------------------------------------------
	public ImageAnimation(String file, int x, int y, int nx, int ny, String id) throws Exception
	{
		super(id);

		//------------------------------------------------------------------------------------------
		// loading the file as the managed image
		//------------------------------------------------------------------------------------------
		image = ImageManager.loadManagedImage(file, true);

		// check if image dividable
		if (nx > 0 && ny > 0)
		{
			// set animation size
			setSize(image.getWidth(null) / nx, image.getHeight(null) / ny);

			// divide image
			this.nx = nx;
			// Cell size is truncated: a 100 pixel wide sheet with nx = 3 gives 33 pixel cells, and
			// the last pixel column is never shown.
			this.ny = ny;
		}
		else
		{
			setSize(image.getWidth(null), image.getHeight(null));
		
			// set image as whole
			this.nx = 1;
			// Counts of zero or less fall back to one frame covering the whole image.
			this.ny = 1;
		}

		// set position and general properties
		setLocation(x, y);

		//------------------------------------------------------------------------------------------
		// save image file for release
		//------------------------------------------------------------------------------------------
		this.file = file;
	}


	//!------------------------------------------------------------------------------------------
	public Image getImage()
	{
		return image;
	}


	//!------------------------------------------------------------------------------------------
	public int getImageCount()
	{
		return nx * ny;
	}


	//!------------------------------------------------------------------------------------------
	public int getHrzImageCount()
	{
		return nx;
	}


	//!------------------------------------------------------------------------------------------
	public int getVrtImageCount()
	{
		return ny;
	}


	//!------------------------------------------------------------------------------------------
	public int getImageIndex()
	{
		return imageIndex;
	}


	//!------------------------------------------------------------------------------------------
	public void setImageIndex(int index)
	{
		// Out-of-range values, negatives included, are ignored and the previous frame stays.
		if (index >= 0 && index < nx*ny)
			imageIndex = index;
	}


	//!------------------------------------------------------------------------------------------
	public void update(Graphics g, ImageObserver o)
	{
		//------------------------------------------------------------------------------------------
		// lost contents fix up
		//------------------------------------------------------------------------------------------
		if (gfx.isFocused() && image != null && image instanceof VolatileImage && ((VolatileImage)image).contentsLost() == true)
		{
			// release image from manager
			ImageManager.unloadManagedImage(file);

			Debugger.println("ImageAnimation.update: image contents lost", 1);

			// continue loading
			image = ImageManager.loadManagedImage(file, true);
			// The fresh image replaces the lost one before it is drawn below in this same call.
			Debugger.println("ImageAnimation.update: image contents reloaded", 1);
		}

		//------------------------------------------------------------------------------------------
		// updating image
		//------------------------------------------------------------------------------------------
		if (nx > 0 && ny > 0)
		{
			int w = getWidth();
			int h = getHeight();

			// cell of the current frame in the image grid
			int x = imageIndex % nx;
			// With nx = 4, index 6 gives column 2, row 1; for 32x32 cells the source rectangle
			// runs from (64,32) to (96,64).
			int y = imageIndex / nx;

			// drawing
			g.drawImage(image, 0, 0, w, h, x*w, y*h, x*w + w, y*h + h, o);
		}
		else
		{
			// Draws the whole image unscaled at the origin.
			g.drawImage(image, 0, 0, o);
		}
	}


	//!------------------------------------------------------------------------------------------
	public void handleKeyEvent(KeyEvent e)
	{
	}


	//!------------------------------------------------------------------------------------------
	public void handleMouseEvent(MouseEvent e)
	{
	}


	//!------------------------------------------------------------------------------------------
	public void handleFocusEvent(FocusEvent e)
	{
	}
}

//==================================================================================================
//
//==================================================================================================
