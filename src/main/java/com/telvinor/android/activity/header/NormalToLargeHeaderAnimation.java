/*
 * Animates the header from the normal variant to the large one in two phases: the normal header
 * slides out to the right while the space beneath it grows to the large header's height, then the
 * large header slides in from the left. Both Animation objects are started on headerBackground but
 * serve only as frame timers, since their applyTransformation callbacks rewrite the margins of
 * other views on each frame. forward and rewind first reset every view to the start of their path,
 * then chain the two animations through an end listener. rewind reuses the same transformations
 * with a reversed interpolator, so each phase runs from its end state back to its start.
 */
package com.telvinor.android.activity.header;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class NormalToLargeHeaderAnimation extends HeaderAnimationGroup
{
    /**
     * Milliseconds per phase for each pixel of maxWidth, e.g. maxWidth 1080 gives 135 ms per phase
     * and 270 ms in total.
     */
    private static final double MOVEMENT_SPEED = 0.125;

    /**
     * Driven by interpolated time t from 0 to 1; every margin is computed from resting values,
     * never from the previous frame, so reversed time retraces exactly the same path.
     */
    private Animation moveOutNormalHeader = new Animation()
    {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            RelativeLayout.LayoutParams nhlp = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();

            // Left margin grows and right margin shrinks by the same amount R+W, sliding the
            // header right by its own width plus its right margin: with W 300 and both margins 0,
            // t 0.5 gives left 150 and right -150, and t 1 leaves it fully past the right edge.
            nhlp.leftMargin = (int) (normalHeaderLayout.getLeftMargin() + (normalHeaderLayout.getRightMargin() + normalHeaderLayout.getDimensions().x)
                    * interpolatedTime);
            nhlp.rightMargin = (int) (normalHeaderLayout.getRightMargin() - (normalHeaderLayout.getRightMargin() + normalHeaderLayout
                    .getDimensions().x) * interpolatedTime);
            nhlp.topMargin = normalHeaderLayout.getTopMargin();
            // Bottom margin grows by the large header's extra height and bottom margin, ending at
            // largeHeight - normalHeight + largeBottomMargin, which is the value rewind starts
            // from.
            nhlp.bottomMargin = (int) (normalHeaderLayout.getBottomMargin() + (largeHeaderLayout.getDimensions().y - normalHeaderLayout
                    .getDimensions().y + largeHeaderLayout.getBottomMargin() - normalHeaderLayout.getBottomMargin()) * interpolatedTime);
            normalHeader.setLayoutParams(nhlp);

            RelativeLayout.LayoutParams bglp = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
            // The background tracks the animated bottom margin: the height stacked from the top
            // header down through the normal header, minus maxHeight; e.g. a stack of 150 with
            // maxHeight 400 gives -250, and the value increases as the bottom margin grows.
            bglp.topMargin = topHeaderLayout.getTopMargin() + topHeaderLayout.getDimensions().y + topHeaderLayout.getBottomMargin()
                    + normalHeaderLayout.getTopMargin() + normalHeaderLayout.getDimensions().y + nhlp.bottomMargin - maxHeight;

            bglp.bottomMargin = 0;

            headerBackground.setLayoutParams(bglp);
        }
    };

    private Animation moveInLargeHeader = new Animation()
    {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            RelativeLayout.LayoutParams nhlp = (RelativeLayout.LayoutParams) largeHeader.getLayoutParams();

            // Left margin runs from -W at t 0 to the resting left margin at t 1, and right margin
            // from L+W+R down to R, so the large header keeps its width while it slides in from
            // the left; with L and R 0 and W 300, t 0.5 gives left -150 and right 150.
            nhlp.leftMargin = (int) ((largeHeaderLayout.getLeftMargin() + largeHeaderLayout.getDimensions().x) * interpolatedTime - largeHeaderLayout
                    .getDimensions().x);
            nhlp.rightMargin = (int) (largeHeaderLayout.getLeftMargin()
                    + largeHeaderLayout.getDimensions().x
                    + largeHeaderLayout.getRightMargin()
                    - (largeHeaderLayout.getLeftMargin() + largeHeaderLayout.getDimensions().x) * interpolatedTime);
            nhlp.topMargin = largeHeaderLayout.getTopMargin();
            nhlp.bottomMargin = largeHeaderLayout.getBottomMargin();

            largeHeader.setLayoutParams(nhlp);
        }
    };

    @Override
    public void forward(Animation.AnimationListener finish)
    {
        // Resets every view to the start of the forward path so the animation begins from known
        // values regardless of earlier runs.
        RelativeLayout.LayoutParams thlp = (RelativeLayout.LayoutParams) topHeader.getLayoutParams();
        RelativeLayout.LayoutParams lhlp = (RelativeLayout.LayoutParams) largeHeader.getLayoutParams();
        RelativeLayout.LayoutParams nhlp = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();
        RelativeLayout.LayoutParams bglp = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();

        topHeader.setVisibility(View.VISIBLE);
        normalHeader.setVisibility(View.VISIBLE);
        largeHeader.setVisibility(View.GONE);
        smallHeader.setVisibility(View.GONE);
        headerBackground.setVisibility(View.VISIBLE);

        thlp.leftMargin = topHeaderLayout.getLeftMargin();
        thlp.rightMargin = topHeaderLayout.getRightMargin();
        thlp.topMargin = topHeaderLayout.getTopMargin();
        thlp.bottomMargin = topHeaderLayout.getBottomMargin();

        nhlp.leftMargin = normalHeaderLayout.getLeftMargin();
        nhlp.rightMargin = normalHeaderLayout.getRightMargin();
        nhlp.topMargin = normalHeaderLayout.getTopMargin();
        nhlp.bottomMargin = normalHeaderLayout.getBottomMargin();
        normalHeader.setPadding(normalHeaderLayout.getLeftPadding(), normalHeaderLayout.getTopPadding(), normalHeaderLayout.getRightPadding(),
                normalHeaderLayout.getBottomPadding());

        // Parks the large header just off the left edge, matching moveInLargeHeader at t 0.
        lhlp.leftMargin = -largeHeaderLayout.getDimensions().x;
        lhlp.rightMargin = largeHeaderLayout.getLeftMargin() + largeHeaderLayout.getDimensions().x + largeHeaderLayout.getRightMargin();
        lhlp.topMargin = largeHeaderLayout.getTopMargin();
        lhlp.bottomMargin = largeHeaderLayout.getBottomMargin();

        // Same formula moveOutNormalHeader uses at t 0, so the first frame does not jump.
        bglp.topMargin = topHeaderLayout.getTopMargin() + topHeaderLayout.getDimensions().y + topHeaderLayout.getBottomMargin()
                + normalHeaderLayout.getTopMargin() + normalHeaderLayout.getDimensions().y + normalHeaderLayout.getBottomMargin() - maxHeight;

        bglp.leftMargin = 0;
        bglp.rightMargin = 0;
        bglp.bottomMargin = 0;

        topHeader.setLayoutParams(thlp);
        largeHeader.setLayoutParams(lhlp);
        normalHeader.setLayoutParams(nhlp);
        headerBackground.setLayoutParams(bglp);

        // Listeners are set on every call because forward and rewind share these two Animation
        // objects, and each call replaces the other's chain.
        moveOutNormalHeader.setInterpolator(new ForwardInterpolator());
        moveOutNormalHeader.setDuration((long) (maxWidth * MOVEMENT_SPEED));
        moveOutNormalHeader.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }


            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }


            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Swaps which header is shown between phases before starting phase two, so finish
                // fires only once the large header has arrived.
                normalHeader.setVisibility(View.GONE);
                largeHeader.setVisibility(View.VISIBLE);

                headerBackground.startAnimation(moveInLargeHeader);
            }
        });

        moveInLargeHeader.setInterpolator(new ForwardInterpolator());
        moveInLargeHeader.setDuration((long) (maxWidth * MOVEMENT_SPEED));
        moveInLargeHeader.setAnimationListener(finish);

        headerBackground.startAnimation(moveOutNormalHeader);
    }

    @Override
    public void rewind(Animation.AnimationListener finish)
    {
        RelativeLayout.LayoutParams thlp = (RelativeLayout.LayoutParams) topHeader.getLayoutParams();
        RelativeLayout.LayoutParams lhlp = (RelativeLayout.LayoutParams) largeHeader.getLayoutParams();
        RelativeLayout.LayoutParams nhlp = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();
        RelativeLayout.LayoutParams bglp = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();

        topHeader.setVisibility(View.VISIBLE);
        normalHeader.setVisibility(View.GONE);
        largeHeader.setVisibility(View.VISIBLE);
        smallHeader.setVisibility(View.GONE);
        headerBackground.setVisibility(View.VISIBLE);

        thlp.leftMargin = topHeaderLayout.getLeftMargin();
        thlp.rightMargin = topHeaderLayout.getRightMargin();
        thlp.topMargin = topHeaderLayout.getTopMargin();
        thlp.bottomMargin = topHeaderLayout.getBottomMargin();

        // Starts the normal header where moveOutNormalHeader leaves it at t 1: past the right
        // edge, with the enlarged bottom margin.
        nhlp.leftMargin = normalHeaderLayout.getLeftMargin() + normalHeaderLayout.getDimensions().x + normalHeaderLayout.getRightMargin();
        nhlp.rightMargin = -normalHeaderLayout.getDimensions().x;
        nhlp.topMargin = normalHeaderLayout.getTopMargin();
        nhlp.bottomMargin = largeHeaderLayout.getDimensions().y - normalHeaderLayout.getDimensions().y + largeHeaderLayout.getBottomMargin();
        normalHeader.setPadding(normalHeaderLayout.getLeftPadding(), normalHeaderLayout.getTopPadding(), normalHeaderLayout.getRightPadding(),
                normalHeaderLayout.getBottomPadding());

        lhlp.leftMargin = largeHeaderLayout.getLeftMargin();
        lhlp.rightMargin = largeHeaderLayout.getRightMargin();
        lhlp.topMargin = largeHeaderLayout.getTopMargin();
        lhlp.bottomMargin = largeHeaderLayout.getBottomMargin();

        // The background gets zero margins here and is repositioned only in the second phase, when
        // moveOutNormalHeader recalculates its top margin on each frame.
        bglp.topMargin = 0;
        bglp.leftMargin = 0;
        bglp.rightMargin = 0;
        bglp.bottomMargin = 0;

        topHeader.setLayoutParams(thlp);
        largeHeader.setLayoutParams(lhlp);
        normalHeader.setLayoutParams(nhlp);
        headerBackground.setLayoutParams(bglp);

        // ReverseInterpolator feeds t from 1 down to 0, and the phase order is reversed too: the
        // large header slides out first, and finish is attached to the normal header's return.
        moveOutNormalHeader.setInterpolator(new ReverseInterpolator());
        moveOutNormalHeader.setDuration((long) (maxWidth * MOVEMENT_SPEED));
        moveOutNormalHeader.setAnimationListener(finish);

        moveInLargeHeader.setInterpolator(new ReverseInterpolator());
        moveInLargeHeader.setDuration((long) (maxWidth * MOVEMENT_SPEED));
        moveInLargeHeader.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }


            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }


            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Once the large header is off the left edge, the normal header is shown and
                // slides back in from the right.
                normalHeader.setVisibility(View.VISIBLE);
                largeHeader.setVisibility(View.GONE);

                headerBackground.startAnimation(moveOutNormalHeader);
            }
        });

        headerBackground.startAnimation(moveInLargeHeader);
    }

}
