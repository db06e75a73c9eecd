package libs.epixx.gfx;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferStrategy;
import java.util.LinkedList;
import java.util.Vector;

import libs.epixx.util.Debugger;

/**
 * Canvas that runs the frame loop on its own thread, draws the Animation tree, and routes AWT key,
 * mouse and focus input to animations in that tree.
 */
public class Sequencer extends Canvas implements Runnable,KeyListener,FocusListener,MouseListener,MouseMotionListener,MouseWheelListener {
    
    
    //---------------------------
    //Constants
    //---------------------------
    
    private static Cursor CURSOR=null;
    
    /**
     * Custom event id, one past AWT's MOUSE_LAST (507), so it cannot clash with a standard mouse
     * event id.
     */
    public static final int MOUSE_TICKED=508;
    
    public static final int MINIMUM_MOUSE_TICK_DELAY=50;
    public static final int DEFAULT_MOUSE_TICK_DELAY=333;
    
    
    
    //---------------------------
    //Members
    //---------------------------
    
    private Frame parent;
    private Thread thread;
    
    private boolean running;
    private boolean focused;
    
    private Animation root;
    private Color fillColor;
    
    private int sleepTime;
    private long startTime;
    private long updateTime;
    private long framesDrawn;
    private boolean fpsShown;
    
    private MouseCursor mouseCursor;
    private MouseCursor defaultCursor;
    
    private Animation mouseOver;
    private Animation focusOwner;
    private Animation focusForward;
    
    private Vector gfxTimers;
    private Vector transforms;
    
    private int mousePressX;
    private int mousePressY;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean middlePressed;
    private long mouseUpdateTime;
    private int mouseTickDelay;
    
    private Vector redrawListeners;
    private Vector mouseCursorListeners;
    
    
    
    //---------------------------
    //Constructors
    //---------------------------
    
    public Sequencer(int width,int height) {
        this(width,height,null);
    }
    
    public Sequencer(int width,int height,Frame parent) {
        this.redrawListeners=new Vector();
        this.mouseCursorListeners=new Vector();
        
        //create the blank cursor if it hasn't been created yet
        if(CURSOR==null) {
            // A 1x1 blank image hides the system cursor while a MouseCursor is drawn by the
            // sequencer. It is static and shared by all sequencers.
            CURSOR=getToolkit().createCustomCursor(ImageManager.createImage(1,1),new Point(0,0),"Blank Cursor");
        }
        
        this.parent=parent;
        
        //create the vectors for gfx timers and transforms
        this.gfxTimers=new Vector();
        this.transforms=new Vector();
        
        //create the canvas and prepare it for use
        this.setPreferredSize(new Dimension(width,height));
        // Tab and the other traversal keys reach keyPressed instead of moving AWT focus.
        this.setFocusTraversalKeysEnabled(false);
        this.setBackground(Color.black);
        this.setForeground(Color.white);
        // Rendering is active through the BufferStrategy in run(), so system paint requests are
        // ignored.
        this.setIgnoreRepaint(true);
        
        //add input listeners
        this.addKeyListener(this);
        this.addFocusListener(this);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.addMouseWheelListener(this);
        
        //set Animations graphics sequencer if it hasn't been set
        if(Animation.gfx==null) {
            // The first sequencer built becomes the shared one for Animation and ImageManager.
            // Later ones do not replace it.
            Animation.gfx=this;
        }
        
        //set the default mouse tick delay
        this.mouseTickDelay=DEFAULT_MOUSE_TICK_DELAY;
        
        //set ImageManager graphics sequencer if not set
        if(ImageManager.gfx==null) {
            ImageManager.gfx=this;
        }
    }
    
    
    
    //---------------------------
    //Thread methods
    //---------------------------
    
    //create one redraw event to reuse
    private RedrawEvent redrawEvent=new RedrawEvent(RedrawEvent.SCREEN_DRAWN,this);
    
    /**
     * One frame each pass: reorder, timers, mouse ticks, clear, draw tree, FPS, cursor, flip,
     * sleep, then redraw listeners.
     */
    public void run() {
        //start the sequencer
        this.updateTime=this.startTime=System.currentTimeMillis();
        
        // Creating the buffer strategy needs a displayable canvas, so start() must come after the
        // canvas is shown. Two buffers give page-flipped drawing via show().
        this.createBufferStrategy(2);
        
        this.running=true;
        while(running) {
            try {
                //move the queued animations to the top of their parents
                if(transforms.size()>0) {
                    Animation tmp;
                    // Only the requests taken here are cleared; one queued meanwhile waits a frame.
                    int count=transforms.size();
                    for(int index=0;index<count;index++) {
                        tmp=(Animation)transforms.elementAt(index);
                        tmp.getParent().removeChild(tmp);
                        tmp.getParent().addChild(tmp);
                    }
                    transforms.subList(0,count).clear();
                }
                
                //update the update time
                long now=System.currentTimeMillis();
                updateTime=now;
                
                //check timers
                for(int index=gfxTimers.size()-1;index>=0;index--) {
                    try {
                        GfxTimer timer=(GfxTimer)gfxTimers.elementAt(index);
                        
                        //get the listener
                        GfxTimerListener listener=timer.getListener(); 
                        
                        //get the start time and interval
                        long start=timer.getStartTime();
                        int interval=timer.getInterval();
                        
                        //check if the timer has ticked
                        if(now>=start+interval&&listener!=null) {
                            // A remove-on-tick timer gets no tick event from this branch.
                            // removeGfxTimer sends the listener the removal event instead.
                            if(timer.removeOnTick()) {
                                this.removeGfxTimer(timer);
                            }
                            else {
                                listener.handleGfxTimerEvent(new GfxTimerEvent(GfxTimerEvent.TIMER_TICKED,timer));
                                
                                //check if the events must be fired multiple times as it is overdue
                                long delay=(now-(start+interval));
                                // Catch-up for late ticks. With interval 100, start 1000 and now
                                // 1350: delay is 250 and eventTicks is 2, so three events fire in
                                // all (for 1100, 1200 and 1300), and start becomes 1350-50=1300 so
                                // the phase is kept.
                                long eventTicks=delay/interval;
                                for(int ticks=0;ticks<eventTicks;ticks++) {
                                    listener.handleGfxTimerEvent(new GfxTimerEvent(GfxTimerEvent.TIMER_TICKED,timer));
                                }   
                                
                                timer.setStartTime(now-(delay%interval));
                            }
                        }
                    }
                    catch(Exception e) {
                        // A failing timer is logged, and the other timers still run.
                        Debugger.printStackTrace(e,2);
                    }
                }
                
                //process mouse ticks
                Animation mouseOver=this.mouseOver;
                // While a button stays down over mouseOver, a MOUSE_TICKED event is sent every
                // mouseTickDelay ms at the last press or drag position. It is translated into the
                // animation's local coordinates.
                if(mouseOver!=null&&now>mouseUpdateTime+mouseTickDelay) {
                    if(leftPressed) {
                        MouseEvent innerEvent=new MouseEvent(this,MOUSE_TICKED,now,MouseEvent.BUTTON1_DOWN_MASK,mousePressX,mousePressY,1,false,MouseEvent.BUTTON1);
                        innerEvent.translatePoint(-mouseOver.getAbsoluteX(),-mouseOver.getAbsoluteY());
                        mouseOver.processMouseEvent(innerEvent);
                    }
                    if(middlePressed) {
                        MouseEvent innerEvent=new MouseEvent(this,MOUSE_TICKED,now,MouseEvent.BUTTON2_DOWN_MASK,mousePressX,mousePressY,1,false,MouseEvent.BUTTON2);
                        innerEvent.translatePoint(-mouseOver.getAbsoluteX(),-mouseOver.getAbsoluteY());
                        mouseOver.processMouseEvent(innerEvent);
                    }
                    if(rightPressed) {
                        MouseEvent innerEvent=new MouseEvent(this,MOUSE_TICKED,now,MouseEvent.BUTTON3_DOWN_MASK,mousePressX,mousePressY,1,false,MouseEvent.BUTTON3);
                        innerEvent.translatePoint(-mouseOver.getAbsoluteX(),-mouseOver.getAbsoluteY());
                        mouseOver.processMouseEvent(innerEvent);
                    }
                    
                    mouseUpdateTime=now;
                }
                
                //create two graphics objects
                BufferStrategy bs=this.getBufferStrategy();
                Graphics g=bs.getDrawGraphics();
                
                Graphics2D g2D=(Graphics2D)g.create();
                Graphics2D nextG2D=null;
                
                //clear the canvas if needed
                Color fillColor=this.fillColor;
                // With no fill colour the buffer is not cleared, so earlier frame contents may
                // show through.
                if(fillColor!=null) {
                    g2D.setColor(fillColor);
                    g2D.fillRect(0,0,this.getWidth(),this.getHeight());
                }
                
                //go through the animation tree and draw
                if(root!=null) {
                    //create a pool for parents
                    LinkedList pool=new LinkedList();
                    
                    //initialize the current animation
                    Animation current=this.root;
                    Animation top=current;
                    
                    //run the loop while there are animations
                    while(current!=null) {
                        // A hidden animation skips its mutators and drawing, and its children are
                        // never visited.
                        if(current.isVisible()) {
                            for(int index=0;index<current.getMutators();index++) {
                                Mutator mutator=current.getMutator(index);
                                if(mutator!=null&&mutator.isRunning()) {
                                    mutator.update(now);
                                }
                            }   
                            
                            // Mutators run even for zero-sized animations, but only animations
                            // with a positive width and height are drawn. A zero-sized one with
                            // children still gets the graphics its children are drawn with.
                            if(current.getWidth()>0&&current.getHeight()>0||current.getChild()!=null) {
                                //initialize the graphics object with the current transforms
                                nextG2D=(Graphics2D)g2D.create();
                                
                                //set the rendering hints
                                ImageManager.setMaxGraphicsQuality(nextG2D);
                                
                                //set the transparency
                                nextG2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)current.getAbsoluteOpacity()));
                                
                                //set the center
                                double centerX=current.getPivotX()*current.getWidth();
                                double centerY=current.getPivotY()*current.getHeight();
                                
                                //set the transforms in the graphics object
                                AffineTransform transform=new AffineTransform();
                                // Rotation and scale happen about the pivot point. With width 100
                                // and pivot 0.5, centerX is 50: the code moves to x+50, rotates
                                // and scales, then moves back by 50.
                                transform.translate(centerX+current.getX(),centerY+current.getY());
                                transform.rotate(Math.toRadians(current.getAngle()));
                                transform.scale(current.getScaleX(),current.getScaleY());
                                transform.translate(-centerX,-centerY);
                                nextG2D.transform(transform);
                                
                                //update the animation
                                if(current.getWidth()>0&&current.getHeight()>0) {
                                    current.update(nextG2D,this);
                                }
                            }
                        }
                        
                        //check if the right loop is needed
                        if(current.getNext()!=top) {
                            // Siblings form a ring, since getNext() of the last sibling returns
                            // the first (top). Before descending, the next sibling, the current
                            // ring's top and the parent's graphics are pushed in reverse, so the
                            // three removeFirst calls below pop them back as g2D, top, current.
                            if(current.getChild()!=null&&current.isVisible()) {
                                //add the parent to the pool
                                pool.addFirst(current.getNext());
                                pool.addFirst(top);
                                pool.addFirst(g2D);
                                
                                //set the top to the child
                                top=current.getChild();
                                current=top;
                                
                                //set the new graphics context
                                g2D=nextG2D;
                            }
                            else {
                                current=current.getNext();
                            }
                        }
                        else {
                            // The last sibling of a ring pushes nothing before descending. Its
                            // level has nothing left to resume, so finishing the child ring pops
                            // straight back to the grandparent level.
                            if(current.getChild()!=null&&current.isVisible()) {
                                //set the top to the child
                                top=current.getChild();
                                current=top;
                                
                                //set the new graphics context
                                g2D=nextG2D;
                            }
                            else {
                                if(pool.size()>0) {
                                    g2D=(Graphics2D)pool.removeFirst();
                                    top=(Animation)pool.removeFirst();
                                    current=(Animation)pool.removeFirst();
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    }
                }
                
                //increment the frames drawn
                this.framesDrawn++;
                
                //draw the fps if enabled
                if(fpsShown) {
                    // Average since start or the last setSleepTime. For example, 600 frames over
                    // 10000 ms shows 60. It is drawn on the raw graphics, so animation transforms
                    // do not affect it.
                    g.drawString("FPS: "+(int)(framesDrawn/(((double)(now-startTime))/1000)),20,30);
                }
                
                //draw the mouse cursor
                MouseCursor mouseCursor=this.mouseCursor;
                // The cursor is drawn last, on the untransformed graphics, so it stays above every
                // animation.
                if(mouseCursor!=null) {
                    mouseCursor.update(g,this);
                }
                
                //dispose of the graphics object
                g.dispose();
                
                //flush the buffer
                bs.show();
                
                //pause the thread
                if(sleepTime>0) {
                    // A sleep time of zero or less does not sleep. The loop only yields and runs
                    // as fast as it can.
                    Thread.sleep(sleepTime);
                }
                else {
                    Thread.yield();
                }
                
                //fire the post update event to listeners
                this.processRedrawEvent(redrawEvent);
            }
            catch(Exception e) {
                //log the exception and stop the loop
                Debugger.printStackTrace(e,2);
                // Any exception ends the loop. The thread is cleared, and start() must be called
                // again to resume.
                this.running=false;
            }
        }
        
        //clear the thread reference since the loop has ended
        this.thread=null;
    }
    
    public void start() {
        // Each call starts a new render thread. No earlier thread is stopped.
        this.thread=new Thread(this);
        this.thread.start();
    }
    
    
    
    //---------------------------
    //Accessors
    //---------------------------
    
    public Frame getParent() {
        return this.parent;
    }
    
    public Animation getRoot() {
        return this.root;
    }
    
    public Color getFillColor() {
        return this.fillColor;
    }
    
    public MouseCursor getMouseCursor() {
        return this.mouseCursor;
    }
    
    public MouseCursor getDefaultCursor() {
        return this.defaultCursor;
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    public boolean isFocused() {
        return this.focused;
    }
    
    public int getSleepTime() {
        return this.sleepTime;
    }
    
    public boolean isFpsShown() {
        return this.fpsShown;
    }
    
    public Animation getMouseOver() {
        return this.mouseOver;
    }
    
    public Animation getFocusOwner() {
        return this.focusOwner;
    }
    
    public int getMouseTickDelay() {
        return this.mouseTickDelay;
    }
    
    
    
    public void setRoot(Animation root) {
        this.root=root;
    }
    
    public void setFillColor(Color fillColor) {
        this.fillColor=fillColor;
    }
    
    public void setMouseCursor(MouseCursor mouseCursor) {
        if(mouseCursor!=null) {
            MouseCursor old=this.mouseCursor;
            if(this.mouseCursor!=null&&this.mouseCursor!=mouseCursor) {
                // The new cursor takes over the old one's position so it does not appear at its
                // own old location.
                mouseCursor.setLocation(this.mouseCursor.getX(),this.mouseCursor.getY());
            }
            this.mouseCursor=mouseCursor;
            if(old!=this.mouseCursor) {
                this.processMouseCursorEvent(new MouseCursorEvent(MouseCursorEvent.CURSOR_CHANGED,old,this.mouseCursor));
            }
        }
        else {
            MouseCursor old=this.mouseCursor;
            // A null argument resets to the default cursor. Listeners are notified only if the
            // cursor actually changed.
            if(this.mouseCursor!=null&&this.defaultCursor!=null&&this.mouseCursor!=this.defaultCursor) {
                defaultCursor.setLocation(this.mouseCursor.getX(),this.mouseCursor.getY());
            }
            this.mouseCursor=this.defaultCursor;
            if(old!=this.mouseCursor) {
                this.processMouseCursorEvent(new MouseCursorEvent(MouseCursorEvent.CURSOR_CHANGED,old,this.mouseCursor));
            }
        }
    }
    
    public void setDefaultCursor(MouseCursor defaultCursor) {
        this.defaultCursor=defaultCursor;
        
        //detect if the null is put in so that the system cursors should be displayed, otherwise show the sequencers blank cursor
        if(this.defaultCursor==null) {
            // A null default means no drawn cursor, so the system cursor is shown. Otherwise the
            // blank cursor hides it.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else {
            this.setCursor(Sequencer.CURSOR);
        }
    }
    
    public void setRunning(boolean running) {
        this.running=running;
    }
    
    public void setFocused(boolean focused) {
        this.focused=focused;
    }
    
    public void setSleepTime(int sleepTime) {
        this.sleepTime=sleepTime;
        // Restarts the FPS average so it reflects the new sleep time.
        this.updateTime=this.startTime=System.currentTimeMillis();
        this.framesDrawn=0;
    }
    
    public void setFpsShown(boolean fpsShown) {
        this.fpsShown=fpsShown;
    }
    
    public void requestFocus(Animation child) {
        if(this.focusOwner!=null) {
            this.focusOwner.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST,false,null));
        }
        if(child!=null) {
            child.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_GAINED,false,null));
        }
        
        //check if the focus needs to be forwared to something else
        if(focusForward!=null) {
            // Forwarding is set when a child calls forwardFocusTo while handling its FOCUS_GAINED.
            // That child then loses focus at once, and the forward target becomes the owner
            // without a FOCUS_GAINED event from here.
            child.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST,false,null));
            this.focusOwner=focusForward;
            focusForward=null;
        }
        else {
            this.focusOwner=child;
        }
    }
    
    public void forwardFocusTo(Animation child) {
        this.focusForward=child;
    }
    
    public void setMouseTickDelay(int mouseTickDelay) {
        // Values below 50 ms are raised to 50.
        if(mouseTickDelay>=MINIMUM_MOUSE_TICK_DELAY) {
            this.mouseTickDelay=mouseTickDelay;
        }
        else {
            this.mouseTickDelay=MINIMUM_MOUSE_TICK_DELAY;
        }
    }
    
    
    
    //---------------------------
    //Helper methods
    //---------------------------
    
    public void moveTopMost(Animation animation) {
        if(animation.getParent()!=null) {
            // Parentless animations are ignored, because the reordering in run() needs a parent.
            this.transforms.add(animation);
        }
    }
    
    public String toString() {
        //check if there is a tree
        if(this.root!=null) {
            //initialize the StringBuffer
            StringBuffer buffer=new StringBuffer();
            
            //create a pool for parents
            LinkedList pool=new LinkedList();
            
            //initialize the current animation
            Animation current=this.root;
            Animation top=current;
            int depth=1;
            
            buffer.append("Sequencer list:\n");
            
            while(current!=null) {
                for(int index=0;index<depth;index++) {
                    buffer.append("  ");
                }
                buffer.append(current.toString()+"\n");
                
                //check if the right loop is needed
                if(current.getNext()!=top) {
                    if(current.getChild()!=null) {
                        //add the parent to the pool
                        pool.addFirst(current.getNext());
                        pool.addFirst(top);
                        // The depth is stored where run() stores the graphics context. It is
                        // popped first and sets the indent for the resumed siblings.
                        pool.addFirst(new Integer(depth));
                        
                        //set the top to the child
                        top=current.getChild();
                        current=top;
                        depth++;
                    }
                    else {
                        current=current.getNext();
                    }
                }
                else {
                    if(current.getChild()!=null) {
                        //set the top to the child
                        top=current.getChild();
                        current=top;
                        depth++;
                    }
                    else {
                        if(pool.size()>0) {
                            depth=((Integer)pool.removeFirst()).intValue();
                            top=(Animation)pool.removeFirst();
                            current=(Animation)pool.removeFirst();
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            
            return buffer.toString();
        }
        else {
            return "Sequencer list:\n";
        }
    }
    
    
    
    //---------------------------
    //KeyListener methods
    //---------------------------
    
    public void keyPressed(KeyEvent event) {
        if(this.focusOwner!=null) {
            this.focusOwner.processKeyEvent(event);
        }
    }
    
    public void keyReleased(KeyEvent event) {
        if(this.focusOwner!=null) {
            this.focusOwner.processKeyEvent(event);
        }
    }
    
    public void keyTyped(KeyEvent event) {
        if(this.focusOwner!=null) {
            this.focusOwner.processKeyEvent(event);
        }
    }
    
    
    
    //---------------------------
    //MouseListener methods
    //---------------------------
    
    public void mouseClicked(MouseEvent event) {
        //get the child that the event was fired from
        this.mouseOver=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(this.mouseOver!=null) {
            event.translatePoint(-this.mouseOver.getAbsoluteX(),-this.mouseOver.getAbsoluteY());
            this.mouseOver.processMouseEvent(event);
        }
    }
    
    public void mouseEntered(MouseEvent event) {
        //get the child that the event was fired from
        this.mouseOver=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(this.mouseOver!=null) {
            event.translatePoint(-this.mouseOver.getAbsoluteX(),-this.mouseOver.getAbsoluteY());
            this.mouseOver.processMouseEvent(event);
        }
    }
    
    public void mouseExited(MouseEvent event) {
        //reset the mouse cursor to the default cursor
        this.setMouseCursor(null);
        
        //get the child that the event was fired from
        this.mouseOver=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(this.mouseOver!=null) {
            event.translatePoint(-this.mouseOver.getAbsoluteX(),-this.mouseOver.getAbsoluteY());
            this.mouseOver.processMouseEvent(event);
        }
    }
    
    public void mousePressed(MouseEvent event) {
        if(event.getButton()==MouseEvent.BUTTON1) {
            this.leftPressed=true;
            // The tick clock restarts only when this is the first button held. Pressing a second
            // button keeps the current tick cadence.
            if(!this.rightPressed&&!this.middlePressed) {
                this.mouseUpdateTime=System.currentTimeMillis();
            }
        }
        else if(event.getButton()==MouseEvent.BUTTON2) {
            this.middlePressed=true;
            if(!this.leftPressed&&!this.rightPressed) {
                this.mouseUpdateTime=System.currentTimeMillis();
            }
        }
        else if(event.getButton()==MouseEvent.BUTTON3) {
            this.rightPressed=true;
            if(!this.leftPressed&&!this.middlePressed) {
                this.mouseUpdateTime=System.currentTimeMillis();
            }
        }
        this.mousePressX=event.getX();
        this.mousePressY=event.getY();
        
        //get the child that the event was fired from
        this.mouseOver=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(this.mouseOver!=null) {
            event.translatePoint(-this.mouseOver.getAbsoluteX(),-this.mouseOver.getAbsoluteY());
            this.mouseOver.processMouseEvent(event);
            
            //check the focus state
            if(this.mouseOver!=this.focusOwner&&this.mouseOver.isFocusable()) {
                //process the focus lost event to the current focus owner
                if(this.focusOwner!=null) {
                    this.focusOwner.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST,false,null));
                }
                
                //process the focus gained event to the current mouse over
                this.mouseOver.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_GAINED,false,null));
                
                //set the focus owner to the mouse over if no focus is forwarded
                if(this.focusForward!=null) {
                    // Same forwarding rule as requestFocus. The clicked animation gains focus and
                    // loses it again, and the forward target becomes the owner.
                    this.mouseOver.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST,false,null));
                    this.focusOwner=this.focusForward;
                    this.focusForward=null;
                }
                else {
                    this.focusOwner=this.mouseOver;
                }
            }
        }
    }
    
    public void mouseReleased(MouseEvent event) {
        if(event.getButton()==MouseEvent.BUTTON1) {
            this.leftPressed=false;
        }
        else if(event.getButton()==MouseEvent.BUTTON2) {
            this.middlePressed=false;
        }
        else if(event.getButton()==MouseEvent.BUTTON3) {
            this.rightPressed=false;
        }
        
        //get the child that the event was fired from
        Animation release=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(release!=null&&(release.isFocusable()||release.isClickable())) {
            // A release outside any focusable or clickable animation goes to the focus owner, so a
            // drag that ends off its target still gets its release.
            event.translatePoint(-release.getAbsoluteX(),-release.getAbsoluteY());
            release.processMouseEvent(event);
        }
        else if(this.focusOwner!=null){
            event.translatePoint(-this.focusOwner.getAbsoluteX(),-this.focusOwner.getAbsoluteY());
            this.focusOwner.processMouseEvent(event);
        }
    }
    
    
    
    //---------------------------
    //MouseMotionListener methods
    //---------------------------
    
    public void mouseMoved(MouseEvent event) {
        //get the child that the event was fired from
        Animation move=this.mouseOver(event);
        
        //check if the cursor needs to be changed
        if(move!=null&&move.getCursor()!=null) {
            // The hovered animation's cursor wins. Otherwise the default is used, and it moves to
            // the pointer in canvas coordinates.
            this.mouseCursor=move.getCursor();
        }
        else {
            this.mouseCursor=this.defaultCursor;
        }
        
        //update the mouse cursor
        if(this.mouseCursor!=null) {
            this.mouseCursor.setLocation(event.getX(),event.getY());
        }
        
        //check if the child exists and process the event
        if(move!=null) {
            event.translatePoint(-move.getAbsoluteX(),-move.getAbsoluteY());
            move.processMouseEvent(event);
        }
        
        //check if either move or mouse over has changed
        if(move!=this.mouseOver) {
            //fire mouse entered to the move component
            if(move!=null) {
                // Entered goes to the new target before exited goes to the old one. Both carry
                // canvas coordinates, not local ones.
                move.processMouseEvent(new MouseEvent((Component)event.getSource(),MouseEvent.MOUSE_ENTERED,event.getWhen(),event.getModifiers(),event.getX(),event.getY(),event.getClickCount(),event.isPopupTrigger()));
            }
            
            //fire mouse exited to the mouse over component
            if(this.mouseOver!=null) {
                this.mouseOver.processMouseEvent(new MouseEvent((Component)event.getSource(),MouseEvent.MOUSE_EXITED,event.getWhen(),event.getModifiers(),event.getX(),event.getY(),event.getClickCount(),event.isPopupTrigger()));
            }
        }
        
        //update the child
        this.mouseOver=move;
    }
    
    public void mouseDragged(MouseEvent event) {
        // Drags move the tick position, so held-button ticks follow the pointer.
        this.mousePressX=event.getX();
        this.mousePressY=event.getY();
        
        //get the child that the event was fired from
        Animation drag=this.mouseOver(event);
        
        //check if the cursor needs to be changed
        if(drag!=null&&drag.getCursor()!=null) {
            this.mouseCursor=drag.getCursor();
        }
        else {
            this.mouseCursor=this.defaultCursor;
        }
        
        //update the mouse cursor
        if(this.mouseCursor!=null) {
            this.mouseCursor.setLocation(event.getX(),event.getY());
        }
        
        //check if the child exists and process the event
        if(drag!=null) {
            event.translatePoint(-drag.getAbsoluteX(),-drag.getAbsoluteY());
            drag.processMouseEvent(event);
        }
        else if(this.focusOwner!=null){
            event.translatePoint(-this.focusOwner.getAbsoluteX(),-this.focusOwner.getAbsoluteY());
            this.focusOwner.processMouseEvent(event);
        }
        
        //check if either drag or mouse over has changed
        if(drag!=this.mouseOver) {
            //fire mouse entered to the drag component
            if(drag!=null) {
                drag.processMouseEvent(new MouseEvent((Component)event.getSource(),MouseEvent.MOUSE_ENTERED,event.getWhen(),event.getModifiers(),event.getX(),event.getY(),event.getClickCount(),event.isPopupTrigger()));
            }
            
            //fire mouse exited to the mouse over component
            if(this.mouseOver!=null) {
                this.mouseOver.processMouseEvent(new MouseEvent((Component)event.getSource(),MouseEvent.MOUSE_EXITED,event.getWhen(),event.getModifiers(),event.getX(),event.getY(),event.getClickCount(),event.isPopupTrigger()));
            }
        }
        
        //update the child
        this.mouseOver=drag;
    }
    
    
    
    //---------------------------
    //MouseWheelListener methods
    //---------------------------
    
    public void mouseWheelMoved(MouseWheelEvent event) {
        //get the child that the event was fired from
        this.mouseOver=this.mouseOver(event);
        
        //check if the child exists and process the event
        if(this.mouseOver!=null) {
            event.translatePoint(-this.mouseOver.getAbsoluteX(),-this.mouseOver.getAbsoluteY());
            this.mouseOver.processMouseEvent(event);
        }
    }
    
    
    
    //---------------------------
    //Input helper methods
    //---------------------------
    
    private Animation mouseOver(MouseEvent event) {
        //check if there is a tree
        if(this.root!=null) {
            //create a pool for parents
            LinkedList pool=new LinkedList();
            
            //initialize the current animation
            Animation current=this.root;
            Animation top=current;
            Animation mouseMove=null;
            
            //run the loop while there are animations
            while(current!=null) {
                // Hit test in draw order. The last match wins, so the animation drawn on top is
                // picked. Bounds include the right and bottom edge, use the unscaled width and
                // height, and ignore rotation. Hidden subtrees are skipped, and only focusable or
                // clickable animations can match.
                int absoluteX=current.getAbsoluteX();
                int absoluteY=current.getAbsoluteY();
                
                //check if the mouse is in range
                if(event.getX()>=absoluteX&&event.getX()<=absoluteX+current.getWidth()&&event.getY()>=absoluteY&&event.getY()<=absoluteY+current.getHeight()&&current.isVisible()&&(current.isFocusable()||current.isClickable())) {
                    //set the mouse move
                    mouseMove=current;
                }
                
                //check if the right loop is needed
                if(current.getNext()!=top) {
                    if(current.getChild()!=null&&current.isVisible()) {
                        //add the parent to the pool
                        pool.addFirst(current.getNext());
                        pool.addFirst(top);
                        
                        //set the top to the child
                        top=current.getChild();
                        current=top;
                    }
                    else {
                        current=current.getNext();
                    }
                }
                else {
                    if(current.getChild()!=null&&current.isVisible()) {
                        //set the top to the child
                        top=current.getChild();
                        current=top;
                    }
                    else {
                        if(pool.size()>0) {
                            top=(Animation)pool.removeFirst();
                            current=(Animation)pool.removeFirst();
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            
            //return the mouse over
            return mouseMove;
        }
        
        //return null since there is no tree
        return null;
    }
    
    
    
    //---------------------------
    //GFXTimer methods
    //---------------------------
    
    public int getGfxTimerCount() {
        return this.gfxTimers.size();
    }
    
    public GfxTimer getGfxTimer(int index) {
        //check if the index is within range
        if(index>=0&&index<this.gfxTimers.size()) {
            return (GfxTimer)this.gfxTimers.elementAt(index);
        }
        else {
            return null;
        }
    }
    
    public void addGfxTimer(GfxTimer gfxTimer) {
        if(gfxTimer!=null&&!this.gfxTimers.contains(gfxTimer)) {
            // The interval is counted from the moment the timer is added.
            gfxTimer.setStartTime(System.currentTimeMillis());
            this.gfxTimers.add(gfxTimer);
            if(gfxTimer.getListener()!=null) {
                gfxTimer.getListener().handleGfxTimerEvent(new GfxTimerEvent(GfxTimerEvent.TIMER_STARTED,gfxTimer));
            }
        }
    }
    
    public void removeGfxTimer(GfxTimer gfxTimer) {
        if(gfxTimer!=null&&this.gfxTimers.contains(gfxTimer)) {
            this.gfxTimers.remove(gfxTimer);
            if(gfxTimer.getListener()!=null) {
                gfxTimer.getListener().handleGfxTimerEvent(new GfxTimerEvent(GfxTimerEvent.TIMER_STOPPED,gfxTimer));
            }
        }
    }
    
    
    
    //---------------------------
    //Event methods
    //---------------------------
    
    public void addRedrawListener(RedrawListener listener) {
        if(listener!=null&&!this.redrawListeners.contains(listener)) {
            this.redrawListeners.add(listener);
        }
    }
    
    public void removeRedrawListener(RedrawListener listener) {
        if(listener!=null) {
            this.redrawListeners.remove(listener);
        }
    }
    
    public void processRedrawEvent(RedrawEvent event) {
        // The listeners are copied first, so a listener may remove itself while it is called, and
        // listeners added during dispatch are not called until the next event.
        Object[] listeners=this.redrawListeners.toArray();
        for(int index=0;index<listeners.length;index++) {
            ((RedrawListener)listeners[index]).handleRedrawEvent(event);
        }
    }
    
    public void addMouseCursorListener(MouseCursorListener listener) {
        if(listener!=null&&!this.mouseCursorListeners.contains(listener)) {
            this.mouseCursorListeners.add(listener);
        }
    }
    
    public void removeMouseCursorListener(MouseCursorListener listener) {
        if(listener!=null) {
            this.mouseCursorListeners.remove(listener);
        }
    }
    
    public void processMouseCursorEvent(MouseCursorEvent event) {
        Object[] listeners=this.mouseCursorListeners.toArray();
        for(int index=0;index<listeners.length;index++) {
            ((MouseCursorListener)listeners[index]).handleMouseCursorEvent(event);
        }
    }
    
    
    
    //---------------------------
    //FocusListener methods
    //---------------------------
    
    public void focusGained(FocusEvent event) {
        // Canvas focus changes are passed on to the current focus owner, which stays the owner.
        if(this.focusOwner!=null) {
            this.focusOwner.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_GAINED,false,null));
        }
    }
    
    public void focusLost(FocusEvent event) {
        if(this.focusOwner!=null) {
            this.focusOwner.processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST,false,null));
        }
    }
    
}
