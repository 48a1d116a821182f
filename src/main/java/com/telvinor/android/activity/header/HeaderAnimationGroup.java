/*
 * Shared state for animated switches between header variants: each of the four header views is
 * paired with a HeaderLayoutParams holding its resting margins, padding and size, alongside a
 * background image and the screen bounds. The subclass in this package reads these fields without
 * null checks, so callers fill every one through the setters before calling forward or rewind.
 * Subclasses define the sequence of steps, and the two inner interpolators let one set of
 * transformation code run in either direction.
 */
package com.telvinor.android.activity.header;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds a set of animations for header transition. Subclasses must specify the order of animation.
 */
public abstract class HeaderAnimationGroup
{
    protected LinearLayout topHeader;
    /**
     * Resting geometry of topHeader; animations compute margins from these values rather than from
     * the view's current params, which they overwrite on every frame.
     */
    protected HeaderLayoutParams topHeaderLayout;
    
    protected LinearLayout smallHeader;
    protected HeaderLayoutParams smallHeaderLayout;
    
    protected LinearLayout normalHeader;
    protected HeaderLayoutParams normalHeaderLayout;
    protected LinearLayout largeHeader;
    protected HeaderLayoutParams largeHeaderLayout;
    
    protected ImageView headerBackground;
    
    /**
     * Bounds in pixels; the subclass in this package scales animation duration by maxWidth and
     * offsets the background by maxHeight.
     */
    protected int maxWidth;
    protected int maxHeight;


    /**
     * Plays the transition from its start state and hands finish to the last step, so it fires
     * when the whole sequence ends.
     */
    public abstract void forward(Animation.AnimationListener finish);

    /**
     * Plays the same transition in the opposite direction, again calling finish after the final
     * step.
     */
    public abstract void rewind(Animation.AnimationListener finish);

    public LinearLayout getTopHeader()
    {
        return topHeader;
    }


    public void setTopHeader(LinearLayout topHeader)
    {
        this.topHeader = topHeader;
    }


    public HeaderLayoutParams getTopHeaderLayout()
    {
        return topHeaderLayout;
    }


    public void setTopHeaderLayout(HeaderLayoutParams topHeaderLayout)
    {
        this.topHeaderLayout = topHeaderLayout;
    }


    public LinearLayout getSmallHeader()
    {
        return smallHeader;
    }


    public void setSmallHeader(LinearLayout smallHeader)
    {
        this.smallHeader = smallHeader;
    }


    public HeaderLayoutParams getSmallHeaderLayout()
    {
        return smallHeaderLayout;
    }


    public void setSmallHeaderLayout(HeaderLayoutParams smallHeaderLayout)
    {
        this.smallHeaderLayout = smallHeaderLayout;
    }


    public LinearLayout getNormalHeader()
    {
        return normalHeader;
    }


    public void setNormalHeader(LinearLayout normalHeader)
    {
        this.normalHeader = normalHeader;
    }


    public HeaderLayoutParams getNormalHeaderLayout()
    {
        return normalHeaderLayout;
    }


    public void setNormalHeaderLayout(HeaderLayoutParams normalHeaderLayout)
    {
        this.normalHeaderLayout = normalHeaderLayout;
    }


    public LinearLayout getLargeHeader()
    {
        return largeHeader;
    }


    public void setLargeHeader(LinearLayout largeHeader)
    {
        this.largeHeader = largeHeader;
    }


    public HeaderLayoutParams getLargeHeaderLayout()
    {
        return largeHeaderLayout;
    }


    public void setLargeHeaderLayout(HeaderLayoutParams largeHeaderLayout)
    {
        this.largeHeaderLayout = largeHeaderLayout;
    }


    public ImageView getHeaderBackground()
    {
        return headerBackground;
    }


    public void setHeaderBackground(ImageView headerBackground)
    {
        this.headerBackground = headerBackground;
    }


    public int getMaxWidth()
    {
        return maxWidth;
    }


    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }


    public int getMaxHeight()
    {
        return maxHeight;
    }


    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }


    /**
     * Eases time from 0 to 1 along the accelerate-decelerate curve, e.g. input 0.25 gives about
     * 0.15; that curve never goes negative, so abs leaves it unchanged.
     */
    protected class ForwardInterpolator extends AccelerateDecelerateInterpolator
    {
        @Override
        public float getInterpolation(float input)
        {
            return Math.abs(super.getInterpolation(input));
        }
    }


    /**
     * Mirrors the forward curve so it runs from 1 down to 0, e.g. input 0.25 gives about 0.85,
     * letting a transformation written for the forward direction play backwards.
     */
    protected class ReverseInterpolator extends AccelerateDecelerateInterpolator
    {
        @Override
        public float getInterpolation(float input)
        {
            return Math.abs(super.getInterpolation(input) - 1);
        }
    }

}
