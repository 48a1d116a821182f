/*
 * Animates a header switch between a compact state, where a small header shows a logo and menu,
 * and a state where a normal header sits below a top header. forward fades the logo and menu out
 * and swaps the small header for the normal one. It then chains three custom animations on
 * headerBackground: one widens the normal header's margins, one lowers its top margin, and one
 * slides the top header in. rewind runs the same three in the opposite order and fades the logo
 * and menu back in. Each step's applyTransformation rewrites layout params of several views and
 * recomputes headerBackground's top margin from the current header extent minus maxHeight. The
 * logo and menu views must be set before either call, since their widths feed the padding maths.
 */
package com.telvinor.android.activity.header;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvinor.android.R;

public class SmallToNormalHeaderAnimation extends HeaderAnimationGroup {

	/**
	 * Length in ms of the three layout steps together; forward and rewind split it between them in
	 * proportion to the pixels each step covers.
	 */
	private static final int TOTAL_ANIMATION_TIME = 100;
	/**
	 * Length in ms of each alpha fade of the logo and menu, counted outside the
	 * TOTAL_ANIMATION_TIME budget.
	 */
	private static final int FADE_OUT_TIME = 75;
	/**
	 * Widths cached by the setters and added to paddings so header content sits clear of the logo
	 * and menu.
	 */
	private int smallLogoWidth;
	private int smallMenuWidth;
	private ImageView smallLogo;
	private ImageView smallMenu;

	public ImageView getSmallLogo() {
		return smallLogo;
	}

	public void setSmallLogo( ImageView smallLogo ) {
		this.smallLogo = smallLogo;
		// The width is read once, here, so the view should already be laid out (an unmeasured view
		// reports 0), and later resizes are not picked up; a null argument throws.
		smallLogoWidth = smallLogo.getWidth();
	}

	public ImageView getSmallMenu() {
		return smallMenu;
	}

	public void setSmallMenu( ImageView smallMenu ) {
		this.smallMenu = smallMenu;
		// Same caching rule as setSmallLogo: the width is taken at this call only.
		smallMenuWidth = smallMenu.getWidth();
	}

	/**
	 * First forward step: the left, right and bottom margins and the horizontal padding move from
	 * small to normal values while the top margin stays at the small one. Each value follows (end
	 * - start) * t + start. The padding start includes the cached logo or menu width, so at t = 0
	 * the left padding is the small left padding plus the logo width, and at t = 1 it is the
	 * normal left padding.
	 */
	private Animation normalMarginAdjust = new Animation() {
		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t ) {
			RelativeLayout.LayoutParams normalLayoutParams = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();

			normalLayoutParams.leftMargin = ( (int) ( ( normalHeaderLayout.getLeftMargin() - smallHeaderLayout.getLeftMargin() )
					* interpolatedTime + smallHeaderLayout.getLeftMargin() ) );
			normalLayoutParams.rightMargin = ( (int) ( ( normalHeaderLayout.getRightMargin() - smallHeaderLayout.getRightMargin() )
					* interpolatedTime + smallHeaderLayout.getRightMargin() ) );
			normalLayoutParams.topMargin = smallHeaderLayout.getTopMargin();
			normalLayoutParams.bottomMargin = ( (int) ( ( normalHeaderLayout.getBottomMargin() - smallHeaderLayout.getBottomMargin() )
					* interpolatedTime + smallHeaderLayout.getBottomMargin() ) );

			normalHeader.setLayoutParams( normalLayoutParams );

			int left = (int) ( ( normalHeaderLayout.getLeftPadding() - smallHeaderLayout.getLeftPadding() - smallLogoWidth )
					* interpolatedTime + smallHeaderLayout.getLeftPadding() + smallLogoWidth );
			int right = (int) ( ( normalHeaderLayout.getRightPadding() - smallHeaderLayout.getRightPadding() - smallMenuWidth )
					* interpolatedTime + smallHeaderLayout.getRightPadding() + smallMenuWidth );

			normalHeader.setPadding( left, normalHeaderLayout.getTopPadding(), right, normalHeaderLayout.getBottomPadding() );

			RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
			// Header height and the margins just set, minus maxHeight. Example: heights 40 to 60,
			// small top margin 4, bottom margins 5 to 10, t = 0.5 gives 50 + 4 + 7 - maxHeight. At
			// t = 0 this equals forward's starting value, and at t = 1 it equals
			// normalMarginTopAdjust's value at t = 0, so the background does not jump between
			// steps.
			backgroundParams.topMargin = (int) ( interpolatedTime * ( normalHeaderLayout.getDimensions().y
					- smallHeaderLayout.getDimensions().y ) + smallHeaderLayout.getDimensions().y + normalLayoutParams.topMargin
					+ normalLayoutParams.bottomMargin - maxHeight );
			backgroundParams.bottomMargin = 0;

			headerBackground.setLayoutParams( backgroundParams );
		}
	};

	/**
	 * Second step: only the top margin moves, from the small to the normal value; the other three
	 * margins are pinned at the normal values the first step ended on.
	 */
	private Animation normalMarginTopAdjust = new Animation() {
		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t ) {
			RelativeLayout.LayoutParams normalLayoutParams = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();

			normalLayoutParams.leftMargin = normalHeaderLayout.getLeftMargin();
			normalLayoutParams.rightMargin = normalHeaderLayout.getRightMargin();
			normalLayoutParams.topMargin = ( (int) ( ( normalHeaderLayout.getTopMargin() - smallHeaderLayout.getTopMargin() )
					* interpolatedTime + smallHeaderLayout.getTopMargin() ) );
			normalLayoutParams.bottomMargin = normalHeaderLayout.getBottomMargin();

			normalHeader.setLayoutParams( normalLayoutParams );

			RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
			// Uses the full normal height because the first step has finished; at t = 1 this
			// equals topHeaderMoveIn's background value at t = 0.
			backgroundParams.topMargin = normalHeaderLayout.getDimensions().y + normalLayoutParams.topMargin
					+ normalLayoutParams.bottomMargin - maxHeight;
			backgroundParams.bottomMargin = 0;

			headerBackground.setLayoutParams( backgroundParams );
		}
	};

	@SuppressLint( "NewApi" )
	private Animation topHeaderMoveIn = new Animation() {
		@Override
		protected void applyTransformation( float interpolatedTime, Transformation t ) {
			int verticalSize = topHeaderLayout.getTopMargin() + topHeaderLayout.getDimensions().y + topHeaderLayout.getBottomMargin();

			RelativeLayout.LayoutParams topHeaderLayoutParams = (RelativeLayout.LayoutParams) topHeader.getLayoutParams();
			// At t = 0 the top margin is -verticalSize; at t = 1 it is topMargin - bottomMargin.
			// Example: margins 2 and 2 with height 26 give verticalSize 30, so the top margin is
			// -30 at t = 0, -15 at t = 0.5 and 0 at t = 1.
			topHeaderLayoutParams.topMargin = ( (int) ( verticalSize * interpolatedTime - verticalSize + topHeaderLayout.getTopMargin()
					* interpolatedTime - topHeaderLayout.getBottomMargin() * interpolatedTime ) );
			topHeaderLayoutParams.bottomMargin = ( (int) ( topHeaderLayout.getBottomMargin() * interpolatedTime ) );

			topHeader.setLayoutParams( topHeaderLayoutParams );

			RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
			// Adds the slid distance to the normal header's full extent; at t = 1 this is the same
			// value rewind starts the background at.
			backgroundParams.topMargin = (int) ( verticalSize * interpolatedTime + normalHeaderLayout.getDimensions().y
					+ normalHeaderLayout.getTopMargin() + normalHeaderLayout.getBottomMargin() - maxHeight );
			backgroundParams.bottomMargin = 0;
			headerBackground.setLayoutParams( backgroundParams );
		}
	};

	// ####################### FORWARD #########################

	@SuppressLint( "NewApi" )
	@Override
	public void forward( AnimationListener finish ) {
		RelativeLayout.LayoutParams topHeaderLayoutParams = (RelativeLayout.LayoutParams) topHeader.getLayoutParams();
		RelativeLayout.LayoutParams smallHeaderLayoutParams = (RelativeLayout.LayoutParams) smallHeader.getLayoutParams();
		RelativeLayout.LayoutParams normalHeaderLayoutParams = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();
		RelativeLayout.LayoutParams backgroundLayoutParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();

		// Start state: the small header is shown, and the normal header stays hidden until the
		// logo fade ends.
		topHeader.setVisibility( View.VISIBLE );
		normalHeader.setVisibility( View.GONE );
		largeHeader.setVisibility( View.GONE );
		smallHeader.setVisibility( View.VISIBLE );
		headerBackground.setVisibility( View.VISIBLE );

		int topHeaderHeight = topHeaderLayout.getTopMargin() + topHeaderLayout.getDimensions().y + topHeaderLayout.getBottomMargin();

		// top layout
		topHeaderLayoutParams.leftMargin = topHeaderLayout.getLeftMargin();
		topHeaderLayoutParams.rightMargin = topHeaderLayout.getRightMargin();
		// Shifts the top header up by more than its full height until topHeaderMoveIn brings it
		// down.
		topHeaderLayoutParams.topMargin = -topHeaderHeight - topHeaderLayout.getBottomMargin();
		topHeaderLayoutParams.bottomMargin = 0;

		// small layout
		smallHeaderLayoutParams.leftMargin = smallHeaderLayout.getLeftMargin();
		smallHeaderLayoutParams.rightMargin = smallHeaderLayout.getRightMargin();
		smallHeaderLayoutParams.topMargin = smallHeaderLayout.getTopMargin();
		smallHeaderLayoutParams.bottomMargin = smallHeaderLayout.getBottomMargin();

		smallHeader.setPadding( smallHeaderLayout.getLeftPadding(), smallHeaderLayout.getTopPadding(), smallHeaderLayout.getRightPadding(),
				smallHeaderLayout.getBottomPadding() );

		smallLogo.setVisibility( View.VISIBLE );
		smallMenu.setVisibility( View.VISIBLE );

		// normal layout
		// always make sure this rule is present
		normalHeaderLayoutParams.addRule( RelativeLayout.BELOW, R.id.topLayout );

		// The normal header starts with the small header's margins and with padding widened by the
		// logo and menu widths, matching normalMarginAdjust at t = 0 so swapping the views does
		// not shift the content.
		normalHeaderLayoutParams.leftMargin = smallHeaderLayout.getLeftMargin();
		normalHeaderLayoutParams.rightMargin = smallHeaderLayout.getRightMargin();
		normalHeaderLayoutParams.topMargin = smallHeaderLayout.getTopMargin();
		normalHeaderLayoutParams.bottomMargin = smallHeaderLayout.getBottomMargin();

		normalHeader.setPadding( smallHeaderLayout.getLeftPadding() + smallLogoWidth, smallHeaderLayout.getTopPadding(),
				smallHeaderLayout.getRightPadding() + smallMenuWidth, smallHeaderLayout.getBottomPadding() );

		int smallHeaderLayoutHeight = smallHeaderLayout.getTopMargin() + smallHeaderLayout.getDimensions().y
				+ smallHeaderLayout.getBottomMargin();

		// Same rule as in the steps: header extent minus maxHeight.
		backgroundLayoutParams.topMargin = smallHeaderLayoutHeight - maxHeight;
		backgroundLayoutParams.leftMargin = 0;
		backgroundLayoutParams.rightMargin = 0;
		backgroundLayoutParams.bottomMargin = 0;

		// The getters returned the views' own params objects, which were edited in place;
		// setLayoutParams is still needed so the views lay out again with the new values.
		topHeader.setLayoutParams( topHeaderLayoutParams );
		smallHeader.setLayoutParams( smallHeaderLayoutParams );
		normalHeader.setLayoutParams( normalHeaderLayoutParams );
		headerBackground.setLayoutParams( backgroundLayoutParams );

		// clipMoveSize is the full extent at the end (normal header plus top header);
		// smallClipMoveSize is the pixel distance the three steps cover together.
		int clipMoveSize = normalHeaderLayout.getDimensions().y + topHeaderHeight + normalHeaderLayout.getTopMargin()
				+ normalHeaderLayout.getBottomMargin();

		int smallClipMoveSize = Math.abs( clipMoveSize - smallHeaderLayoutHeight );

		// Each step gets TOTAL_ANIMATION_TIME times its share of that distance. The three
		// numerators add up to clipMoveSize - smallHeaderLayoutHeight, so when that is positive
		// the durations sum to about 100 ms, less truncation. Example: normal header 60 with
		// margins 8/10, small header 40 with 4/5 and a top header of 30 give 108 - 49 = 59, so the
		// steps last 25/59 → 42 ms, 4/59 → 6 ms and 30/59 → 50 ms.
		normalMarginAdjust.setDuration( (long) ( ( (double) ( normalHeaderLayout.getDimensions().y - smallHeaderLayout.getDimensions().y
				+ normalHeaderLayout.getBottomMargin() - smallHeaderLayout.getBottomMargin() ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );
		normalMarginTopAdjust.setDuration( (long) ( ( (double) ( normalHeaderLayout.getTopMargin() - smallHeaderLayout.getTopMargin() ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );
		topHeaderMoveIn.setDuration( (long) ( ( (double) ( topHeaderHeight ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );

		// Animate out
		AlphaAnimation alphaLogo = new AlphaAnimation( 1, 0 );
		alphaLogo.setDuration( FADE_OUT_TIME );
		// setFillAfter keeps the logo transparent after the fade until it is hidden.
		alphaLogo.setFillAfter( true );
		alphaLogo.setAnimationListener( new AnimationListener() {

			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				// The logo fade's end drives the chain; the menu fade has the same length and no
				// listener. The small header is left hidden with widened padding, which is the
				// state rewind sets up, and the normal header takes its place before the first
				// layout step starts.
				smallHeader.setPadding( smallHeaderLayout.getLeftPadding() + smallLogoWidth, smallHeaderLayout.getTopPadding(),
						smallHeaderLayout.getRightPadding() + smallMenuWidth, smallHeaderLayout.getBottomPadding() );
				smallLogo.setVisibility( View.GONE );
				smallMenu.setVisibility( View.GONE );
				smallHeader.setVisibility( View.GONE );
				normalHeader.setVisibility( View.VISIBLE );
				// All three steps are started on headerBackground, which only supplies the timing:
				// applyTransformation edits layout params and never uses the Transformation.
				headerBackground.startAnimation( normalMarginAdjust );
			}
		} );

		AlphaAnimation alphaMenu = new AlphaAnimation( 1, 0 );
		alphaMenu.setDuration( FADE_OUT_TIME );
		alphaMenu.setFillAfter( true );

		// The listeners chain normalMarginAdjust, then normalMarginTopAdjust, then
		// topHeaderMoveIn, whose end reports to finish.
		normalMarginAdjust.setInterpolator( new ForwardInterpolator() );
		normalMarginAdjust.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				headerBackground.startAnimation( normalMarginTopAdjust );
			}
		} );

		normalMarginTopAdjust.setInterpolator( new ForwardInterpolator() );
		normalMarginTopAdjust.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				headerBackground.startAnimation( topHeaderMoveIn );
			}
		} );

		topHeaderMoveIn.setInterpolator( new ForwardInterpolator() );
		// finish is called when the last step ends, not when forward returns.
		topHeaderMoveIn.setAnimationListener( finish );

		// Starting the two fades is what sets the whole chain in motion.
		smallLogo.startAnimation( alphaLogo );
		smallMenu.startAnimation( alphaMenu );
	}

	// ################### REWIND ###################

	@SuppressLint( "NewApi" )
	@Override
	public void rewind( AnimationListener finish ) {
		RelativeLayout.LayoutParams topHeaderLayoutParams = (RelativeLayout.LayoutParams) topHeader.getLayoutParams();
		RelativeLayout.LayoutParams smallHeaderLayoutParams = (RelativeLayout.LayoutParams) smallHeader.getLayoutParams();
		RelativeLayout.LayoutParams normalHeaderLayoutParams = (RelativeLayout.LayoutParams) normalHeader.getLayoutParams();
		RelativeLayout.LayoutParams backgroundLayoutParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();

		// The start state equals forward's end: the top and normal headers are at their final
		// layout, and the small header is hidden with widened padding, without its logo and menu.
		topHeader.setVisibility( View.VISIBLE );
		normalHeader.setVisibility( View.VISIBLE );
		largeHeader.setVisibility( View.GONE );
		smallHeader.setVisibility( View.GONE );
		headerBackground.setVisibility( View.VISIBLE );

		int topHeaderHeight = topHeaderLayout.getTopMargin() + topHeaderLayout.getDimensions().y + topHeaderLayout.getBottomMargin();

		// top layout
		topHeaderLayoutParams.leftMargin = topHeaderLayout.getLeftMargin();
		topHeaderLayoutParams.rightMargin = topHeaderLayout.getRightMargin();
		topHeaderLayoutParams.topMargin = topHeaderLayout.getTopMargin();
		topHeaderLayoutParams.bottomMargin = topHeaderLayout.getBottomMargin();

		// small layout
		smallHeaderLayoutParams.leftMargin = smallHeaderLayout.getLeftMargin();
		smallHeaderLayoutParams.rightMargin = smallHeaderLayout.getRightMargin();
		smallHeaderLayoutParams.topMargin = smallHeaderLayout.getTopMargin();
		smallHeaderLayoutParams.bottomMargin = smallHeaderLayout.getBottomMargin();

		smallHeader.setPadding( smallHeaderLayout.getLeftPadding() + smallLogoWidth, smallHeaderLayout.getTopPadding(),
				smallHeaderLayout.getRightPadding() + smallMenuWidth, smallHeaderLayout.getBottomPadding() );

		smallLogo.setVisibility( View.GONE );
		smallMenu.setVisibility( View.GONE );

		// normal layout

		// always make sure this rule is present
		normalHeaderLayoutParams.addRule( RelativeLayout.BELOW, R.id.topLayout );

		normalHeaderLayoutParams.leftMargin = normalHeaderLayout.getLeftMargin();
		normalHeaderLayoutParams.rightMargin = normalHeaderLayout.getRightMargin();
		normalHeaderLayoutParams.topMargin = normalHeaderLayout.getTopMargin();
		normalHeaderLayoutParams.bottomMargin = normalHeaderLayout.getBottomMargin();

		normalHeader.setPadding( normalHeaderLayout.getLeftPadding(), normalHeaderLayout.getTopPadding(), normalHeaderLayout.getRightPadding(),
				normalHeaderLayout.getBottomPadding() );

		// Same value as clipMoveSize in forward, so the background starts where topHeaderMoveIn
		// left it at t = 1.
		int normalClipHeaderLayoutHeight = normalHeaderLayout.getDimensions().y + topHeaderHeight + normalHeaderLayout.getTopMargin()
				+ normalHeaderLayout.getBottomMargin();

		backgroundLayoutParams.topMargin = normalClipHeaderLayoutHeight - maxHeight;
		backgroundLayoutParams.leftMargin = 0;
		backgroundLayoutParams.rightMargin = 0;
		backgroundLayoutParams.bottomMargin = 0;

		topHeader.setLayoutParams( topHeaderLayoutParams );
		smallHeader.setLayoutParams( smallHeaderLayoutParams );
		normalHeader.setLayoutParams( normalHeaderLayoutParams );
		headerBackground.setLayoutParams( backgroundLayoutParams );

		int smallClipHeaderLayoutHeight = smallHeaderLayout.getTopMargin() + smallHeaderLayout.getDimensions().y
				+ smallHeaderLayout.getBottomMargin();

		// Durations use the same shares as forward; with the numbers above, rewind also takes 50,
		// 6 and 42 ms.
		int smallClipMoveSize = Math.abs( smallClipHeaderLayoutHeight - normalClipHeaderLayoutHeight );

		normalMarginAdjust.setDuration( (long) ( ( (double) ( normalHeaderLayout.getDimensions().y - smallHeaderLayout.getDimensions().y
				+ normalHeaderLayout.getBottomMargin() - smallHeaderLayout.getBottomMargin() ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );
		normalMarginTopAdjust.setDuration( (long) ( ( (double) ( normalHeaderLayout.getTopMargin() - smallHeaderLayout.getTopMargin() ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );
		topHeaderMoveIn.setDuration( (long) ( ( (double) ( topHeaderHeight ) / smallClipMoveSize ) * TOTAL_ANIMATION_TIME ) );

		// forward and rewind share the three Animation fields, and each call overwrites their
		// durations, interpolators and listeners. Calling rewind while forward's chain is still
		// running therefore changes what its remaining steps do.
		normalMarginAdjust.setInterpolator( new ReverseInterpolator() );
		normalMarginAdjust.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				// After the last step, the small header gets back its own padding and is shown
				// with the logo and menu in place of the normal header.
				smallHeader.setPadding( smallHeaderLayout.getLeftPadding(), smallHeaderLayout.getTopPadding(),
						smallHeaderLayout.getRightPadding(), smallHeaderLayout.getBottomPadding() );
				smallLogo.setVisibility( View.VISIBLE );
				smallMenu.setVisibility( View.VISIBLE );
				smallHeader.setVisibility( View.VISIBLE );
				normalHeader.setVisibility( View.GONE );

				// Fades in from 0 to 1; finish is attached to the logo fade, so it fires only
				// after the whole rewind.
				AlphaAnimation alphaLogo = new AlphaAnimation( 0, 1 );
				alphaLogo.setDuration( FADE_OUT_TIME );
				alphaLogo.setFillAfter( true );
				alphaLogo.setAnimationListener( finish );

				AlphaAnimation alphaMenu = new AlphaAnimation( 0, 1 );
				alphaMenu.setDuration( FADE_OUT_TIME );
				alphaMenu.setFillAfter( true );

				smallLogo.startAnimation( alphaLogo );
				smallMenu.startAnimation( alphaMenu );
			}
		} );

		normalMarginTopAdjust.setInterpolator( new ReverseInterpolator() );
		normalMarginTopAdjust.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				headerBackground.startAnimation( normalMarginAdjust );
			}
		} );

		topHeaderMoveIn.setInterpolator( new ReverseInterpolator() );
		// The rewind chain runs the steps in reverse order: topHeaderMoveIn, then
		// normalMarginTopAdjust, then normalMarginAdjust, then the fade in.
		topHeaderMoveIn.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationRepeat( android.view.animation.Animation animation ) {
			}

			@Override
			public void onAnimationEnd( android.view.animation.Animation animation ) {
				headerBackground.startAnimation( normalMarginTopAdjust );
			}
		} );

		headerBackground.startAnimation( topHeaderMoveIn );
	}
}
