/*
 * A FrameLayout that watches every touch event passing into it and reports gesture stages to one
 * listener, without consuming or changing the events. A new gesture starts at ACTION_DOWN, which
 * records the start point and re-arms two one-shot callbacks. One fires on the first single-finger
 * move, the other the first time the finger moves more than moveRange from the start point. While
 * two or more fingers are down, move callbacks are held back and the start point follows the
 * fingers.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanribex.lib.layout.R;

public class TouchableWrapper extends FrameLayout {

   public interface TouchableWrapperListener {
        public void onTouchDown();
        public void onTouchUp();
        public void onFirstMove();
        public void onMove(MotionEvent ev);
        public void onMoveOutsideRange();
    }

    private float initialX;
    private float initialY;

    private TouchableWrapperListener touchableWrapperListener;

    /**
     * One-shot flags, set again on each ACTION_DOWN, and cleared only when a listener actually
     * received the call.
     */
    private boolean fireFirstMove;
    private boolean fireMoveOutsideRange;

    private boolean multipleFingers;

    /**
     * In pixels, from a dimension resource.
     */
    private int moveRange;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public TouchableWrapper(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Shared by all three constructors so the state starts the same whichever one inflation uses.
     */
    private void initView(Context context) {
        fireFirstMove = false;
        fireMoveOutsideRange = false;
        multipleFingers = false;

        moveRange = (int)context.getResources().getDimension(R.dimen.moverange);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index, so secondary-finger events match the POINTER
        // cases.
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fireFirstMove = true;
                fireMoveOutsideRange = true;
                multipleFingers = false;
                initialX = ev.getX();
                initialY = ev.getY();
                if(touchableWrapperListener != null)
                    touchableWrapperListener.onTouchDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count already includes the finger just added.
                if(ev.getPointerCount() >= 2)
                    multipleFingers = true;
                break;
            // The pointer count still includes the finger being lifted, so a count of two means
            // only one finger remains down.
            case MotionEvent.ACTION_POINTER_UP:
                if(ev.getPointerCount() <= 2)
                    multipleFingers = false;
                break;
            case MotionEvent.ACTION_UP:
                multipleFingers = false;
                if(touchableWrapperListener != null)
                    touchableWrapperListener.onTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a multi-finger gesture produce no callbacks.
                if(!multipleFingers) {
                    if (fireFirstMove && touchableWrapperListener != null) {
                        touchableWrapperListener.onFirstMove();
                        fireFirstMove = false;
                    }

                    float currentX = ev.getX();
                    float currentY = ev.getY();

                    currentX = initialX - currentX;
                    currentY = initialY - currentY;

                    // Example: from (100,100) to (130,140) gives differences of -30 and -40 and a
                    // distance of 50, which fires onMoveOutsideRange if moveRange is below 50.
                    float tot = (float) Math.sqrt(Math.pow(currentX, 2) + Math.pow(currentY, 2));
                    if (fireMoveOutsideRange) {
                        if (touchableWrapperListener != null) {
                            if (tot > moveRange) {
                                touchableWrapperListener.onMoveOutsideRange();
                                fireMoveOutsideRange = false;
                            }
                        }
                    }

                    if(touchableWrapperListener != null)
                        touchableWrapperListener.onMove(ev);
                }
                else {
                    // Tracking the fingers here means that, after returning to one finger,
                    // distance is measured from the last multi-finger position rather than the
                    // first touch.
                    initialX = ev.getX();
                    initialY = ev.getY();
                }
                break;
        }

        // Always hands the event on to normal dispatch, so child views still receive every touch.
        return super.dispatchTouchEvent(ev);
    }

    public void setTouchableWrapperListener(
            TouchableWrapperListener touchableWrapperListener) {
        this.touchableWrapperListener = touchableWrapperListener;
    }
}
