/*
 * Shows the time elapsed since a start moment as text centred in a circular track, with an arc
 * that fills once per minute. startTimer records the start, and resumeTimer schedules a
 * java.util.Timer that calls updateTime every 50 ms on a background thread. updateTime sets
 * mProgress and the paint colours there, then posts the text change to the UI thread through the
 * hosting Activity. onMeasure sizes the square view, the oval, the text sizes and the stroke width
 * that onDraw and updateTime rely on. pauseTimer keeps the start so resumeTimer continues from it,
 * while stopTimer clears it.
 */
package com.lanribex.grip.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.lanribex.grip.R;
import com.lanribex.lib.layout.widget.BoldTextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CircularTimerView extends BoldTextView {

    private Paint mPaintTrackBackground;
    private Paint mPaintTrackProgress;

    private RectF mOval;

    /**
     * Upper bound of the track stroke in dp; onMeasure converts it to pixels and caps it at the
     * small text size.
     */
    private final int MAX_STROKE_WIDTH_DP = 8;
    private float mTrackWidth;

    /**
     * Largest side length in pixels; onMeasure clamps the square to it, and the attribute at index
     * 0 can replace this default.
     */
    private int mMaxSize = 700;

    /**
     * Inset in pixels of the circle from the view edges, used for the oval bounds and as the base
     * of the text padding.
     */
    private final float mPadding = 40f;

    private int mPrimaryColor = Color.RED;
    private int mSecondaryColor = Color.GREEN;
    private boolean mToggleColors = true;

    /**
     * Seconds into the current minute, from 0 up to under 60; onDraw sweeps mProgress/60 of a full
     * circle.
     */
    private float mProgress = 0f;

    private int mLargeTextSize;
    private int mSmallTextSize;

    private static final int TIMER_INTERVAL = 50;

    private Timer mTimer;
    private Calendar mStartDate;

    public CircularTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index: 0 is max size, 1 primary colour, 2 secondary colour and 3
        // the colour toggle, with the defaults used when one is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularTimerView);
        mPrimaryColor = a.getColor(1, Color.BLUE);
        mSecondaryColor = a.getColor(2, Color.WHITE);
        mToggleColors = a.getBoolean(3, true);
        mMaxSize = a.getDimensionPixelSize(0, mMaxSize);
        a.recycle();

        // Runs after the attributes are read so the paints pick up the configured colours.
        init();
    }

    public void setPrimaryColor(int _primaryColor) {
        mPrimaryColor = _primaryColor;
        mPaintTrackBackground.setColor(mPrimaryColor);
        invalidate();
    }

    public void setSecondaryColor(int _secondaryColor) {
        mSecondaryColor = _secondaryColor;
        mPaintTrackProgress.setColor(mSecondaryColor);
        invalidate();
    }

    public void setToggleColors(boolean _toggle) {
        mToggleColors = _toggle;
    }

    private void init() {
        mPaintTrackBackground = new Paint();
        mPaintTrackBackground.setAntiAlias(true);
        mPaintTrackBackground.setColor(mPrimaryColor);
        mPaintTrackBackground.setStrokeWidth(mTrackWidth);
        mPaintTrackBackground.setStyle(Style.STROKE);
        mPaintTrackBackground.setStrokeCap(Cap.SQUARE);

        mPaintTrackProgress = new Paint();
        mPaintTrackProgress.setAntiAlias(true);
        mPaintTrackProgress.setColor(mSecondaryColor);
        mPaintTrackProgress.setStrokeWidth(mTrackWidth);
        mPaintTrackProgress.setStyle(Style.STROKE);
        mPaintTrackProgress.setStrokeCap(Cap.SQUARE);

        mOval = new RectF();

        // mTrackWidth is still zero here, so the padding equals mPadding; the stroke width is set
        // later in onMeasure.
        int padding = (int) (mPadding + 2 * mTrackWidth);

        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText("00:00");
    }

    public void setProgress(int i) {
        mProgress = i;
    }

    public void setMaxSize(int _maxSize) {
        mMaxSize = _maxSize;
        invalidate();
    }

    public void startTimer() {
        startTimer(Calendar.getInstance());
    }

    /**
     * A null start means now, and a start later than now is ignored without touching a running
     * timer. An earlier start makes the display show time already elapsed.
     */
    public void startTimer(Calendar _startDate) {
        if (_startDate == null) {
            mStartDate = Calendar.getInstance();
        } else if (_startDate.after(Calendar.getInstance())) {
            return;
        } else {
            mStartDate = _startDate;
        }

        resumeTimer();
    }

    public void pauseTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public void resumeTimer() {
        // Does nothing while a timer already runs, so repeated calls don't stack timers, and does
        // nothing when no start is set.
        if (mTimer == null && mStartDate != null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    updateTime();
                }

            }, TIMER_INTERVAL, TIMER_INTERVAL);
        }
    }

    public void stopTimer() {
        pauseTimer();
        mProgress = 0;
        setText("00:00");
        mStartDate = null;
        mTimer = null;
    }

    /**
     * Runs on the Timer thread. Example: 3,725,000 ms elapsed gives 1 h, 2 min, 5 s and shows
     * 01:02:05 in the small size; 65,500 ms shows 01:05 with progress 5.5, an arc of 33 degrees.
     */
    private void updateTime() {
        // Read once into a local so that a stopTimer on another thread, which nulls the field,
        // cannot change it partway through the computation.
        final Calendar startDate = mStartDate;
        if (startDate == null) {
            return;
        }
        final long difFromStartToNow = Calendar.getInstance().getTimeInMillis() -
                startDate.getTimeInMillis();
        final long timeDifferenceHours = difFromStartToNow / (60 * 60 * 1000);
        final long timeDifferenceMinutes = (difFromStartToNow % (60 * 60 * 1000)) / (60 * 1000);
        final long timeDifferenceSeconds = (difFromStartToNow % (60 * 1000)) / 1000;

        // In odd minutes the two colours swap, so the arc filled during the previous minute
        // becomes the background of the next.
        if (mToggleColors && timeDifferenceMinutes % 2 == 1) {
            mPaintTrackBackground.setColor(mSecondaryColor);
            mPaintTrackProgress.setColor(mPrimaryColor);
        } else {
            mPaintTrackBackground.setColor(mPrimaryColor);
            mPaintTrackProgress.setColor(mSecondaryColor);
        }

        mProgress = difFromStartToNow % (60 * 1000) / 1000f;
        Context context = getContext();
        // The text is changed on the UI thread, reached through the Activity; with any other
        // context the text is not updated.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again because stopTimer may run between posting and running, and
                    // this keeps a late update from overwriting 00:00.
                    if (mStartDate == null) {
                        return;
                    }
                    if (timeDifferenceHours > 0) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, mSmallTextSize);
                        setText(String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                timeDifferenceHours, timeDifferenceMinutes, timeDifferenceSeconds));
                    } else {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, mLargeTextSize);
                        setText(String.format(Locale.getDefault(), "%02d:%02d",
                                timeDifferenceMinutes, timeDifferenceSeconds));
                    }
                }

            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the background track first
        canvas.drawArc(mOval, -90, 360, false, mPaintTrackBackground);

        // draw progress second
        canvas.drawArc(mOval, -90, (mProgress / 60f) * 360, false, mPaintTrackProgress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: 1080 by 1920 available with the default max of 700 gives a 700 px square, an
        // oval from 40 to 660, and text sizes of 46 and 35 px.
        int size = Math.min(Math.min(width, height), mMaxSize);
        setMeasuredDimension(size, size);

        mOval.left = mOval.top = mPadding;
        mOval.right = mOval.bottom = size - mPadding;

        mLargeTextSize = size / 15;
        mSmallTextSize = size / 20;

        // At density 3, 8 dp is 24 px, below the small text size of 35, so the stroke is 24 px.
        mTrackWidth = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MAX_STROKE_WIDTH_DP, getResources().getDisplayMetrics()), mSmallTextSize);

        mPaintTrackBackground.setStrokeWidth(mTrackWidth);
        mPaintTrackProgress.setStrokeWidth(mTrackWidth);
    }

}
