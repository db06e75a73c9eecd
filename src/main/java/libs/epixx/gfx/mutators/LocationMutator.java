/*
 * Moves an animation over time according to a sequence of location keyframes, each lasting its own
 * duration. At exactly the total length it places the animation at the last keyframe's stop point.
 * Otherwise it adds up durations until it reaches the keyframe active at the given time, and
 * either interpolates linearly from start to stop or follows a quarter ellipse between them. If
 * the time is past every keyframe, the location is left unchanged.
 */
package libs.epixx.gfx.mutators;

import java.awt.Point;

import libs.epixx.gfx.Animation;
import libs.epixx.gfx.Mutator;
import libs.epixx.gfx.MutatorListener;

/**
 * Location Mutator
 */
public class LocationMutator extends Mutator
{

    public LocationMutator(Animation component, MutatorListener listener)
    {
        super(component, listener);
    }

    @Override
    public void mutate(long time)
    {
        int numKeyframes = getKeyFrames();

        if (time == getLength()) // last keyframe
        {
            LocationKeyFrame frame = (LocationKeyFrame) getKeyFrame(numKeyframes - 1);
            getAnimation().setLocation(frame.getStopX(), frame.getStopY());

            return;
        }

        // otherwise de-multiplex timeline

        long last = 0;

        for (int i = 0; i < numKeyframes; i++)
        {
            LocationKeyFrame frame = (LocationKeyFrame) getKeyFrame(i);

            // A keyframe covers the half-open span from last to last plus its time, so a
            // zero-length keyframe is never selected here.
            if (last + frame.getTime() > time)
            {
                int startX = frame.getStartX();
                int startY = frame.getStartY();
                int stopX = frame.getStopX();
                int stopY = frame.getStopY();
                
                // The ellipse radii are the horizontal and vertical distances between start and
                // stop. With start (0,0) and stop (100,50), a is 100 and b is 50.
                int a = Math.abs(stopX - startX);
                int b = Math.abs(stopY - startY);
                
                double f = fraction(time - last, frame.getTime());
                
                if (frame.isElliptical()) // elliptical motion
                {
                    Point point = null;
                    
                    // Each of the eight branches puts the centre at one of the two corners of the
                    // start/stop bounding box that are neither point, either (startX, stopY) or
                    // (stopX, startY). Start and stop then sit on the ellipse's axes, and the
                    // angle pair picks the quarter and the direction swept as f goes from 0 to 1.
                    if (frame.isClockwise())
                    {
                        if (stopY > startY)
                        {
                            if (stopX > startX)
                                point = getEllipseLocation(startX, stopY, a, b, 0, 90, f);
                            else
                                 point = getEllipseLocation(stopX, startY, a, b, 90, 180, f); 
                        }
                        else
                        {
                            if (stopX > startX)
                                 point = getEllipseLocation(stopX, startY, a, b, 270, 360, f);
                            else
                                 point = getEllipseLocation(startX, stopY, a, b, 180, 270, f);
                        }
                    }
                    else // counter clockwise motion
                    {
                        if (stopY > startY)
                        {
                            if (stopX > startX)
                                 point = getEllipseLocation(stopX, startY, a, b, 270, 180, f);
                            else
                                 point = getEllipseLocation(startX, stopY, a, b, 0, -90, f);
                        }
                        else
                        {
                            if (stopX > startX)
                                 point = getEllipseLocation(startX, stopY, a, b, 180, 90, f);
                            else
                                 point = getEllipseLocation(stopX, startY, a, b, 90, 0, f);
                        }
                    }
                    
                    // If none of the branches produced a point, the location is left as it was.
                    if (point != null) // on ellipse
                        getAnimation().setLocation(point.x, point.y);
                }
                else // linear motion
                {
                    // interpolation
                    int x = (int) (startX + (stopX - startX) * fraction(time - last, frame.getTime()));
                    // With start (0,0), stop (100,50) and a fraction of 0.25, this gives x 25 and
                    // y 12, because the cast to int drops the fraction of a pixel.
                    int y = (int) (startY + (stopY - startY) * fraction(time - last, frame.getTime()));

                    getAnimation().setLocation(x, y);
                }
                
                // Only the first keyframe that covers the time is applied; later keyframes are not
                // examined.
                break;
            }

            last += frame.getTime();
        }
    }

}
