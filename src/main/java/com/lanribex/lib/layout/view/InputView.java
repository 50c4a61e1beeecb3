/*
 * A text field built on FrameLayout that inflates a layout holding an EditText, a clear icon and a
 * description label, styles them from XML attributes, and passes most text calls on to the
 * EditText. The constructor reads the attributes and inflates the layout. Outside the layout
 * editor, it then wires the clear icon, applies colors and the font, and picks an input mode. Each
 * enable method resets the input type, line mode, height and typeface, so calling one replaces the
 * mode set by the one before. The clear icon's visibility follows the text length through a
 * watcher.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

public class InputView extends FrameLayout {

    private LinearLayout mainLayout;
    private EditText etInput;
    private ImageView ivCrossIcon;
    private TextView tvDescription;
    private boolean multiline;
    /**
     * Height in pixels, taken from the inputviewheight attribute or the default dimension.
     * Single-line modes use it as a fixed height and multiline uses it as a minimum.
     */
    private int height;
    private Context context;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputView);
        // getDimension returns pixels as a float, and the cast truncates it, so 48.7 px becomes
        // 48.
        height = (int) a.getDimension(R.styleable.InputView_inputviewheight, getResources().getDimension(R.dimen.inputviewdefaultheight));
        float textsize = getResources().getDimension(R.dimen.textsize);
        int bgColor = a.getColor(R.styleable.InputView_inputviewbackgroundcolor, getResources().getColor(R.color.row1background));
        int textColor = a.getColor(R.styleable.InputView_inputviewtextcolor, getResources().getColor(android.R.color.black));
        int hintColor = a.getColor(R.styleable.InputView_inputviewhintcolor, getResources().getColor(R.color.hintcolor));
        multiline = a.getBoolean(R.styleable.InputView_inputviewmultiline, false);
        // Recycling hands the array back for reuse, so it must come after the last read from it.
        a.recycle();

        // Inflating view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the children to this view, so the findViewById
        // calls below search them.
        View view = inflater.inflate(R.layout.inputview, this);
        mainLayout = (LinearLayout) view.findViewById(R.id.inputview_mainlayout);
        etInput = (EditText) view.findViewById(R.id.inputview_etinput);
        ivCrossIcon = (ImageView) view.findViewById(R.id.inputview_iviconcross);
        tvDescription = (TextView) view.findViewById(R.id.inputview_tvdescription);

        // In the layout editor, construction stops here: no listener, font, color, input mode or
        // minimum height is applied to the preview.
        if (isInEditMode()) return;

        // Set cross listener
        ivCrossIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher below, which then hides this icon.
                etInput.setText("");
            }
        });

        // Setting view parts
        etInput.setTextColor(textColor);
        etInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        etInput.setHintTextColor(hintColor);
        etInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
        // The mode is set before the watcher is added, so the mode change itself does not toggle
        // the icon.
        if (multiline)
            enableMultiline();
        else
            enableTextInput();

        // Listener for etinput changes
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon is visible for any non-empty text and GONE, taking no space, when
                // empty. Until the first change, it keeps the visibility the layout gives it.
                if (s.length() > 0)
                    ivCrossIcon.setVisibility(View.VISIBLE);
                else
                    ivCrossIcon.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvDescription.setTextColor(textColor);
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        tvDescription.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);

        // This calls the override below, so it colors the EditText and the description rather than
        // this container.
        setBackgroundColor(bgColor);

        // Keep the keyboard from switching to the fullscreen editor
        etInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The row minimum comes from LayoutUtils and is independent of the height attribute.
        mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
    }

    public void enableMultiline() {
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // At most four lines are shown at once, and longer text scrolls inside the field.
        etInput.setMaxLines(4);
        setScrollContainer(true);
        etInput.setMinHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    /**
     * With decimals true, a decimal point is accepted. No sign flag is set in either case, so a
     * minus sign cannot be typed.
     */
    public void enableNumberInput(boolean decimals) {
        if (decimals)
            etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            etInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        etInput.setSingleLine(true);

        // setHeight fixes the pixel height, whereas multiline only sets a minimum.
        etInput.setHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    public void enableTextInput() {
        // Setting input type properly
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etInput.setSingleLine(true);

        etInput.setHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    public void enableCapsTextInput() {
        // Setting input type properly
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etInput.setSingleLine(true);

        etInput.setHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    public void enableCapsWordInput() {
        // Setting input type properly
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        etInput.setSingleLine(true);

        etInput.setHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    public void enableEmailInput() {
        // Setting input type properly
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etInput.setSingleLine(true);

        etInput.setHeight(height);
        etInput.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
    }

    public void setHint(String hint) {
        etInput.setHint(hint);
    }

    public String getText() {
        return etInput.getText().toString();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        etInput.addTextChangedListener(watcher);
    }

    public void setText(String text) {
        etInput.setText(text);
    }

    public void setFilters(InputFilter[] filters) {
        etInput.setFilters(filters);
    }

    public void setMaxLength(int maxLength) {
        // This replaces every filter, including those passed to setFilters. Likewise, a later
        // setFilters call drops this length limit.
        etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setTypeface(Typeface tf) {
        etInput.setTypeface(tf);
    }

    public void setTypeface(Typeface tf, int style) {
        etInput.setTypeface(tf, style);
    }

    public void setTextSize(float textSize) {
        // The one-argument setTextSize takes scaled sp units, unlike the pixel size applied in the
        // constructor.
        etInput.setTextSize(textSize);
    }

    public void removeTextPadding() {
        // Vertical padding becomes zero, and the horizontal padding is copied from this container,
        // not from the EditText.
        etInput.setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
    }

    public void setGravity(int gravity) {
        etInput.setGravity(gravity);
    }

    public void setTextColor(int color) {
        etInput.setTextColor(color);
    }

    /**
     * super is not called, so the FrameLayout's own background stays unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        etInput.setBackgroundColor(color);
        tvDescription.setBackgroundColor(color);
    }

    public void setDescription(String description) {
        // Null or empty text hides the description entirely.
        if (TextUtils.isEmpty(description)) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(description);
        }
    }
}
