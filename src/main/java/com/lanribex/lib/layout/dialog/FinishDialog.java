package com.lanribex.lib.layout.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A short confirmation shown after an action: an image above a text. It closes itself when its
 * timer runs out and then calls every listener, in the order they were added. A dismiss() by the
 * owner (e.g. in onDestroy), or a window lost with its activity, only closes it and calls no
 * listener.
 */
public class FinishDialog extends Dialog
{
	private static final int DEFAULT_TIMER_TIME = 2500;

	private ImageView ivImage;
	private TextView tvText;

	private int timerTime;
	private ArrayList<FinishDialogListener> finishDialogListeners;
	private Handler handler;

	public interface FinishDialogListener
	{
		void onDialogDismissed();
	}

	private final Runnable timerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (isShowing())
			{
				dismiss();
			}
			for (FinishDialogListener listener : new ArrayList<FinishDialogListener>(finishDialogListeners))
			{
				listener.onDialogDismissed();
			}
		}
	};

	public FinishDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the timer closes the dialog, so the listeners always run.
		setCancelable(false);

		timerTime = DEFAULT_TIMER_TIME;
		finishDialogListeners = new ArrayList<FinishDialogListener>();
		handler = new Handler(Looper.getMainLooper());

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				context.getResources().getDisplayMetrics());

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER);
		mainLayout.setPadding(padding, padding, padding, padding);

		ivImage = new ImageView(context);
		ivImage.setVisibility(ImageView.GONE);
		mainLayout.addView(ivImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tvText = new TextView(context);
		tvText.setGravity(Gravity.CENTER);
		tvText.setTextSize(18);
		tvText.setPadding(0, padding / 2, 0, 0);
		mainLayout.addView(tvText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(mainLayout);
	}

	public void setText(String text)
	{
		tvText.setText(text);
	}

	public void setTextColor(int color)
	{
		tvText.setTextColor(color);
	}

	public void setImage(Drawable drawable)
	{
		ivImage.setImageDrawable(drawable);
		ivImage.setVisibility(drawable == null ? ImageView.GONE : ImageView.VISIBLE);
	}

	/**
	 * How long the dialog stays up, in milliseconds, counted from show().
	 */
	public void setTimerTime(int milliseconds)
	{
		timerTime = milliseconds;
	}

	public void addFinishDialogListener(FinishDialogListener listener)
	{
		finishDialogListeners.add(listener);
	}

	@Override
	public void show()
	{
		super.show();
		handler.removeCallbacks(timerRunnable);
		handler.postDelayed(timerRunnable, timerTime);
	}

	@Override
	public void dismiss()
	{
		handler.removeCallbacks(timerRunnable);
		super.dismiss();
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		handler.removeCallbacks(timerRunnable);
	}
}
