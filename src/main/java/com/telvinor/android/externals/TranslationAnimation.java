/*
 * An Animation that moves and rotates one view over a fixed 300 ms. It interpolates linearly
 * between the from and to values on each frame. On Honeycomb and later it sets the view's
 * translation and rotation; on older versions it moves the view by changing RelativeLayout
 * margins, and rotation is not applied there.
 */
package com.telvinor.android.externals;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class TranslationAnimation extends Animation {

    private View layout;
    private float toX;
    private float fromX;
    private float toY;
    private float fromY;
    private int toRotation;
    private int fromRotation;

    /**
     * Arguments come in from-X, from-Y, to-X, to-Y, from-rotation, to-rotation order.
     */
    public TranslationAnimation(View targetLayout, float fX, float fY, float tX, float tY, int fRotation, int tRotation) {
        this.layout = targetLayout;
        this.fromY = fY;
        this.toY = tY;
        this.fromX = fX;
        this.toX = tX;
        this.fromRotation = fRotation;
        this.toRotation = tRotation;
        setDuration(300);
    }

    @SuppressLint("NewApi")
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation, e.g. from 0 to 100 at time 0.25 gives 25.
        float xPos = fromX + (toX - fromX) * interpolatedTime;
        float yPos = fromY + (toY - fromY) * interpolatedTime;
        // Rotation is truncated to whole degrees.
        int rotation = (int) (fromRotation + (toRotation - fromRotation) * interpolatedTime);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            layout.setRotation(rotation);
            layout.setTranslationX(xPos);
            layout.setTranslationY(yPos);
        } else {
            // Older devices fall back to moving the view through its margins
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            p.leftMargin = (int) xPos;
            p.topMargin = (int) yPos;
            layout.setLayoutParams(p);
        }

    }
}
