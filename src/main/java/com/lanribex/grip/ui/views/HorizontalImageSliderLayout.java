/*
 * Places a circular truck image over a thin horizontal track and snaps it to the left end, the
 * right end or the centre, depending on how close the current location is to a start or end
 * location. Each of the three setters stores its location and recomputes the image gravity through
 * updateProgress. The start and end setters first recompute the proximity margin. The image stays
 * centred until all three locations are set and the margin is positive.
 */
package com.lanribex.grip.ui.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanribex.grip.Log;
import com.lanribex.grip.R;

public class HorizontalImageSliderLayout extends FrameLayout {

    private Location mStartLocation;
    private Location mEndLocation;
    private Location mCurrentLocation;

    /**
     * Radius in metres within which the current location counts as being at the start or the end;
     * zero keeps the image centred.
     */
    private float mDistanceMargin = 0;

    private CircularImageView mCircularImageView;
    private View mTrackView;

    /**
     * The margin is 10% of the start-to-end distance, capped at 250 m.
     */
    private static final float DISTANCE_MARGIN_IN_METERS = 250;
    private static final float DISTANCE_MARGIN_IN_PERCENTAGE = 0.1f;

    public HorizontalImageSliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        mTrackView = new View(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                        getResources().getDisplayMetrics()));
        layoutParams.gravity = Gravity.CENTER;
        mTrackView.setBackgroundResource(R.drawable.horizontal_image_slider_backgroundtrack);

        // The track is added first so that the image, added second, draws above it.
        addView(mTrackView, layoutParams);

        mCircularImageView = new CircularImageView(getContext());
        mCircularImageView.setBorderColor(getResources().getColor(R.color.app_color));
        mCircularImageView.setBorderWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics()));
        mCircularImageView.setImageResource(R.drawable.icon_truck_progress);

        int imageViewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        LayoutParams imageViewLayoutParams = new LayoutParams(imageViewSize, imageViewSize);
        imageViewLayoutParams.gravity = Gravity.CENTER;
        // The 6 dp side margins keep the image inset from the edges when it snaps left or right.
        imageViewLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        imageViewLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());

        addView(mCircularImageView, imageViewLayoutParams);
    }

    public void setStartLocation(Location _location) {
        mStartLocation = _location;
        calculateDistanceMargin();
    }

    public void setEndLocation(Location _location) {
        mEndLocation = _location;
        calculateDistanceMargin();
    }

    /**
     * The location must be non-null, because its coordinates are read for logging before the
     * gravity is updated.
     */
    public void setCurrentLocation(Location _location) {
        mCurrentLocation = _location;
        Log.d(HorizontalImageSliderLayout.class.getName(),
                "Lat: " + mCurrentLocation.getLatitude() + " Lon: " + mCurrentLocation.getLongitude());
        updateProgress();
    }

    private void calculateDistanceMargin() {
        if (mStartLocation != null && mEndLocation != null) {
            // Example: start and end 1000 m apart give a margin of 100 m, while 5000 m apart would
            // give 500, which is capped to 250.
            mDistanceMargin = Math.min(DISTANCE_MARGIN_IN_METERS,
                    mStartLocation.distanceTo(mEndLocation) * DISTANCE_MARGIN_IN_PERCENTAGE);
        } else {
            mDistanceMargin = 0;
        }

        Log.d(HorizontalImageSliderLayout.class.getName(), "Distance margin calculated: " + mDistanceMargin);
        updateProgress();
    }

    private void updateProgress() {
        LayoutParams layoutParams = (LayoutParams) mCircularImageView.getLayoutParams();

        if (mCurrentLocation != null && mDistanceMargin > 0 && mStartLocation != null
                && mEndLocation != null) {
            float startDistance = mCurrentLocation.distanceTo(mStartLocation);
            float endDistance = mCurrentLocation.distanceTo(mEndLocation);
            Log.d(HorizontalImageSliderLayout.class.getName(),
                    "StartDistance: " + startDistance + " EndDistance: " + endDistance);

            // Example with a margin of 100: 80 m from the start and 920 m from the end gives LEFT,
            // and 500 m from both gives CENTER. Equal distances also fall through to CENTER.
            if (startDistance < endDistance && startDistance < mDistanceMargin) {
                layoutParams.gravity = Gravity.LEFT;
            } else if (endDistance < startDistance && endDistance < mDistanceMargin) {
                layoutParams.gravity = Gravity.RIGHT;
            } else {
                layoutParams.gravity = Gravity.CENTER;
            }
        } else {
            layoutParams.gravity = Gravity.CENTER;
        }

        // Setting the params again makes the layout apply the changed gravity.
        mCircularImageView.setLayoutParams(layoutParams);
    }

}
