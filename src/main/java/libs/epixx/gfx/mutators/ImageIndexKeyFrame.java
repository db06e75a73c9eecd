package libs.epixx.gfx.mutators;

import libs.epixx.gfx.KeyFrame;

/**
 * One entry of an image index timeline. The constructor picks the mode: a frame array, a fixed
 * index, or a start/stop range.
 */
public class ImageIndexKeyFrame extends KeyFrame
{

    private int[] frames;
    private int imageIndex;
    private int startIndex;
    private int stopIndex;

    /**
     * A keyframe for a set of image frames.
     *
     * @param time keyframe time
     * @param frames can be null to disable
     */
    public ImageIndexKeyFrame(long time, int[] frames)
    {
        super(time);
        this.frames = frames;
        // -1 marks the index as unset, so it is not taken as a static frame.
        this.imageIndex = -1;
    }

    /**
     * A keyframe for displaying a static frame.
     *
     * @param time keyframe time
     * @param imageIndex pass in -1 to disable
     */
    public ImageIndexKeyFrame(long time, int imageIndex)
    {
        super(time);
        // Here frames stays null and start/stop stay 0.
        this.imageIndex = imageIndex;
    }

    /**
     * A keyframe for displaying a range of frames.
     *
     * @param time keyframe time
     * @param startIndex first frame index
     * @param stopIndex last frame index
     */
    public ImageIndexKeyFrame(long time, int startIndex, int stopIndex)
    {
        super(time);
        // With -1, the mutator interpolates from startIndex to stopIndex.
        this.imageIndex = -1;
        this.startIndex = startIndex;
        this.stopIndex = stopIndex;
    }
    
    /**
     * Returns the array of frame indices.
     * 
     * @return array of indices, null if not set
     */
    public int[] getFrames()
    {
        return frames;
    }

    /**
     * Returns the index of the image frame.
     * 
     * @return image index, <i>-1</i> if not set
     */
    public int getImageIndex()
    {
        return imageIndex;
    }

    /**
     * Returns the start index.
     * 
     * @return start index
     */
    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Returns the stop index.
     * 
     * @return stop index
     */
    public int getStopIndex()
    {
        return stopIndex;
    }

}
