/*
 * Lets the user pick a duration by stepping a time value held in a TimerView up or down by one
 * HOUR, MINUTE or SECOND, kept between MIN_TIME and MAX_TIME. Each of the six buttons gets three
 * listeners. A click applies one step. A long press sets that button's auto flag and starts a
 * TimeUpdater chain on repeatUpdateHandler. The touch listener clears every flag when the finger
 * lifts or the gesture is cancelled. The private step methods are where the buttons change the
 * value, and each calls updateButtons so that a button is disabled whenever its step would cross a
 * bound.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.widget.TimePickerButton;

public class TimePickerView extends LinearLayout {
	/**
	 * Delay in milliseconds between repeated steps while a button is held down.
	 */
	private static final int LONG_PRESS_DELAY = 100;
	
	private final static int SECOND = 1;
	private final static int MINUTE = 60;
	private final static int HOUR = 3600;
	
	private final static long MIN_TIME = 0;
	/**
	 * Largest accepted value: 100 * 3600 - 1 = 359999 in the same units as HOUR, so the value
	 * never reaches 100 hours.
	 */
	private final static long MAX_TIME = HOUR * 100 - SECOND;
	
	private TimerView timerView;

	private TimePickerButton btPlusHour;
	private TimePickerButton btPlusMin;
	private TimePickerButton btPlusSec;

	private TimePickerButton btMinHour;
	private TimePickerButton btMinMin;
	private TimePickerButton btMinSec;

	/**
	 * A long press sets one of these six flags, and a release or a step that hits a bound clears
	 * it; TimeUpdater reads them to decide which step to repeat.
	 */
	private boolean autoIncrementHour;
	private boolean autoIncrementMinute;
	private boolean autoIncrementSecond;

	private boolean autoDecrementHour;
	private boolean autoDecrementMinute;
	private boolean autoDecrementSecond;

	/**
	 * Runs the TimeUpdater chain. It is created only outside edit mode, which is also the only
	 * time the listeners that post to it are attached.
	 */
	private Handler repeatUpdateHandler;
	
	// Repeats the active auto increment/decrement while a button is held down
	private class TimeUpdater implements Runnable {
		@Override
		public void run() {
			if (autoIncrementHour) {
				incrementHour();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			} else if (autoDecrementHour) {
				decrementHour();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			} else if (autoIncrementMinute) {
				incrementMinute();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			} else if (autoDecrementMinute) {
				decrementMinute();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			} else if (autoIncrementSecond) {
				incrementSecond();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			} else if (autoDecrementSecond) {
				decrementSecond();
				repeatUpdateHandler.postDelayed(new TimeUpdater(), LONG_PRESS_DELAY);
			}
		}
	}

	public TimePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.timepickerview, this);

		timerView = (TimerView) v.findViewById(R.id.timepickerview_timerview);
		
		btPlusHour = (TimePickerButton) v.findViewById(R.id.timepickerview_btplushour);
		btPlusMin = (TimePickerButton) v.findViewById(R.id.timepickerview_btplusmin);
		btPlusSec = (TimePickerButton) v.findViewById(R.id.timepickerview_btplussec);

		btMinHour = (TimePickerButton) v.findViewById(R.id.timepickerview_btminhour);
		btMinMin = (TimePickerButton) v.findViewById(R.id.timepickerview_btminmin);
		btMinSec = (TimePickerButton) v.findViewById(R.id.timepickerview_btminsec);

		// In the layout editor the view is only inflated; the starting value, listeners, button
		// states and handler are set up only at runtime.
		if (!isInEditMode()) {
			timerView.setTime(0);
			timerView.enableRoundedCorners(false);
			setupButtonListeners();
			// With the value at 0 this disables the three minus buttons and enables the three plus
			// buttons.
			updateButtons();

			repeatUpdateHandler = new Handler();
			autoIncrementHour = false;
			autoDecrementHour = false;
			autoIncrementMinute = false;
			autoDecrementMinute = false;
			autoIncrementSecond = false;
			autoDecrementSecond = false;
		}
	}

	private void setupButtonListeners() {
		btPlusHour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				incrementHour();
			}
		});

		// Returning true consumes the long press, so the click listener does not also fire on
		// release; the first step comes from the TimeUpdater posted right away.
		btPlusHour.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoIncrementHour = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		// ACTION_UP or ACTION_CANCEL ends the repeat chain, but only when this button's own flag
		// is set. Returning false leaves the event to the button's normal handling, so click and
		// long-click detection still work.
		btPlusHour.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrementHour) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});
		
		btPlusMin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				incrementMinute();
			}
		});

		btPlusMin.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoIncrementMinute = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		// Same release rule as the hour-plus button, keyed on autoIncrementMinute.
		btPlusMin.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrementMinute) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});

		btPlusSec.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				incrementSecond();
			}
		});

		btPlusSec.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoIncrementSecond = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		btPlusSec.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrementSecond) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});

		btMinHour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				decrementHour();
			}
		});

		btMinHour.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoDecrementHour = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		btMinHour.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrementHour) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});

		btMinMin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				decrementMinute();
			}
		});

		btMinMin.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoDecrementMinute = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		btMinMin.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrementMinute) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});

		btMinSec.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				decrementSecond();
			}
		});

		btMinSec.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				autoDecrementSecond = true;
				repeatUpdateHandler.post(new TimeUpdater());
				return true;
			}
		});
		
		btMinSec.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrementSecond) {
					autoIncrementHour = false;
					autoDecrementHour = false;
					autoIncrementMinute = false;
					autoDecrementMinute = false;
					autoIncrementSecond = false;
					autoDecrementSecond = false;
				}
				return false;
			}
		});
	}

	/**
	 * Adds one HOUR only if the result stays within MAX_TIME; otherwise the value is unchanged and
	 * autoIncrementHour is cleared so a held button stops repeating. Example: at 358000, 358000 +
	 * 3600 = 361600 > 359999, so nothing changes. The minute and second variants follow the same
	 * rule with their own step.
	 */
	private void incrementHour() {
		long time = timerView.getTime();
		if (time + HOUR <= MAX_TIME) {
			timerView.setTime(time + HOUR);
			updateButtons();
		} else {
			autoIncrementHour = false;
		}
	}

	/**
	 * Subtracts one HOUR only if the result stays at or above MIN_TIME. Example: at 1800, 1800 -
	 * 3600 is negative, so the value stays and autoDecrementHour is cleared.
	 */
	private void decrementHour() {
		long time = timerView.getTime();
		if (time - HOUR >= MIN_TIME) {
			timerView.setTime(time - HOUR);
			updateButtons();
		} else {
			autoDecrementHour = false;
		}
	}

	private void incrementMinute() {
		long time = timerView.getTime();
		if (time + MINUTE <= MAX_TIME) {
			timerView.setTime(time + MINUTE);
			updateButtons();
		} else {
			autoIncrementMinute = false;
		}
	}

	private void decrementMinute() {
		long time = timerView.getTime();
		if (time - MINUTE >= MIN_TIME) {
			timerView.setTime(time - MINUTE);
			updateButtons();
		} else {
			autoDecrementMinute = false;
		}
	}

	private void incrementSecond() {
		long time = timerView.getTime();
		if (time + SECOND <= MAX_TIME) {
			timerView.setTime(time + SECOND);
			updateButtons();
		} else {
			autoIncrementSecond = false;
		}
	}

	private void decrementSecond() {
		long time = timerView.getTime();
		if (time - SECOND >= MIN_TIME) {
			timerView.setTime(time - SECOND);
			updateButtons();
		} else {
			autoDecrementSecond = false;
		}
	}
	
	public long getTime() {
		return timerView.getTime();
	}
	
	/**
	 * Passes the value straight to timerView, then refreshes the button states so they match it.
	 */
	public void setTime(long time) {
		timerView.setTime(time);
		updateButtons();
	}

	/**
	 * A minus button is enabled when one of its steps still fits above zero, and a plus button
	 * when one still fits below MAX_TIME. Example: at 3599 minus-hour is disabled while
	 * minus-minute and minus-second stay enabled; at 359999 every plus button is disabled. The int
	 * cast holds every value up to MAX_TIME.
	 */
	private void updateButtons() {
		int time = (int) timerView.getTime();

		btMinSec.setEnabled(time + 0 >= SECOND);
		btPlusSec.setEnabled(MAX_TIME - time >= SECOND);

		btMinMin.setEnabled(time + 0 >= MINUTE);
		btPlusMin.setEnabled(MAX_TIME - time >= MINUTE);

		btMinHour.setEnabled(time + 0 >= HOUR);
		btPlusHour.setEnabled(MAX_TIME - time >= HOUR);
	}
}
