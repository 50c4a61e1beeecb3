// Stand-in for the SlidingMenu library's SlidingMenu view (the library is not served by Maven
// Central). A small working sliding menu: a FrameLayout holding the content and, over its left
// side, the menu ("behind") view, which is shown or hidden; the open/close listeners are called.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** A swipe from the left edge of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A swipe anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Swiping does not open the menu. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private static final int MARGIN_DP = 32;

    private final FrameLayout mContent;
    private final FrameLayout mBehind;
    private final View mShadow;
    private final int mTouchSlop;

    private int mBehindWidth;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private boolean mMenuShowing;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    private boolean mTracking;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBehindWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);

        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBehind = new FrameLayout(context);
        mBehind.setVisibility(GONE);
        // The menu takes the touches that land on it, so they never reach the content below.
        mBehind.setClickable(true);
        addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, Gravity.START));

        mShadow = new View(context);
        mShadow.setVisibility(GONE);
        LayoutParams shadowParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.START);
        shadowParams.leftMargin = mBehindWidth;
        addView(mShadow, shadowParams);
    }

    public void setContent(int layoutResId) {
        setContent(LayoutInflater.from(getContext()).inflate(layoutResId, mContent, false));
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false));
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mBehind.getLayoutParams().width = width;
        ((LayoutParams) mShadow.getLayoutParams()).leftMargin = width;
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackground(getContext().getDrawable(resId));
    }

    /** How much the content is darkened while the menu is open, from 0 (not) to 1 (black). */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        if (mMenuShowing) mContent.setForeground(fade());
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle(boolean animate) {
        if (mMenuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        if (mMenuShowing) return;
        mMenuShowing = true;
        mBehind.animate().cancel();
        mBehind.setVisibility(VISIBLE);
        mShadow.setVisibility(VISIBLE);
        mContent.setForeground(fade());
        if (animate) {
            mBehind.setTranslationX(-mBehindWidth);
            mBehind.animate().translationX(0).start();
        } else {
            mBehind.setTranslationX(0);
        }
        if (mOpenListener != null) mOpenListener.onOpen();
    }

    public void showContent(boolean animate) {
        if (!mMenuShowing) return;
        mMenuShowing = false;
        mBehind.animate().cancel();
        mShadow.setVisibility(GONE);
        mContent.setForeground(null);
        if (animate) {
            mBehind.animate().translationX(-mBehindWidth).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!mMenuShowing) mBehind.setVisibility(GONE);
                }
            }).start();
        } else {
            mBehind.setVisibility(GONE);
        }
        if (mCloseListener != null) mCloseListener.onClose();
    }

    private ColorDrawable fade() {
        return new ColorDrawable(Color.argb((int) (mFadeDegree * 255), 0, 0, 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mMenuShowing) {
                    // A touch on the content beside the open menu belongs to the sliding menu.
                    mTracking = false;
                    return mDownX > mBehindWidth;
                }
                mTracking = mSlidingEnabled && (mTouchModeAbove == TOUCHMODE_FULLSCREEN
                        || (mTouchModeAbove == TOUCHMODE_MARGIN
                        && mDownX <= MARGIN_DP * getResources().getDisplayMetrics().density));
                return false;
            case MotionEvent.ACTION_MOVE:
                return openOnSwipe(ev);
            default:
                mTracking = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mMenuShowing && mDownX - ev.getX() > mTouchSlop) {
                    // A swipe to the left closes the menu.
                    showContent(true);
                } else {
                    openOnSwipe(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content beside the open menu closes the menu.
                if (mMenuShowing && mDownX > mBehindWidth
                        && Math.abs(ev.getX() - mDownX) <= mTouchSlop) {
                    showContent(true);
                }
                mTracking = false;
                break;
        }
        return true;
    }

    /** Opens the menu once a tracked touch has moved far enough to the right. */
    private boolean openOnSwipe(MotionEvent ev) {
        if (!mTracking) return false;
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (dx > mTouchSlop && dx > 2 * Math.abs(dy)) {
            mTracking = false;
            showMenu(true);
            return true;
        }
        return false;
    }
}
