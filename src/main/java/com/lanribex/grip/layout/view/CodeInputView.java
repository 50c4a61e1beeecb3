/*
 * Shows a fixed row of digit boxes for a numeric code, backed by one hidden EditText that holds
 * the real input. The children are mNumberOfDigits DigitViews followed by the EditText, and
 * onLayout and the text watcher depend on that index order. Touching the view focuses the EditText
 * and opens the keyboard. After each change the watcher copies one character into each DigitView
 * and notifies OnCodeEnteredListener when the last digit is typed. An empty DigitView draws an
 * accent bar instead of a character. Only the entered text is kept across saved state.
 */
package com.lanribex.grip.layout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.RegularTextView;

import java.util.ArrayList;

public class CodeInputView extends LinearLayout {

    /**
     * Drives the length filter, measuring, layout and the number of children; change it through
     * setNumberOfDigits so the children are rebuilt to match.
     */
    private int mNumberOfDigits = 6;
    private int digitWidth, digitHeight, digitSpacing, digitTextSize;
    private int accentHeight, accentWidth;
    private int mColor;

    private EditText editText;
    private ArrayList<DigitView> mDigitViews;
    private OnCodeEnteredListener mOnCodeEnteredListener;
    private OnFocusChangeListener onFocusChangeListener;
    /**
     * Length seen by the previous text change; it tells typing the last digit apart from a jump
     * such as a restore or paste.
     */
    private int lastCodeLength;


    /**
     * An inner class so it can read mColor and the accent sizes of the enclosing view.
     */
    private class DigitView extends RegularTextView {

        private Paint paint = new Paint();

        public DigitView(Context context) {
            this(context, null);
        }

        public DigitView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.FILL);
            // mColor is copied into the paint here, so it must be set before any DigitView is
            // created.
            paint.setColor(mColor);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The accent bar is drawn only while the box shows no character.
            if (getText().length() == 0) {

                // Centers the bar horizontally; with a 120 px box and a 90 px accent, startX is 15
                // and the bar spans 15 to 105 along the bottom edge.
                int startX = (getWidth() - accentWidth) / 2;

                canvas.drawRect(startX, getHeight() - accentHeight, getWidth() - startX, getHeight(), paint);
            }
        }
    }

    public interface OnCodeEnteredListener {
        void onCodeEntered(String text);
    }

    public CodeInputView(Context context) {
        this(context, null);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sizes are converted from dp to pixels once, here, and used as pixels everywhere else.
        digitWidth = (int) LayoutUtils.convertDipToPixels(context, 40);
        digitHeight = (int) LayoutUtils.convertDipToPixels(context, 50);
        digitSpacing = (int) LayoutUtils.convertDipToPixels(context, 8);
        digitTextSize = (int) LayoutUtils.convertDipToPixels(context, 36);
        accentHeight = (int) LayoutUtils.convertDipToPixels(context, 3);
        accentWidth = (int) LayoutUtils.convertDipToPixels(context, 30);

        // Read before addViews because each DigitView copies it into its paint when constructed.
        mColor = getResources().getColor(R.color.app_color);

        addViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Total width of the digits and their gaps; six 40 px digits with 8 px spacing give 240 +
        // 40 = 280 px before padding.
        int width = digitWidth * mNumberOfDigits + digitSpacing * (mNumberOfDigits - 1);

        setMeasuredDimension(
                getPaddingLeft() + width + getPaddingRight(),
                digitHeight + getPaddingTop() + getPaddingBottom()
        );

        // Children get the full measured height exactly.
        int itemHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, itemHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Digit i starts at i * (digitWidth + digitSpacing) from the left padding; with 40 and 8,
        // digit 2 starts at 96.
        for (int i = 0; i < mNumberOfDigits; i++) {

            View child = getChildAt(i);
            int tmp = i > 0 ? digitSpacing * i : 0;
            l = digitWidth * i + tmp;
            // r is reused as the digit width, not as a right edge.
            r = digitWidth;
            child.layout(getPaddingLeft() + l, getPaddingTop(), getPaddingLeft() + l + r, getPaddingTop() + digitHeight);
        }
        // the hidden edit text sits after the digit views
        getChildAt(mNumberOfDigits).layout(0, 0, 1, getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press is consumed and opens the keyboard; other actions go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the entered text is saved; the digit boxes are rebuilt from it when it is restored.
        savedState.editTextValue = editText.getText().toString();

        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this view.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Setting the text runs the watcher, which refills the digits; a restored 6-digit code
        // compared with lastCodeLength 0 differs by 6, so onCodeEntered does not fire.
        editText.setText(savedState.editTextValue);
        // The cursor goes to the end so further typing appends.
        editText.setSelection(savedState.editTextValue.length());
    }

    public void showKeyboard() {
        // The hidden EditText is focused first so the soft keyboard targets it.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public OnFocusChangeListener getOnFocusChangeListener() {
        // The listener is only stored here; the EditText's focus handler forwards its changes with
        // this view as the source.
        return onFocusChangeListener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // Watchers attach to the hidden EditText, which is replaced by setNumberOfDigits.
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setOnCodeEnteredListener(OnCodeEnteredListener onCodeEnteredListener) {
        mOnCodeEnteredListener = onCodeEnteredListener;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void clear() {
        // Clearing runs the watcher, which blanks every digit and resets lastCodeLength to 0.
        editText.setText("");
    }

    private void addViews() {

        mDigitViews = new ArrayList<>();
        for (int i = 0; i < mNumberOfDigits; i++) {
            DigitView digitView = new DigitView(getContext());
            digitView.setWidth(digitWidth);
            digitView.setHeight(digitHeight);
            digitView.setTextColor(mColor);
            digitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitTextSize);
            digitView.setGravity(Gravity.CENTER);

            addView(digitView);
            mDigitViews.add(digitView);
        }

        editText = new EditText(getContext());
        // Background and text are transparent so only the DigitViews show the code.
        editText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        editText.setTextColor(getResources().getColor(android.R.color.transparent));
        editText.setCursorVisible(false);
        // Caps the input at the digit count, so the watcher never sees more characters than there
        // are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mNumberOfDigits)});
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Keeps the keyboard from opening a fullscreen extract editor, which would show the hidden
        // field.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                int length = editText.getText().length();
                // The cursor is moved to the end on every focus gain or loss, so deletes always
                // remove the last digit.
                editText.setSelection(length);

                if (onFocusChangeListener != null)
                    onFocusChangeListener.onFocusChange(CodeInputView.this, hasFocus);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int length = editable.length();

                for (int i = 0; i < mNumberOfDigits; i++) {
                    // getChildAt(i) relies on the DigitViews being the first children, in order.
                    if (editable.length() > i) {
                        ((DigitView) getChildAt(i)).setText(String.valueOf(editable.charAt(i)));
                    } else {
                        ((DigitView) getChildAt(i)).setText("");
                    }
                }

                // Fires only when the length reaches the digit count by a single step; typing the
                // 6th digit after 5 fires, but pasting all 6 at once from 0 does not.
                if (length == mNumberOfDigits && Math.abs(length - lastCodeLength) == 1 && mOnCodeEnteredListener != null) {
                    mOnCodeEnteredListener.onCodeEntered(editable.toString());
                }

                lastCodeLength = length;
            }
        });
        addView(editText);
    }

    private void removeViews() {
        // Uses the stored list of DigitViews plus the EditText reference.
        for (DigitView digitView : mDigitViews) {
            removeView(digitView);
        }
        removeView(editText);
    }

    public void setNumberOfDigits(int numberOfDigits) {
        // Rebuilds all children, so entered text is lost and watchers added through
        // addTextChangedListener stay on the removed EditText.
        removeViews();

        mNumberOfDigits = numberOfDigits;
        addViews();
    }

    /**
     * Parcels the superclass state followed by the entered text; writeToParcel and the Parcel
     * constructor must keep the same order.
     */
    static class SavedState extends BaseSavedState {

        String editTextValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            editTextValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(editTextValue);
        }

        /**
         * Lets Android recreate SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
