/*
 * Shows a start and an end clock time with a progress bar that fills as the current time moves
 * from start to end, then switches to a red overtime face counting the hours and minutes past the
 * end. setDates stores the two calendars and restarts a java.util.Timer that fires every second on
 * a background thread, and each tick posts updateProgress to the UI thread. setState switches
 * between the green progress layout and the overtime layout. The window attach and detach
 * callbacks start and cancel the timer as the view is added to and removed from a window.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimeProgressView extends FrameLayout {
	
	/**
	 * Values of state: STATE_DEFAULT while the end time is still ahead, STATE_TIME_PASSED once
	 * progress reaches 100.
	 */
	public final static int STATE_DEFAULT = 1;
	public final static int STATE_TIME_PASSED = 2;
	
	private SimpleDateFormat hourFormatter;
	private SimpleDateFormat minuteFormatter;

	private LinearLayout mainLayout;
	private FrameLayout overtimeLayout;
	
	private ProgressView progressView;
	
	private TextView tvHourLeft;
	private TextView tvMinLeft;
	private TextView tvColonLeft;
	private TextView tvHourTextLeft;
	private TextView tvMinTextLeft;

	private TextView tvHourRight;
	private TextView tvMinRight;
	private TextView tvColonRight;
	private TextView tvHourTextRight;
	private TextView tvMinTextRight;
	
	private TextView tvPlus;
	
	private TextView tvHourBottom;
	private TextView tvMinBottom;
	private TextView tvColonBottom;
	
	private GregorianCalendar startDate;
	private GregorianCalendar endDate;
	
	private Timer progressTimer;
	
	/**
	 * Last value passed to setState; updateProgress checks it so the switch to overtime happens
	 * once per timer start.
	 */
	private int state;
	
	public TimeProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The number color comes from the TimerView styleable attributes and defaults to white;
		// the colon color is fixed. The TypedArray is recycled as soon as the color is read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerView);
		int timerNumberColor = a.getColor(R.styleable.TimerView_timernumbercolor, getResources().getColor(R.color.white));
		int colonColor = getResources().getColor(R.color.transparent_white);
		a.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.timeprogressview, this);
		
		mainLayout = (LinearLayout) v.findViewById(R.id.timeprogressview_mainlayout);
		overtimeLayout = (FrameLayout) v.findViewById(R.id.timeprogressview_overtimelayout);
		
		progressView = (ProgressView) v.findViewById(R.id.timeprogressview_progressview);
		
		tvHourLeft = (TextView) v.findViewById(R.id.timeprogressview_tvhourleft);
		tvMinLeft = (TextView) v.findViewById(R.id.timeprogressview_tvminuteleft);
		tvColonLeft = (TextView) v.findViewById(R.id.timeprogressview_tvcolonleft);
		tvHourTextLeft = (TextView) v.findViewById(R.id.timeprogressview_tvhourtextleft);
		tvMinTextLeft = (TextView) v.findViewById(R.id.timeprogressview_tvmintextleft);

		tvHourRight = (TextView) v.findViewById(R.id.timeprogressview_tvhourright);
		tvMinRight = (TextView) v.findViewById(R.id.timeprogressview_tvminuteright);
		tvColonRight = (TextView) v.findViewById(R.id.timeprogressview_tvcolonright);
		tvHourTextRight = (TextView) v.findViewById(R.id.timeprogressview_tvhourtextright);
		tvMinTextRight = (TextView) v.findViewById(R.id.timeprogressview_tvmintextright);
		
		tvPlus = (TextView) v.findViewById(R.id.timeprogressview_tvplus);
		
		tvHourBottom = (TextView) v.findViewById(R.id.timeprogressview_tvhourbottom);
		tvMinBottom = (TextView) v.findViewById(R.id.timeprogressview_tvminutebottom);
		tvColonBottom = (TextView) v.findViewById(R.id.timeprogressview_tvcolonbottom);
		
		// Custom fonts and colors are applied only at runtime, not in the layout editor.
		if (!isInEditMode()) {
			tvHourLeft.setTextColor(timerNumberColor);
			tvHourLeft.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvMinLeft.setTextColor(timerNumberColor);
			tvMinLeft.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvColonLeft.setTextColor(colonColor);
			tvColonLeft.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvHourTextLeft.setTextColor(timerNumberColor);
			tvHourTextLeft.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvMinTextLeft.setTextColor(timerNumberColor);
			tvMinTextLeft.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvHourRight.setTextColor(timerNumberColor);
			tvHourRight.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvMinRight.setTextColor(timerNumberColor);
			tvMinRight.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvColonRight.setTextColor(colonColor);
			tvColonRight.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvHourTextRight.setTextColor(timerNumberColor);
			tvHourTextRight.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvMinTextRight.setTextColor(timerNumberColor);
			tvMinTextRight.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvPlus.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvHourBottom.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvMinBottom.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			
			tvColonBottom.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
		}
		
		// "HH" gives the 24-hour hour and "mm" the minute, each as two digits, e.g. 09 and 05.
		hourFormatter = new SimpleDateFormat("HH", Locale.getDefault());
		minuteFormatter = new SimpleDateFormat("mm", Locale.getDefault());
	}
	
	/**
	 * With both dates set, the labels show each date's hour and minute, and the old timer is
	 * cancelled before a new one starts so repeated calls leave no older timer ticking. With
	 * either date null, the timer stops and all four labels read "00".
	 */
	public void setDates(GregorianCalendar startDate, GregorianCalendar endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		
		if (startDate != null && endDate != null) {
			tvHourLeft.setText(hourFormatter.format(startDate.getTime()));
			tvMinLeft.setText(minuteFormatter.format(startDate.getTime()));
			
			tvHourRight.setText(hourFormatter.format(endDate.getTime()));
			tvMinRight.setText(minuteFormatter.format(endDate.getTime()));
			
			resetTimer();
			startTimer();
		} else {
			resetTimer();
			
			tvHourLeft.setText("00");
			tvMinLeft.setText("00");
			
			tvHourRight.setText("00");
			tvMinRight.setText("00");
		}
	}
	
	private void startTimer() {
		// Resets to the green state with progress 0 before the first tick, which runs at once
		// (delay 0) and then every 1000 ms.
		setState(STATE_DEFAULT);
		
		progressTimer = new Timer();
		progressTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Timer runs on a background thread; update the views on the UI thread
				tvHourLeft.post(new Runnable() {
					@Override
					public void run() {
						// The dates are checked again on the UI thread because setDates may have
						// cleared them after this tick was posted.
						if (startDate != null && endDate != null)
							updateProgress();
					}
				});
			}
		}, 0, 1000);
	}
	
	/**
	 * cancel stops later ticks and purge drops cancelled tasks from the timer's queue; nulling the
	 * field lets onAttachedToWindow tell that no timer is running.
	 */
	private void resetTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
		}
		progressTimer = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts ticking after reattachment only when both dates exist and no timer is running,
		// so a timer already started by setDates is not doubled.
		if (startDate != null && endDate != null && progressTimer == null)
			startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelled before detaching so the background timer stops posting updates to a view that
		// has left the window.
		resetTimer();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Progress is the elapsed share of the start-to-end span, in percent. Example: start 10:00,
	 * end 12:00, now 10:30 gives 30 / 120 * 100 = 25. At 100 or more, the first such tick switches
	 * to overtime, and every tick shows the whole seconds past the end; 90000 ms past the end
	 * gives 90.
	 */
	private void updateProgress() {
		long currentTime = System.currentTimeMillis();
		
		long precalc = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		double progress = (double)(currentTime - startDate.getTimeInMillis()) / (double)precalc;
		progress *= 100;
		
		if (progress < 100) {
			progressView.setProgress((int)progress);
		} else {
			if (state == STATE_DEFAULT)
				setState(STATE_TIME_PASSED);
			updateOvertimeTimerClockFace((currentTime - endDate.getTimeInMillis()) / 1000);
		}
	}
	
	/**
	 * The overtime state hides the progress bar, recolors it and the background red, and shows the
	 * overtime layout. Any other value restores the green colors and progress 0 and hides the
	 * overtime layout.
	 */
	private void setState(final int state) {
		this.state = state;
		
		if (state == STATE_TIME_PASSED) {
			progressView.setProgress(100);
			progressView.setVisibility(ProgressView.GONE);
			
			progressView.setColors(getResources().getColor(R.color.red_default), getResources().getColor(R.color.red_light));
			
			mainLayout.setBackgroundColor(getResources().getColor(R.color.red_default));
			
			overtimeLayout.setVisibility(FrameLayout.VISIBLE);
		} else {
			progressView.setProgress(0);
			progressView.setColors(getResources().getColor(R.color.green_default), getResources().getColor(R.color.green_light));
			progressView.setVisibility(ProgressView.VISIBLE);
			
			mainLayout.setBackgroundColor(getResources().getColor(R.color.green_default));
			
			overtimeLayout.setVisibility(FrameLayout.GONE);
		}
	}
	
	private void updateOvertimeTimerClockFace(long timeSeconds) {
		// Blink the colon every tick
		if (tvColonBottom.getVisibility() == TextView.INVISIBLE)
			tvColonBottom.setVisibility(TextView.VISIBLE);
		else
			tvColonBottom.setVisibility(TextView.INVISIBLE);
		
		// Seconds are split into whole hours and leftover whole minutes; seconds are not shown.
		// Example: 3725 gives 1 hour and 125 / 60 = 2 minutes, shown as 01 and 02.
		int hours = (int) (timeSeconds / 3600);
		int minutes = (int) (timeSeconds % 3600) / 60;
		
		// Values below 10 get a leading zero; hours above 99 show more than two digits.
		tvHourBottom.setText((hours < 10 ? "0" : "") + hours);
		tvMinBottom.setText((minutes < 10 ? "0" : "") + minutes);
	}
}
