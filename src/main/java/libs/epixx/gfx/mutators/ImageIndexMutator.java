package libs.epixx.gfx.mutators;

import libs.epixx.gfx.Mutator;
import libs.epixx.gfx.MutatorListener;
import libs.epixx.gfx.animations.ImageAnimation;

/**
 * Frame/Image/Sprite Mutator
 */
public class ImageIndexMutator extends Mutator
{

    public ImageIndexMutator(ImageAnimation image, MutatorListener listener)
    {
        super(image, listener);
    }

    @Override
    public void mutate(long time)
    {
        int numKeyframes = getKeyFrames();

        // At exactly the end time, the last entry of the last keyframe's frames array is used, or
        // its fixed index, or else its stop index. There must be at least one keyframe.
        if (time == getLength()) // last keyframe
        {
            ImageIndexKeyFrame frame = (ImageIndexKeyFrame) getKeyFrame(numKeyframes - 1);
            int[] frames = frame.getFrames();

            if (frames != null && frames.length > 0) // stop on last of frames
                ((ImageAnimation) getAnimation()).setImageIndex(frames[frames.length - 1]);
            else if (frame.getImageIndex() >= 0) // stop on index
                ((ImageAnimation) getAnimation()).setImageIndex(frame.getImageIndex());
            else // animate to end (index)
                ((ImageAnimation) getAnimation()).setImageIndex(frame.getStopIndex());
            
            return;
        }

        // otherwise de-multiplex timeline

        long last = 0;

        for (int i = 0; i < numKeyframes; i++)
        {
            ImageIndexKeyFrame frame = (ImageIndexKeyFrame) getKeyFrame(i);

            int[] frames = frame.getFrames();
            // A non-empty frames array shares the keyframe's time equally among its entries: with
            // time 400 and frames {3, 2}, offset 250 shows 2.
            if (frames != null && frames.length > 0 && last + frame.getTime() > time) // frames provided
            {
                ((ImageAnimation) getAnimation()).setImageIndex(frames[(int) (frames.length * fraction(time - last, frame.getTime()))]);
                return;
            }

            // Keyframe times are durations, and last is where the current one starts. With
            // durations 100 and 200, time 150 falls in the second at offset 50.
            if (last + frame.getTime() > time)
            {
                if (frame.getImageIndex() >= 0) // frame provided
                {
                    ((ImageAnimation) getAnimation()).setImageIndex(frame.getImageIndex());
                    return;
                }

                // interpolation
                int start = frame.getStartIndex();
                // If the fraction is 0.5, start 2 and stop 10 give 6. The cast truncates toward
                // zero.
                int index = (int) (start + (frame.getStopIndex() - start) * fraction(time - last, frame.getTime()));
                ((ImageAnimation) getAnimation()).setImageIndex(index);

                break;
            }

            last += frame.getTime();
        }
    }

}
