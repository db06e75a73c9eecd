package libs.epixx.gfx;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * Base of every node in a Sequencer's tree. An animation has a position
 * relative to its parent, a size, a pivot, angle, scale and opacity that the
 * sequencer applies while drawing, flags telling whether it is drawn and can
 * take input, and a list of mutators run before it is drawn.<p>
 * 
 * The children of an animation form a ring: getChild() returns the first
 * child, and getNext() of the last child returns the first one again. A
 * lone child, and an animation that was never added, return themselves.<p>
 * 
 * Subclasses draw themselves in update() and receive input through the
 * handle methods, which the process methods call.
 */
public abstract class Animation
{
	/**
	 * The shared sequencer. The first Sequencer built sets it, and it must be set before any
	 * update() or getCursor() call of the animations that read it.
	 */
	public static Sequencer gfx = null;
	
	/**
	 * Guards every change to the parent, child and next links, since the render thread walks
	 * the tree while the AWT thread may re-link it.
	 */
	private static final Object TREE_LOCK = new Object();
	
	/**
	 * Debug name, shown by toString().
	 */
	private String name;
	
	private int x, y, width, height;
	
	/**
	 * Rotation and scaling happen about the pivot, given as a fraction of the size.
	 */
	private double pivotX, pivotY;
	private double angle;
	private double scaleX, scaleY;
	private double opacity;
	
	private boolean visible;
	private boolean enabled;
	private boolean focusable;
	private boolean clickable;
	
	private MouseCursor cursor;
	
	private Animation parent;
	private Animation child;
	private Animation next;
	
	private Vector<Mutator> mutators;
	
	/**
	 * Constructs a visible, enabled animation with no size at (0, 0), scale 1,
	 * angle 0, opacity 1 and a centred pivot. It is neither focusable nor
	 * clickable.
	 */
	public Animation(String name)
	{
		// Fields are assigned directly: subclasses override the setters and their overrides read
		// fields that are still null while this constructor runs.
		this.name = name;
		this.pivotX = 0.5;
		this.pivotY = 0.5;
		this.angle = 0.0;
		this.scaleX = 1.0;
		this.scaleY = 1.0;
		this.opacity = 1.0;
		this.visible = true;
		this.enabled = true;
		this.focusable = false;
		this.clickable = false;
		this.next = this;
		this.mutators = new Vector<Mutator>();
	}
	
	
	
	//---------------------------
	//Geometry
	//---------------------------
	
	/**
	 * Returns the left edge in the parent's coordinates.
	 */
	public int getX() { return x; }
	
	/**
	 * Returns the top edge in the parent's coordinates.
	 */
	public int getY() { return y; }
	
	/**
	 * Returns the unscaled width.
	 */
	public int getWidth() { return width; }
	
	/**
	 * Returns the unscaled height.
	 */
	public int getHeight() { return height; }
	
	/**
	 * Sets the left edge in the parent's coordinates.
	 */
	public void setX(int x) { this.x = x; }
	
	/**
	 * Sets the top edge in the parent's coordinates.
	 */
	public void setY(int y) { this.y = y; }
	
	/**
	 * Sets the unscaled width.
	 */
	public void setWidth(int width) { this.width = width; }
	
	/**
	 * Sets the unscaled height.
	 */
	public void setHeight(int height) { this.height = height; }
	
	/**
	 * Sets the size, keeping the location. Goes through setBounds, so an
	 * overriding setBounds sees the change.
	 */
	public void setSize(int width, int height)
		{ setBounds(getX(), getY(), width, height); }
	
	/**
	 * Sets the location in the parent's coordinates, keeping the size. Goes
	 * through setBounds, so an overriding setBounds sees the change.
	 */
	public void setLocation(int x, int y)
		{ setBounds(x, y, getWidth(), getHeight()); }
	
	/**
	 * Sets the location and the size.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Returns the left edge in the root's coordinates: the sum of the x of
	 * this animation and of all its ancestors. Scale, angle and pivot are
	 * ignored.
	 */
	public int getAbsoluteX()
	{
		int absoluteX = getX();
		
		for (Animation a = getParent(); a != null; a = a.getParent())
		{
			absoluteX += a.getX();
		}
		
		return absoluteX;
	}
	
	/**
	 * Returns the top edge in the root's coordinates: the sum of the y of
	 * this animation and of all its ancestors. Scale, angle and pivot are
	 * ignored.
	 */
	public int getAbsoluteY()
	{
		int absoluteY = getY();
		
		for (Animation a = getParent(); a != null; a = a.getParent())
		{
			absoluteY += a.getY();
		}
		
		return absoluteY;
	}
	
	
	
	//---------------------------
	//Transforms
	//---------------------------
	
	/**
	 * Returns the x of the pivot as a fraction of the width.
	 */
	public double getPivotX() { return pivotX; }
	
	/**
	 * Returns the y of the pivot as a fraction of the height.
	 */
	public double getPivotY() { return pivotY; }
	
	/**
	 * Returns the rotation about the pivot in degrees.
	 */
	public double getAngle() { return angle; }
	
	/**
	 * Returns the horizontal scale about the pivot.
	 */
	public double getScaleX() { return scaleX; }
	
	/**
	 * Returns the vertical scale about the pivot.
	 */
	public double getScaleY() { return scaleY; }
	
	/**
	 * Returns the opacity the animation is drawn with: its own opacity times
	 * that of all its ancestors, each taken within 0 to 1.
	 */
	public double getAbsoluteOpacity()
	{
		double absoluteOpacity = 1.0;
		
		for (Animation a = this; a != null; a = a.getParent())
		{
			// Each factor is kept within 0 to 1, so the product is too, as AlphaComposite
			// requires.
			double o = a.opacity;
			
			if (!(o > 0.0))
			{
				o = 0.0;
			}
			else if (o > 1.0)
			{
				o = 1.0;
			}
			
			absoluteOpacity *= o;
		}
		
		return absoluteOpacity;
	}
	
	/**
	 * Sets the point that rotation and scaling happen about, as fractions of
	 * the width and height. 0.5 is the centre.
	 */
	public void setPivot(double pivotX, double pivotY)
	{
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}
	
	/**
	 * Sets the rotation about the pivot in degrees.
	 */
	public void setAngle(double angle) { this.angle = angle; }
	
	/**
	 * Sets the horizontal and vertical scale about the pivot.
	 */
	public void setScale(double scaleX, double scaleY)
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	/**
	 * Sets the opacity, from 0 (invisible) to 1 (opaque). It is multiplied
	 * with the opacity of the ancestors.
	 */
	public void setOpacity(double opacity) { this.opacity = opacity; }
	
	
	
	//---------------------------
	//Flags
	//---------------------------
	
	/**
	 * Returns true if the animation and its children are drawn, run their
	 * mutators and can be hit by the mouse.
	 */
	public boolean isVisible() { return visible; }
	
	/**
	 * Returns true if the animation is enabled.
	 */
	public boolean isEnabled() { return enabled; }
	
	/**
	 * Returns true if the animation can be hit by the mouse and takes the
	 * focus when pressed.
	 */
	public boolean isFocusable() { return focusable; }
	
	/**
	 * Returns true if the animation can be hit by the mouse.
	 */
	public boolean isClickable() { return clickable; }
	
	/**
	 * Shows or hides the animation together with its children.
	 */
	public void setVisible(boolean visible) { this.visible = visible; }
	
	/**
	 * Enables or disables the animation. Subclasses decide what a disabled
	 * animation draws and which input it ignores.
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	
	/**
	 * Sets whether the animation can be hit by the mouse and take the focus.
	 */
	public void setFocusable(boolean focusable) { this.focusable = focusable; }
	
	/**
	 * Sets whether the animation can be hit by the mouse.
	 */
	public void setClickable(boolean clickable) { this.clickable = clickable; }
	
	
	
	//---------------------------
	//Cursor
	//---------------------------
	
	/**
	 * Returns the cursor shown while the mouse is over the animation, or null
	 * for the sequencer's default cursor.
	 */
	public MouseCursor getCursor() { return cursor; }
	
	/**
	 * Sets the cursor shown while the mouse is over the animation. Null
	 * means the sequencer's default cursor.
	 */
	public void setCursor(MouseCursor cursor) { this.cursor = cursor; }
	
	
	
	//---------------------------
	//Tree
	//---------------------------
	
	/**
	 * Returns the parent, or null for an animation that was never added. An
	 * animation removed from its parent still returns that parent.
	 */
	public Animation getParent()
	{
		synchronized (TREE_LOCK)
		{
			return parent;
		}
	}
	
	/**
	 * Returns the first child, or null if there are no children.
	 */
	public Animation getChild()
	{
		synchronized (TREE_LOCK)
		{
			return child;
		}
	}
	
	/**
	 * Returns the next sibling. The last child returns the first one, and a
	 * lone child or an animation that was never added returns itself.
	 */
	public Animation getNext()
	{
		synchronized (TREE_LOCK)
		{
			return next;
		}
	}
	
	/**
	 * Adds the animation as the last child, which is drawn last and so on
	 * top. It must not be a child of any animation at the time.
	 */
	public void addChild(Animation a)
	{
		if (a == null || a == this)
		{
			return;
		}
		
		synchronized (TREE_LOCK)
		{
			a.parent = this;
			
			if (child == null)
			{
				a.next = a;
				child = a;
			}
			else
			{
				Animation last = child;
				
				while (last.next != child)
				{
					last = last.next;
				}
				
				// The new child closes the ring, so the last sibling now leads to it and it
				// leads back to the first.
				a.next = child;
				last.next = a;
			}
		}
	}
	
	/**
	 * Removes the child from the children. Its getParent() still returns
	 * this animation afterwards, so it can be added back in one step.
	 */
	public void removeChild(Animation a)
	{
		if (a == null)
		{
			return;
		}
		
		synchronized (TREE_LOCK)
		{
			if (child == null)
			{
				return;
			}
			
			Animation previous = child;
			
			while (previous.next != a)
			{
				previous = previous.next;
				
				// Back at the first child without finding it: not a child of this animation.
				if (previous == child)
				{
					return;
				}
			}
			
			if (a.next == a)
			{
				child = null;
			}
			else
			{
				previous.next = a.next;
				
				if (child == a)
				{
					child = a.next;
				}
			}
			
			// The removed child's own next link is left as it was, so a walk standing on it
			// carries on into its former siblings.
		}
	}
	
	
	
	//---------------------------
	//Mutators
	//---------------------------
	
	/**
	 * Adds a mutator. Mutators add themselves when they are constructed.
	 */
	public void addMutator(Mutator m)
	{
		if (m != null && !mutators.contains(m))
		{
			mutators.add(m);
		}
	}
	
	/**
	 * Removes a mutator, so it is no longer updated.
	 */
	public void removeMutator(Mutator m)
	{
		if (m != null)
		{
			mutators.remove(m);
		}
	}
	
	/**
	 * Returns the number of mutators.
	 */
	public int getMutators() { return mutators.size(); }
	
	/**
	 * Returns the mutator at the index, or null if the index is out of range.
	 */
	public Mutator getMutator(int index)
	{
		synchronized (mutators)
		{
			if (index >= 0 && index < mutators.size())
			{
				return mutators.elementAt(index);
			}
			else
			{
				return null;
			}
		}
	}
	
	
	
	//---------------------------
	//Events
	//---------------------------
	
	/**
	 * Passes a mouse event, already in local coordinates, to handleMouseEvent.
	 */
	public void processMouseEvent(MouseEvent e) { handleMouseEvent(e); }
	
	/**
	 * Passes a key event to handleKeyEvent.
	 */
	public void processKeyEvent(KeyEvent e) { handleKeyEvent(e); }
	
	/**
	 * Passes a focus event to handleFocusEvent.
	 */
	public void processFocusEvent(FocusEvent e) { handleFocusEvent(e); }
	
	/**
	 * Draws this animation only, not its children, at (0, 0) with its width
	 * and height. The graphics are already moved, rotated, scaled and made
	 * translucent.
	 */
	public abstract void update(Graphics g, ImageObserver o);
	
	/**
	 * Handles a key event sent while the animation has the focus. It is
	 * called whether or not the animation is enabled.
	 */
	public abstract void handleKeyEvent(KeyEvent e);
	
	/**
	 * Handles a mouse event in local coordinates, including the sequencer's
	 * MOUSE_TICKED events. It is called whether or not the animation is
	 * enabled.
	 */
	public abstract void handleMouseEvent(MouseEvent e);
	
	/**
	 * Handles the animation gaining or losing the focus.
	 */
	public abstract void handleFocusEvent(FocusEvent e);
	
	/**
	 * Returns the debug name given to the constructor.
	 */
	public String toString() { return String.valueOf(name); }
}
