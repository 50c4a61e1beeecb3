/*
 * Answers false from both touch hooks while the flag is off, so the pager neither takes gestures
 * from its children nor pages on its own touches. When the flag is on, both hooks defer to
 * ViewPager.
 */
package com.lanribex.grip.layout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be turned off. setCurrentItem keeps working either
 * way.
 */
public class SwipableViewPager extends ViewPager {

    /**
     * Starts true, so a pager inflated from layout swipes like a plain ViewPager until
     * setSwipingEnabled(false).
     */
    private boolean mSwipingEnabled = true;

    public SwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipingEnabled && super.onTouchEvent(event);
    }
}
