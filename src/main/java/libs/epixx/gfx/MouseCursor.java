package libs.epixx.gfx;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Allows customizable mouse cursor graphics and simulates drag'n'drop by
 * storing an object and providing it back to mouse event return methods.
 */
public class MouseCursor
{
	/**
	 * The full sheet of one or more cursor stages, laid out in nx columns and ny rows.
	 */
	private Image image;
	private Object dragObject;
	private int imageIndex;
	private int x, y, w, h;
	private int hx, hy;
	private int nx, ny;
	
	/**
	 * Loads an image for use in the receiving graphics configuration, or 
	 * assigns the cursor image to a custom mouse cursor. Provides no hotspot 
	 * info to the cursor, so the calculated default is the pixel immediately
	 * at the top-left corner of the cursor image.<p>
	 */
	public MouseCursor(String pathFileName) throws Exception
		{ this(ImageManager.loadManagedImage(pathFileName), 0, 0, 1, 1); }
	
	/**
	 * Loads an image for use in the receiving graphics configuration, or 
	 * assigns the cursor image to a custom mouse cursor. Provides hotspot 
	 * info to the cursor.
	 */
	public MouseCursor
		(String pathFileName, int hx, int hy) throws Exception
			{ this(ImageManager.loadManagedImage(pathFileName), hx, hy, 1, 1); }
		
	/**
	 * Loads a MxN multi-stage image for use in the receiving graphics 
	 * configuration, or assigns the multi-stage cursor image to a custom mouse
	 * cursor. Multiple images may be cycle through sequentially, but are NOT 
	 * animated.
	 */
	public MouseCursor
		(String pathFileName, int hx, int hy, int nx, int ny) throws Exception
			{ this(ImageManager.loadManagedImage(pathFileName), hx, hy, nx, ny); }
	
	/**
	 * Assigns the cursor image to a custom mouse cursor.
	 */
	public MouseCursor
		(Image image, int hx, int hy) throws Exception
			{ this(image, hx, hy, 1, 1); }
	
	/**
	 * Assigns the MxN multi-stage image to a custom mouse cursor.
	 */
	public MouseCursor
		(Image image, int hx, int hy, int nx, int ny) throws Exception
	{
		// A null image, such as a failed managed load from the path constructors, makes getWidth
		// throw here.
		this.image = image;
		
		if (nx > 0 && ny > 0)
		{
			// Per-stage size comes from integer division: a 100-pixel-wide sheet with nx = 3 gives
			// w = 33, so the last pixel column is never drawn.
			w = image.getWidth(null)/nx;
			h = image.getHeight(null)/ny;
			
			this.nx = nx;
			this.ny = ny;
		}
		else
		{
			w = image.getWidth(null);
			h = image.getHeight(null);
			
			// Non-positive counts are treated as a single stage, so nx and ny are always at least
			// 1 after construction.
			this.nx = 1;
			this.ny = 1;
		}
		
		this.setHotSpotX(hx);
		this.setHotSpotY(hy);
	}
	
	/**
	 * Returns the cursor's onscreen location on the x-axis. 
	 */
	public int getX() { return x; }
	
	/**
	 * Returns the cursor's onscreen location on the y-axis. 
	 */
	public int getY() { return y; }
	
	/**
	 * Returns the width of the underlying cursor image or MxN multi-stage image.
	 */
	public int getWidth() { return w; }
	
	/**
	 * Returns the height of the underlying cursor image or MxN multi-stage image.
	 */
	public int getHeight() { return h; }
	
	/**
	 * Returns the hotspot offset on the X axis for the cursor. May be disabled
	 * if the parent component uses a default cursor image.
	 */
	public int getHotSpotX() { return hx; }
	
	/**
	 * Returns the hotspot offset on the Y axis for the cursor. May be disabled
	 * if the parent component uses a default cursor image.
	 */
	public int getHotSpotY() { return hy; }
	
	/**
	 * Returns the size of the MxN array of multi-stage cursor images. Individual
	 * graphic stages are sorted from top-left to bottom-right, as in text
	 * processing. Cursors are not "animated" per se, so rendered with 
	 * sequential images.
	 */
	public int getImageCount() { return nx*ny; }
	
	/**
	 * Returns the number of cursor images on each row of the image set.
	 */
	public int getHrzImageCount() { return nx; }
	
	/**
	 * Returns the number of cursor images on each column of the image set.
	 */
	public int getVrtImageCount() { return ny; }
	
	/**
	 * Returns the index of the image this cursor is rendered with using a linear
	 * mapping system. Useful if you have a value associated to the cursor that 
	 * matches the image, and need to mapp the value to the distinct image.
	 */
	public int getImageIndex() { return imageIndex; }
	
	/**
	 * Optional. May be used to hold any custom object to be returned in the
	 * parent component's mouse event method calls. Useful for more than one
	 * desired return value.
	 */
	public Object getDragObject() { return dragObject; }
	
	/**
	 * This may be called by the parent component to update the cursor's new 
	 * location on the screen. <br>
	 *
	 * NOTE: It is recommened that you call this method within the parent
	 * component's mouseMoved method, as mouseDragged will NOT get called until
	 * a drag actually takes place.
	 */
	public void setLocation(int x, int y)
		{ this.x = x; this.y = y; }
	
	/**
	 * Sets the cursor's hot spot pixel on the X-axis
	 */
	public void setHotSpotX(int hx) { this.hx = hx; }
	
	/**
	 * Sets the cursor's hot spot pixel on the Y-axis
	 */
	public void setHotSpotY(int hy) { this.hy = hy; }

	/**
	 * Sets the image index which should be rendered to the screen...values must
	 * lie within the 0 to MN-1 range of the MxN array of images in the image
	 * set.
	 */
	public void setImageIndex(int index)
	{
		// Out-of-range indexes are ignored and the previous index is kept.
		if (index >= 0 && index < nx*ny)
		{
			imageIndex = index;
		}
	}
	
	/**
	 * Sets the object for use in a drag event.
	 **/
	public void setDragObject(Object o) { dragObject = o; }
	
	/**
	 * Causes the mouse cursor to render the current stage image onto the
	 * screen, offset by its hotspot coordinates.
	 */
	public void update(Graphics g, ImageObserver i)
	{
		// Subtracting the hotspot puts the hotspot pixel, not the top-left corner, at the mouse
		// location.
		int xx = x-hx;
		int yy = y-hy;
		
		if (nx > 0 && ny > 0)
		{
			// Stages are numbered row by row: with nx = 4, index 6 is column 2, row 1, drawn from
			// source x 2w and y h.
			int xIndex = imageIndex % nx;
			int yIndex = imageIndex / nx;
		
			g.drawImage(image, xx, yy, xx+w, yy+h, 
				xIndex*w, yIndex*h, xIndex*w+w, yIndex*h+h, i);
		}
		else
		{
			g.drawImage(image, xx, yy, i);
		}
	}
}
