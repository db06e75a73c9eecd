package libs.epixx.gfx.mutators;

import libs.epixx.gfx.KeyFrame;

/**
 * Location key frame
 */
public class LocationKeyFrame extends KeyFrame
{

    /**
     * These are positions within the parent. For elliptical motion, the start and stop distances
     * also set the ellipse axes.
     */
    private int startX;
    private int startY;
    private int stopX;
    private int stopY;
    /**
     * The clockwise flag matters only when elliptical is true.
     */
    private boolean elliptical;
    private boolean clockwise;
    
    /**
     * A key frame entry for objects to move within their parental
     * component.
     * 
     * @param time
     * @param startX
     * @param startY
     * @param stopX
     * @param stopY 
     */
    public LocationKeyFrame(long time, int startX, int startY, int stopX, int stopY)
    {
        // Elliptical and clockwise stay false, so the motion is linear. The time is this entry's
        // duration, not an absolute time.
        super(time);
        
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
    }
    
    /**
     * A key frame entry that supports elliptical motions
     * within their parental component.
     * 
     * @param time
     * @param startX
     * @param startY
     * @param stopX
     * @param stopY
     * @param elliptical <i>false</i> for linear motion (ignores clockwise flag)
     * @param clockwise
     */
    public LocationKeyFrame(long time, int startX, int startY, int stopX, int stopY, boolean elliptical, boolean clockwise)
    {
        super(time);
        
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
        this.elliptical = elliptical;
        this.clockwise = clockwise;
    }
    
    /** 
     * Returns the start x-position.
     * 
     * @return start x-position
     */
    public int getStartX()
    {
        return startX;
    }
    
    /**
     * Returns the start y-position.
     * 
     * @return start y-position
     */
    public int getStartY()
    {
        return startY;
    }
    
    /**
     * Returns the stop x-position.
     * 
     * @return stop x-position
     */
    public int getStopX()
    {
        return stopX;
    }
    
    /**
     * Returns the stop y-position.
     * 
     * @return stop y-position
     */
    public int getStopY()
    {
        return stopY;
    }
    
    /** 
     * Returns the elliptical flag.
     * 
     * @return <i>true</i> if location mutation is eliptical,
     * <i>false</i> otherwise
     */
    public boolean isElliptical()
    {
        return elliptical;
    }
    
    /** 
     * Returns the clockwise flag.
     * 
     * @return <i>true</i> if location mutation is clockwise,
     * <i>false</i> otherwise
     */
    public boolean isClockwise()
    {
        return clockwise;
    }

}
