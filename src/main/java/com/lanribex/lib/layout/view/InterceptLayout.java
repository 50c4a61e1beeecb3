package com.lanribex.lib.layout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Custom layout that allows to intercept tap on back button when keyboard is open (visible)
 */
public class InterceptLayout extends LinearLayout {

    private Context context;
    private ArrayList<KeyboardDismissedListener> keyboardDismissedListeners;

    public InterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        keyboardDismissedListeners = new ArrayList<>();
    }

    /**
     * Adds rather than replaces. There is no removal, and adding a listener twice calls it twice.
     */
    public void setKeyboardDismissedListener(KeyboardDismissedListener listener) {
        keyboardDismissedListeners.add(listener);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im.isActive()) {
            // Only key release counts, so one press notifies once.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                for (KeyboardDismissedListener keyboardDismissedListener : keyboardDismissedListeners) {
                    keyboardDismissedListener.onKeyboardDismissed();
                }
            }

        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Callback to notify of keyboard dismissal.
     * <p/>
     * To watch the keyboard changes, see the documentation for {@link InterceptLayout}
     */
    public interface KeyboardDismissedListener {
        void onKeyboardDismissed();
    }

}
