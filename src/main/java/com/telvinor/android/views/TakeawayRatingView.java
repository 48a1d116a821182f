/*
 * Shows a five-star rating with an optional title and a review count in parentheses, built from a
 * layout inflated into this LinearLayout. Every constructor runs init, which inflates the layout
 * and caches the star and text views, so initRatingView works on an instance made by any of the
 * four constructors. initRatingView maps an integer rating to full, half or empty stars, or shows
 * all light grey stars with no text when the review count is zero.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvinor.android.R;

public class TakeawayRatingView extends LinearLayout {

    private ImageView star1, star2, star3, star4, star5;
    private TakeawayTextView title, amountOfReviews;

    public TakeawayRatingView(Context context) {
        super(context);
        init();
    }

    public TakeawayRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @RequiresApi(api = 11)
    public TakeawayRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = 21)
    public TakeawayRatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating into this attaches the layout's views as children, which is why findViewById
        // on this view finds them.
        inflate(getContext(), R.layout.takeaway_view_star_rating, this);
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        star4 = (ImageView) findViewById(R.id.star4);
        star5 = (ImageView) findViewById(R.id.star5);
        title = (TakeawayTextView) findViewById(R.id.title);
        amountOfReviews = (TakeawayTextView) findViewById(R.id.numOfReviews);
    }

    public void initRatingView(int rating, String numOfReviews) {
        initRatingView(null, rating, numOfReviews);
    }

    /**
     * numOfReviews must be null or a decimal integer string, since anything else makes
     * Integer.parseInt throw NumberFormatException. A count of zero takes the first branch, which
     * greys out all the stars, hides both texts and leaves this view's own visibility unchanged.
     */
    public void initRatingView(String stringTitle, int rating, String numOfReviews) {
        if (numOfReviews != null && Integer.parseInt(numOfReviews) == 0) {
            star1.setImageResource(R.drawable.ic_star_light_grey);
            star2.setImageResource(R.drawable.ic_star_light_grey);
            star3.setImageResource(R.drawable.ic_star_light_grey);
            star4.setImageResource(R.drawable.ic_star_light_grey);
            star5.setImageResource(R.drawable.ic_star_light_grey);

            title.setText(stringTitle);
            title.setVisibility(View.GONE);
            amountOfReviews.setText(null);
            amountOfReviews.setVisibility(View.GONE);
        } else {
            title.setText(stringTitle);
            if (stringTitle == null) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
            // Rating runs 0-10; each star covers two points, an odd value shows a half star
            if (rating < 1) star1.setImageResource(R.drawable.ic_star_grey_android);
            else if (rating == 1) star1.setImageResource(R.drawable.ic_icon_star_half);
            else if (rating >= 2) star1.setImageResource(R.drawable.ic_star_yellow_android);

            // Star k is empty below 2k-1, half at 2k-1 and full from 2k up. For example, rating 7
            // gives stars 1 to 3 full, star 4 half and star 5 empty. A negative rating leaves all
            // five empty, and anything above 10 fills all five.
            if (rating < 3) star2.setImageResource(R.drawable.ic_star_grey_android);
            else if (rating == 3) star2.setImageResource(R.drawable.ic_icon_star_half);
            else if (rating >= 4) star2.setImageResource(R.drawable.ic_star_yellow_android);

            if (rating < 5) star3.setImageResource(R.drawable.ic_star_grey_android);
            else if (rating == 5) star3.setImageResource(R.drawable.ic_icon_star_half);
            else if (rating >= 6) star3.setImageResource(R.drawable.ic_star_yellow_android);


            if (rating < 7) star4.setImageResource(R.drawable.ic_star_grey_android);
            else if (rating == 7) star4.setImageResource(R.drawable.ic_icon_star_half);
            else if (rating >= 8) star4.setImageResource(R.drawable.ic_star_yellow_android);

            if (rating < 9) star5.setImageResource(R.drawable.ic_star_grey_android);
            else if (rating == 9) star5.setImageResource(R.drawable.ic_icon_star_half);
            else if (rating >= 10) star5.setImageResource(R.drawable.ic_star_yellow_android);

            // A null count hides the count text but still draws the stars. A count of "12" is
            // shown as "(12)".
            if (numOfReviews == null) {
                amountOfReviews.setVisibility(View.GONE);
            } else {
                amountOfReviews.setText("(" + numOfReviews + ")");
                amountOfReviews.setVisibility(View.VISIBLE);
            }
            // Only this branch makes the view visible, so a view hidden by its caller stays hidden
            // when the review count is zero.
            setVisibility(View.VISIBLE);
        }
    }
}
