/*
 * A FrameLayout that shows a running time as hours, minutes and seconds, and counts in one of four
 * modes: up from zero, up from a given value, down to zero, or up to a goal. Each start method
 * stops the current Timer, sets the count, and schedules a new once-per-second task on a
 * java.util.Timer background thread. That task changes the shared volatile seconds field and posts
 * a redraw to the UI thread. Tick listeners are notified only by the two plain count-up modes, and
 * countdown listeners only when the down or goal mode hits its target.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends FrameLayout {

    /**
     * Called on the Timer's background thread once per second, but only by startCounting and
     * startCountingFrom; startCountDown and startCountingTo never notify it.
     */
    public interface TimerTickListener {
        public void OnTimerTick();
    }

    /**
     * OnZeroReached comes only from startCountDown and OnGoalReached only from startCountingTo,
     * both on the Timer thread after that timer has been cancelled.
     */
    public interface CountDownListener {
        public void OnZeroReached();

        public void OnGoalReached();
    }

    /**
     * Written by the Timer thread and by the UI thread, always inside a lock on this view, and
     * read without a lock through volatile.
     */
    private volatile long seconds;

    private Context context;

    private TextView tvHour;
    private TextView tvHourText;
    private TextView tvMin;
    private TextView tvMinText;
    private TextView tvSec;
    private TextView tvSecText;
    private TextView tvColon1;
    private TextView tvColon2;

    private FrameLayout mainLayout;

    private int backgroundcolor;

    private ArrayList<TimerTickListener> timerTickListeners;
    private ArrayList<CountDownListener> countDownListeners;

    /**
     * Replaced by each start method, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Background defaults to the library green and numbers to white when the XML leaves these
        // attributes out; the colon colour cannot be set from XML.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TimerView);
        backgroundcolor = typedArray.getColor(R.styleable.TimerView_timerbackgroundcolor, getResources().getColor(R.color.green_default));
        int textcolor = typedArray.getColor(R.styleable.TimerView_timernumbercolor, getResources().getColor(R.color.white));
        int subcolor = getResources().getColor(R.color.transparent_white);
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views under this FrameLayout, so the
        // lookups below find them.
        View view = inflater.inflate(R.layout.timerview, this);

        mainLayout = (FrameLayout) view.findViewById(R.id.timerview_mainlayout);
        tvHour = (TextView) view.findViewById(R.id.timerview_tvhour);
        tvMin = (TextView) view.findViewById(R.id.timerview_tvminute);
        tvSec = (TextView) view.findViewById(R.id.timerview_tvsecond);
        tvColon1 = (TextView) view.findViewById(R.id.timerview_tvcolon1);
        tvColon2 = (TextView) view.findViewById(R.id.timerview_tvcolon2);
        tvHourText = (TextView) view.findViewById(R.id.timerview_tvhourtext);
        tvMinText = (TextView) view.findViewById(R.id.timerview_tvmintext);
        tvSecText = (TextView) view.findViewById(R.id.timerview_tvsectext);

        // Colours and asset fonts are applied only outside the layout editor, where isInEditMode
        // is false.
        if (!isInEditMode()) {
            setBackgroundColor(backgroundcolor, true);

            tvHour.setTextColor(textcolor);
            tvHour.setTypeface(FontCache.getTypeface(
                    "fonts/PTSans.ttf", context),
                    Typeface.NORMAL);

            tvMin.setTextColor(textcolor);

            tvMin.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf",
                    context), Typeface.NORMAL);

            tvSec.setTextColor(textcolor);

            tvSec.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf",
                    context), Typeface.NORMAL);

            tvColon1.setTextColor(subcolor);
            tvColon1.setTypeface(FontCache.getTypeface(
                    "fonts/PTSans.ttf", context),
                    Typeface.NORMAL);

            tvColon2.setTextColor(subcolor);

            tvColon2.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf",
                    context), Typeface.NORMAL);

            tvHourText.setTextColor(textcolor);
            tvHourText.setTypeface(FontCache.getTypeface(
                    "fonts/PTSans.ttf", context),
                    Typeface.NORMAL);

            tvMinText.setTextColor(textcolor);
            tvMinText.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf",
                    context), Typeface.NORMAL);

            tvSecText.setTextColor(textcolor);
            tvSecText.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf",
                    context), Typeface.NORMAL);
        }

        timerTickListeners = new ArrayList<TimerTickListener>();
        countDownListeners = new ArrayList<CountDownListener>();

        timer = new Timer();
        seconds = 0;
    }

    public void setBackgroundColor(int color, boolean round) {

        // The state list is filled here, but the background set below is the bare ShapeDrawable.
        StateListDrawable drawableNormal = new StateListDrawable();

        // getDimension returns pixels, and the cast drops any fraction.
        int cornerdp = (int) context.getResources().getDimension(
                R.dimen.cornerradius);

        // Only the bottom corners get rounded
        float cornerRadius[] = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        // The radii come in x/y pairs per corner, clockwise from top-left, so indices 4 to 7 are
        // the bottom-right and bottom-left corners.
        if(round) cornerRadius = new float[] { 0, 0, 0, 0, cornerdp, cornerdp, cornerdp,
                cornerdp };

        RoundRectShape rect1 = new RoundRectShape(cornerRadius, null, null);

        ShapeDrawable pressed = new ShapeDrawable(rect1);

        pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        pressed.getPaint().setColor(color);

        drawableNormal.addState(new int[] {}, pressed);

        // View.setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < 16)
            mainLayout.setBackgroundDrawable(pressed);
        else
            mainLayout.setBackground(pressed);
    }

    public void setOnTimerTickListener(TimerTickListener listener) {
        // Listeners are appended, never replaced, and the lock matches the one the timer task
        // holds while iterating.
        synchronized (timerTickListeners) {
            timerTickListeners.add(listener);
        }
    }

    public void setCountDownListener(CountDownListener listener) {
        // Appends without a lock, so a listener can be added more than once.
        countDownListeners.add(listener);
    }

    public void startCounting() {

        // Stops any running count and shows 00:00:00 before the new Timer starts.
        resetTimer();

        timer = new Timer();
        // A fixed-rate schedule with a 1000 ms delay and period gives the first increment one
        // second after the start.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (TimerView.this) { seconds++; }
                // The task runs off the UI thread, so the TextViews are updated through a Runnable
                // posted to tvHour.
                tvHour.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the Runnable runs, which can be later than the
                        // increment that posted it.
                        updateClockFace(seconds);
                    }
                });
                synchronized (timerTickListeners) {
                    for (TimerTickListener p : timerTickListeners) {
                        p.OnTimerTick();
                    }
                }

            }
        }, 1000, 1000);
    }

    public void startCountingFrom(int seconds) {

        resetTimer();

        // Set after resetTimer, which would otherwise overwrite the start value with zero.
        synchronized (this) { this.seconds = seconds; }

        updateClockFace(this.seconds);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (TimerView.this) { TimerView.this.seconds++; }
                tvHour.post(new Runnable() {
                    @Override
                    public void run() {
                        updateClockFace(TimerView.this.seconds);
                    }
                });
                synchronized (timerTickListeners) {
                    for (TimerTickListener p : timerTickListeners) {
                        p.OnTimerTick();
                    }
                }

            }
        }, 1000, 1000);
    }

    public void resetTimer() {
        // Cancelling first keeps the old task from changing seconds after it has been zeroed.
        stopTimer();
        synchronized (this) { seconds = 0; }
        updateClockFace(0);
    }

    public void stopTimer() {
        // Timer.cancel lets a task already running finish, and extra calls on a cancelled Timer do
        // nothing.
        if(timer != null) timer.cancel();
    }

    /*
     * Countdowns to 0 Listeners: OnZeroReached
     */
    public void startCountDown(int seconds) {

        // Example: startCountDown(3) shows 00:00:03, then 2, 1 and 0 at one-second steps, and on
        // reaching 0 cancels the timer and calls OnZeroReached.
        resetTimer();

        synchronized (this) { this.seconds = seconds; }
        updateClockFace(this.seconds);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (TimerView.this) { TimerView.this.seconds--; }
                tvHour.post(new Runnable() {
                    @Override
                    public void run() {
                        updateClockFace(TimerView.this.seconds);
                    }
                });

                if (TimerView.this.seconds == 0) {
                    // The task cancels its own Timer, so no further runs happen after the
                    // listeners are called.
                    stopTimer();
                    for (CountDownListener p : countDownListeners) {
                        p.OnZeroReached();
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * The final parameter shadows the field, so inside the task seconds is the goal and
     * TimerView.this.seconds is the count.
     */
    public void startCountingTo(final int seconds) {

        resetTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (TimerView.this) { TimerView.this.seconds++; }
                tvHour.post(new Runnable() {
                    @Override
                    public void run() {
                        updateClockFace(TimerView.this.seconds);
                    }
                });

                // Example: with a goal of 5, the count goes up from zero and OnGoalReached fires
                // on the fifth tick, about five seconds after the start.
                if (TimerView.this.seconds == seconds) {
                    stopTimer();
                    for (CountDownListener p : countDownListeners) {
                        p.OnGoalReached();
                    }
                }
            }
        }, 1000, 1000);
    }

    public long getTimeInMillis() {
        // The long field makes this a 64-bit multiply, so large counts do not wrap.
        return seconds * 1000;
    }

    public long getTime() {
        return seconds;
    }

    public void setTime(long seconds) {
        // A running timer is not stopped and goes on counting from this value.
        synchronized (this) { this.seconds = seconds; }
        updateClockFace(this.seconds);
    }

    /**
     * Example: 3725 gives 1 hour, a remainder of 125, 2 minutes and 5 seconds, shown as 01:02:05;
     * 100 hours or more shows three or more hour digits.
     */
    private void updateClockFace(long timediff) {
        int hours = (int) (timediff / 3600);
        int hoursrest = (int) (timediff % 3600);
        int minutes = hoursrest / 60;
        int seconds = hoursrest % 60;

        tvHour.setText((hours < 10 ? "0" : "") + hours);
        tvMin.setText((minutes < 10 ? "0" : "") + minutes);
        tvSec.setText((seconds < 10 ? "0" : "") + seconds);
    }

    public void enableRoundedCorners(boolean roundedCorners) {
        // Uses the colour read from XML, since setBackgroundColor does not store the colour it is
        // given.
        setBackgroundColor(backgroundcolor, roundedCorners);
    }
}
