/*
 * A horizontal on/off switch that the user can tap or drag, and that switches the host activity's
 * ordering mode. The inflated `container` sits inside an AbsoluteLayout and slides by changing its
 * `x` offset between `onPosition` (0) and the negative `offPosition`. `dispatchDraw` clips
 * everything to a rounded rectangle so that only the visible half shows. Touch handling moves the
 * container while a finger drags it and then snaps it or toggles it on release. `SlideAnimation`
 * animates the move and, when the mode differs, calls the activity on a background thread. On is
 * reported as mode 3 and off as mode 1.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

public class TakeawaySwitchButton extends RelativeLayout {

    /**
     * The sliding view, whose parent must hand out AbsoluteLayout.LayoutParams because every move
     * casts to that type and writes `x`.
     */
    private LinearLayout container;

    // the stored position on touch down
    private float mLastTouchX;
    /**
     * Holds only the fractional part of the drag that has not yet been applied as whole pixels.
     */
    private float mPosX;

    /**
     * Sum of the absolute x deltas since touch down; a total under 30 at release counts as a tap.
     */
    private float totalMoved;

    private int roundingEdge;
    // the active pointer is the one currently moving our object.
    private int mActivePointerId;
    private int INVALID_POINTER_ID = -1;

    private Path path;
    private NinePatchDrawable npd;

    // Switch button items
    private TakeawayTextView offText;
    private TakeawayTextView onText;
    private ImageView slider;
    /**
     * True means on, which maps to mode 3; false means off, which maps to mode 1.
     */
    private boolean state = true;
    private String onState;
    private String offState;
    private int small_sliderwidth;
    private int onPosition;
    /**
     * Set in setOnOffPositions as a negative offset, so valid x values run from offPosition up to
     * onPosition.
     */
    private int offPosition;
    private TakeawayActivity activity;
    private Animation slideRight;
    private Animation slideLeft;

    private boolean positionsSet = false;
    private boolean enabled;
	private float sliderSize = 24;


    /**
     * The layout params are moved to targetpos straight away, and a translate animation then plays
     * from the old spot back to zero offset. The view therefore ends where its layout already is,
     * even if the animation is cut short.
     */
    private void SlideAnimation(int startpos, int targetpos, final int mode){
    	
            // Example: startpos -240 and targetpos 0 give fromX -240, so the view first appears
            // where it was and then slides right to 0.
            TranslateAnimation animSlide = new TranslateAnimation(startpos - targetpos, 0, 0, 0);
            // calculate duration
            int duration = Math.abs(targetpos - startpos) * 2;
            // Two milliseconds per pixel, capped: a 150 px move lasts 300 ms, and a 240 px move
            // would be 480 ms but is capped at 400.
            if (duration > 400)
                duration = 400;
            animSlide.setDuration(duration);
            animSlide.setInterpolator(new BounceInterpolator());
            AbsoluteLayout.LayoutParams lparams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();

            // set new position
            lparams.x = targetpos;

            container.setLayoutParams(lparams);
	       
	        animSlide.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	                // if the ordering mode does not correspond yet, switch it in the background
	                if (mode > 0 && mode != activity.getDataset().getOrderingMode()) {
	                    // get ordering info for this state
	                    Thread getvalues = new Thread() {
	                        @Override
	                        public void run() {
	                            activity.setOrderingMode(mode, true);
	                            
	                        }
	                    };
	                    getvalues.start();
	                }
	                // The drawing cache is enabled only for the length of the animation and is
	                // turned off again in onAnimationEnd.
	                container.setDrawingCacheEnabled(true);
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {
	                // NOP
	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	                container.setDrawingCacheEnabled(false);
	            }
	        });
	                
	                // Start animation
	        container.startAnimation(animSlide);

    }
    
    
    
    
    
    /**
     * The event always reaches the children first. When the switch is enabled, the event then
     * drives the drag and the method returns true; when it is disabled, it returns false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean result = false;
    	
    	super.dispatchTouchEvent(ev);
        
        if(enabled) {
	    	AbsoluteLayout.LayoutParams layoutParams;
	    	int pointerIndex;
	        // Get the pointer ID
	        
	    	final int action = MotionEventCompat.getActionMasked(ev);
	
	        switch (action) {
	        
	        	case MotionEvent.ACTION_DOWN: {
	        		try {
			            pointerIndex = MotionEventCompat.getActionIndex(ev);
			            float x = MotionEventCompat.getX(ev, pointerIndex);
			            
			            mLastTouchX = x;
			
			            // Resetting the total here makes each gesture's tap-or-drag decision
			            // depend only on that gesture.
			            totalMoved = 0;
			            
			            // Save the ID of this pointer (in case of dragging)
			            mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	        		}catch (IllegalArgumentException iae){
	        			// Ignore invalid pointer index
	        		}
		            break;
	        	}
	        	
	        	case MotionEvent.ACTION_UP:{
	        		try {
				    	// Find the index of the active pointer and fetch its position
				        pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
				        float x = MotionEventCompat.getX(ev, pointerIndex);
				
				        layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
				        int currentPos = layoutParams.x;
				
				        // Tap: the state toggles from its current value. Drag: the switch snaps to
				        // the nearer end. For example, with on 0, off -240 and current -150, the
				        // distances are 150 and 90, so it goes off.
				        if (totalMoved < 30) {
				        	
				            // a single click if totalmoved smaller than 30
				            state = !state;
				            if (state) {
				            	SlideAnimation(layoutParams.x, onPosition, 3 );
				            } else {
				            	SlideAnimation(layoutParams.x, offPosition, 1 );
				            }
				        } else {
				            // normal switch
				            // snap to whichever position is closer
				            if (Math.abs(onPosition - currentPos) < Math.abs(offPosition - currentPos)) {
				
				                mLastTouchX = onPosition;
				                state = true;
				                SlideAnimation(currentPos, onPosition, 3 );
				            } else {
				
				                mLastTouchX = offPosition;
				                state = false;
				                SlideAnimation(currentPos, offPosition, 1 );
				            }
				        }
				        // After release the stored id is invalid, so later MOVE events fail the
				        // index lookup until the next DOWN.
				        mActivePointerId = INVALID_POINTER_ID;
	        		}catch (IllegalArgumentException iae){
	        			// Ignore invalid pointer index
	        		}   
	
		                        break;
		                }
		                
	            	
	                
	        	case MotionEvent.ACTION_MOVE: {

		            try {
						// Find the index of the active pointer and fetch its position
			            pointerIndex = MotionEventCompat.findPointerIndex( ev, mActivePointerId );
			            final float x = MotionEventCompat.getX( ev, pointerIndex );
			
			            // there was a previous touch, move location for delta
			            final float dx = x - mLastTouchX;
			            // Fractions are carried over between events. For example, dx 2.7 moves 2
			            // px and keeps 0.7, so slow drags still add up to movement.
			            mPosX += dx;
			            totalMoved += Math.abs(dx);
			
			            layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
			            final int prevpos = layoutParams.x;
			            final int step = (int) mPosX;
			            mPosX -= step;
			            layoutParams.x += step;
			            // corrections if out of range
			            if (layoutParams.x > onPosition) {
			                // Any step that would leave the range is undone by restoring the
			                // previous x, rather than clamping to the end.
			                layoutParams.x = prevpos;
			            }
			            if (layoutParams.x < offPosition) {
			                layoutParams.x = prevpos;
			            }
			            container.setLayoutParams(layoutParams);
			
			            invalidate();
			            // Storing the raw finger x keeps each dx relative to the last MOVE event,
			            // not to the original DOWN.
			            mLastTouchX = x;
	        		}catch (IllegalArgumentException iae){
	        			// Ignore invalid pointer index
	        		}
	                
	                break;
	            }

	
	            case MotionEvent.ACTION_CANCEL: {
	            	try {
	            		mActivePointerId = INVALID_POINTER_ID;
	            	}catch (IllegalArgumentException iae){
	        			// Ignore invalid pointer index
	        		}
		                break;
	            	
	            }
	
	            default: 
	            	break;
	        }       
        
	        // Reached for every action while enabled, so the switch keeps receiving the rest of
	        // the gesture.
	        result = true;
        }
        return result;
    }
    
    
    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The clip uses the path built in setOnOffPositions, so onSizeChanged must have run before
        // the first draw.
        int restoreCount = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(restoreCount);
    }
    
    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        
        // The positions depend on the new width, so they are recomputed before the container is
        // placed.
        setOnOffPositions();
        // get view to find layoutparams to change for movement
        AbsoluteLayout.LayoutParams mylayoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
        int currentPos = mylayoutParams.x;

        // snap to the off position when the state is off
        if(currentPos != offPosition && !state){
            // When on, x is left as it is, which is onPosition (0) unless a drag is in progress.
            mylayoutParams.x = offPosition;
        }
        
        container.setLayoutParams(mylayoutParams);

    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalWidth;
		int totalHeight;
		int sliderwidth;
    	Resources r = this.getResources();
        sliderwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize, r.getDisplayMetrics());
    	// The layout is measured at about twice the width so that the container has room for both
    	// halves.
    	totalWidth = View.MeasureSpec.getSize(widthMeasureSpec - sliderwidth);
        totalWidth *= 2; // twice so middle of screen can be asked for
    	totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.EXACTLY), 
        		View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY));
        
        // Only half of that doubled width is reported, plus 0.7 of the slider width. For example,
        // with a slider of 48 px and an inner width of 600 px, the view is 300 + 33 px wide.
        int w = this.getMeasuredWidth()/2  + (int)(sliderwidth*0.7);
        int h = this.getMeasuredHeight();
        setMeasuredDimension(w,h);
        
    }
    
    private void setOnOffPositions(){
        int sliderwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize, getResources().getDisplayMetrics());
        
        path = new Path();
        // The right edge is trimmed by a quarter of the slider size, with corners of about 3 dp.
        path.addRoundRect(new RectF(0, 0, getWidth()-small_sliderwidth, getHeight()), roundingEdge, roundingEdge, Path.Direction.CW);

        npd = (NinePatchDrawable) getResources().getDrawable(R.drawable.shadow7);		
        
        onPosition = 0;
        // The off end leaves 1.25 slider widths visible. For example, a width of 300 with a slider
        // of 48 px gives -300 + 60 = -240.
        offPosition = (int) (-1*getWidth() + (2 * (sliderwidth)*0.625));
        
    }
    
    public void setText(String on, String off) {
        onText.setText(on);
        offText.setText(off);
    }

    private void init(AttributeSet attrs) {
        // The clipPath in dispatchDraw is drawn on a software layer on API 11 and later.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean isTablet = xlarge || large;
        
        if(isTablet){
        	// Large and xlarge screen layouts get their own layout; both must provide the slider,
        	// container, onText and offText ids.
        	inflate(this.getContext(), R.layout.takeaway_switch_button_tablet, this);
        }else{
        	inflate(this.getContext(), R.layout.takeaway_switch_button, this);
        }

        slider = (ImageView) findViewById(R.id.slider);
        container = (LinearLayout) findViewById(R.id.container);
        onText = (TakeawayTextView) this.findViewById(R.id.onText);
        offText = (TakeawayTextView) this.findViewById(R.id.offText);

        int sliderwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize, this.getResources().getDisplayMetrics());
        Resources r = this.getResources();
        // This uses the default 24 dp; it is recomputed below once a height attribute is read.
        small_sliderwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize * 0.25f, r.getDisplayMetrics());
        roundingEdge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, r.getDisplayMetrics());

        this.enabled = true;
        
        if(attrs != null){
	        // Index 0 is read as the text size and index 1 as the view height, both as strings
	        // with units that get stripped.
	        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.TakeawaySwitchButton);
	        
		        String textSizeAttribute = arr.getString(0);
		        String viewHeight = arr.getString(1);
		        
		        if(textSizeAttribute != null){
		        	float size = convertStringDimension(textSizeAttribute);
		        	onText.setTextSize(size);
		        	offText.setTextSize(size);
		        }
		        
		        // The height becomes the new sliderSize in dp, which sizes the square slider and
		        // also changes the widths used later in onMeasure and setOnOffPositions.
		        if(viewHeight != null){
		        	// Resize the switch layout params for size.
		        	this.sliderSize = convertStringDimension(viewHeight);
		        	small_sliderwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize * 0.25f, r.getDisplayMetrics());
		        	
		        	int sliderPixelWidthAndHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sliderSize, this.getResources().getDisplayMetrics());
		        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) slider.getLayoutParams();
		        	layoutParams.height = sliderPixelWidthAndHeight;
		        	layoutParams.width = sliderPixelWidthAndHeight;
		        	slider.setLayoutParams(layoutParams);
		        }
		        arr.recycle();
	        

        }

        this.invalidate();
    }

    
    /**
     * Set the state of the slider
     * 3: on state, any other value: off state
     * 
     * @param orderMode = desired state
     */
    public void setState(int orderMode) {
    	boolean newState;
    	if(orderMode == 3)
    		newState = true;
    	else
    		newState = false;
    	
    	// The position jumps without animation, and the activity is not called. An unchanged state
    	// leaves the layout untouched.
    	if(state!=newState){
    		state = newState;
    		

		    // get view to find layoutparams to change for movement
		    AbsoluteLayout.LayoutParams mylayoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
		
		    if(state){
		        mylayoutParams.x = onPosition;
		    }else{
		        mylayoutParams.x = offPosition;
		    }
		
		    container.setLayoutParams(mylayoutParams);
		}
    }
    
    /**
     * Get the state of the slider
     * 
     * @return 3 when on, 1 when off
     */
    public int getState() {
    	if(state)
    		return 3;
    	else
    		return 1;
    }
    

    @Override
    public void setEnabled(boolean value){
    	this.enabled = value;
    	
    	// Hiding the slider goes with the `enabled` flag, which makes dispatchTouchEvent ignore
    	// gestures.
    	if(this.enabled == true)
    		this.slider.setVisibility(View.VISIBLE);
    	else 
    		this.slider.setVisibility(View.GONE);
    	
    }

    /**
     * Convert a string dimension into a float, stripping it off any non numerical or '.' characters.
     * 
     * @param dim the original dimension string with possible non relevant characters (e.g. 42dp)
     * @return a float number of the dimension value, e.g. (42)
     */
    private float convertStringDimension(String dim){
    	// Every character except digits and dots is removed and the unit is discarded: "42dp"
    	// gives 42 and "1.5sp" gives 1.5. A string with no digits leaves nothing to parse, and
    	// parseFloat throws NumberFormatException.
    	String tempDim = dim.replaceAll("[^\\d\\.]+","");
    	float result = Float.parseFloat(tempDim);
    	return result;
    }
    
	/**
	 * Must be called before the first slide animation, which reads and updates this activity's
	 * ordering mode.
	 */
	public void setActivity(TakeawayActivity activity) {
		this.activity = activity;
		
	}


    public TakeawaySwitchButton(Context context) {
        super(context);
        init(null);
    }

    public TakeawaySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    public TakeawaySwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

}
