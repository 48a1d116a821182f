package com.telvinor.android.activity.header;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * The resting margins, padding and size of one header part, taken once the header is laid out.
 * The header animations move the live layout params away from these values and back.
 */
public class HeaderLayoutParams {

	private final int leftMargin, topMargin, rightMargin, bottomMargin;
	private final int leftPadding, topPadding, rightPadding, bottomPadding;
	private final Point dimensions;

	/**
	 * The view is measured at the width it gets inside availableWidth, so a part that is hidden
	 * at this moment still gets its real size.
	 */
	public HeaderLayoutParams(View view, int availableWidth) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		leftMargin = params.leftMargin;
		topMargin = params.topMargin;
		rightMargin = params.rightMargin;
		bottomMargin = params.bottomMargin;
		leftPadding = view.getPaddingLeft();
		topPadding = view.getPaddingTop();
		rightPadding = view.getPaddingRight();
		bottomPadding = view.getPaddingBottom();

		view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(availableWidth - leftMargin - rightMargin, 0), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		dimensions = new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/**
	 * Outer height: top margin, height and bottom margin.
	 */
	int getStackHeight() {
		return topMargin + dimensions.y + bottomMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public int getLeftPadding() {
		return leftPadding;
	}

	public int getTopPadding() {
		return topPadding;
	}

	public int getRightPadding() {
		return rightPadding;
	}

	public int getBottomPadding() {
		return bottomPadding;
	}

	public Point getDimensions() {
		return dimensions;
	}
}
