/*
 * Draws a licence-plate-style widget: a licence number, either as fixed text or as an editable
 * field, beside a country bar with a code, an optional flag or emblem, a state name and a picker
 * chevron. The chosen CountryCode drives updateLayout, which picks fill, accent and text colours
 * and an image, then hands the bar styling to setCountryBarType. Most setters change one field and
 * then call updateLayout again, so the look always follows the current country, corner and editing
 * state. Callers register listeners for taps on the country bar, touches on the input, the IME
 * Done action and the back key closing the keyboard. onMeasure keeps the view at a four-to-one
 * width-to-height ratio.
 */
package com.lanribex.lib.standardization.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.standardization.CountryCode;
import com.lanribex.lib.standardization.R;

import java.util.ArrayList;

public class LicenseView extends FrameLayout {

    private Context mContext;
    /**
     * Current country; every setter replaces it via CountryCode.fromISOString, and updateLayout
     * switches on its base country.
     */
    private CountryCode mCountryCode;
    private boolean mRoundedCorners;
    /**
     * Chooses which child holds the licence text: the EditText when true, the TextView when false;
     * getLicense reads from the matching one.
     */
    private boolean mEditingEnabled;

    private LinearLayout mBorderLayout;
    private LinearLayout mLicenseLayout;
    private LinearLayout mCountryBarLayout;
    private TextView mTvLicense;
    private EditText mEtLicenseInput;
    private TextView mTvCountryCode;
    private ImageView mIvChevron;
    private ImageView mIvCountryCode;
    private TextView mTvStateName;

    /**
     * Listeners are only ever appended, never removed, and each list is walked in insertion order
     * when its event fires.
     */
    private ArrayList<LicenseInputSelectedListener> mLicenseInputSelectedListeners;
    private ArrayList<InputConfirmedListener> mInputConfirmedListeners;
    private ArrayList<KeyboardDismissedListener> mKeyboardDismissedListeners;
    private ArrayList<CountryCodeClickListener> mCountryCodeListeners;

    public interface CountryCodeClickListener {
        void onCountryCodeClicked();
    }

    public interface LicenseInputSelectedListener {
        void onLicenseInputSelected();
    }

    public interface InputConfirmedListener {
        void onInputConfirmed();
    }

    public interface KeyboardDismissedListener {
        void onKeyboardDismissed();
    }

    /**
     * Reads the XML attributes, inflates the child layout and caches its views, then applies the
     * initial licence, country and editing mode.
     */
    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mLicenseInputSelectedListeners = new ArrayList<>();
        mInputConfirmedListeners = new ArrayList<>();
        mKeyboardDismissedListeners = new ArrayList<>();
        mCountryCodeListeners = new ArrayList<>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LicenseView);
        String license = a.getString(R.styleable.LicenseView_license);
        // A missing license attribute becomes an empty string, because setLicense calls length()
        // on it.
        if (license == null)
            license = "";
        String countryCode = a.getString(R.styleable.LicenseView_countryCode);
        // Without a countryCode attribute the view starts as UNSPECIFIED, which updateLayout
        // handles through its default branch.
        mCountryCode = (countryCode != null ? CountryCode.fromISOString(countryCode) : CountryCode.UNSPECIFIED);
        mRoundedCorners = a.getBoolean(R.styleable.LicenseView_roundedCorners, false);
        mEditingEnabled = a.getBoolean(R.styleable.LicenseView_editable, false);

        // The TypedArray must be recycled once every attribute is read; no attribute is read after
        // this line.
        a.recycle();

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)context.getSystemService
                (inflater);

        // Passing this as the root attaches the inflated children directly to this FrameLayout, so
        // v is this view and the lookups search its new children.
        View v = li.inflate(R.layout.licenseview, this);
        mBorderLayout = (LinearLayout) v.findViewById(R.id.licenseview_borderlayout);
        mLicenseLayout = (LinearLayout) v.findViewById(R.id.licenseview_licenselayout);
        mCountryBarLayout = (LinearLayout) v.findViewById(R.id.licenseview_countrycodelayout);
        mTvLicense = (TextView) v.findViewById(R.id.licenseview_tv_license);
        mEtLicenseInput = (EditText) v.findViewById(R.id.licenseview_etlicenseinput);
        mTvCountryCode = (TextView) v.findViewById(R.id.licenseview_tvcountrycode);
        mIvChevron = (ImageView) v.findViewById(R.id.licenseview_iv_chevron);
        mIvCountryCode = (ImageView) v.findViewById(R.id.licenseview_ivcountrycode);
        mTvStateName = (TextView) v.findViewById(R.id.licenseview_tv_state_name);

        // In the layout editor preview, isInEditMode is true, so the setters and updateLayout that
        // use resources and the IME are skipped and only the inflated XML is shown.
        if (!isInEditMode()) {
            // Passes the country back as a compound ISO string so that setLicense can parse it
            // again and fill the text and the first layout in one path.
            setLicense(license, mCountryCode.toCompoundISOString());
            enableInput(mEditingEnabled);

            // Stops the keyboard from switching to a full-screen extracted editor, for example in
            // landscape, so the plate stays visible while typing.
            mEtLicenseInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mTvLicense.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    /**
     * Rebuilds colours and backgrounds from mCountryCode and mRoundedCorners, so call it after
     * changing either. Each branch sets the fill and accent colours, the licence text colours and
     * the bar image, then chooses the bar style. The licence area is drawn in the fill colour on
     * top of a border layout drawn in the accent colour.
     */
    public void updateLayout() {
        int colorFill;
        int colorAccent;

        // Only some branches set the state-name colour (UNITED_STATES, UKRAINE, SWITZERLAND,
        // CANADA, AUSTRALIA, NEW_ZEALAND); the others keep whatever colour it had before.
        switch(mCountryCode.getBaseCountry()) {
            case UNITED_STATES:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_usa));
                setCountryBarType(CountryBarType.STATAL);
                break;
            // Belgium is the one branch that uses red for both the border accent and the licence
            // text.
            case BELGIUM:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.license_red);
                mTvLicense.setTextColor(getResources().getColor(R.color.license_red));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.license_red));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case UKRAINE:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_ukraine));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case NORWAY:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_norway));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;

            // These countries share one look: white fill, black border and text, the European
            // stars image and a EUROPEAN bar.
            case AUSTRIA:
            case BULGARIA:
            case CROATIA:
            case CZECHIA:
            case DENMARK:
            case ESTONIA:
            case FINLAND:
            case GERMANY:
            case GREECE:
            case HUNGARY:
            case IRELAND:
            case ITALY:
            case LATVIA:
            case LITHUANIA:
            case MALTA:
            case POLAND:
            case PORTUGAL:
            case ROMANIA:
            case SLOVAKIA:
            case SLOVENIA:
            case SPAIN:
            case SWEDEN:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;

            // LUXEMBOURG, GREAT_BRITAIN, NETHERLANDS, FRANCE and CYPRUS differ from the shared
            // group only in using the yellow fill colour.
            case LUXEMBOURG:
                colorFill = getResources().getColor(R.color.license_yellow);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case GREAT_BRITAIN:
                colorFill = getResources().getColor(R.color.license_yellow);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case NETHERLANDS:
                colorFill = getResources().getColor(R.color.license_yellow);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case FRANCE:
                colorFill = getResources().getColor(R.color.license_yellow);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;
            case CYPRUS:
                colorFill = getResources().getColor(R.color.license_yellow);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.european_stars));
                setCountryBarType(CountryBarType.EUROPEAN);
                break;

            case SWITZERLAND:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_switzerland));
                setCountryBarType(CountryBarType.SIMPLE);
                break;

            case CANADA:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_canada));
                setCountryBarType(CountryBarType.STATAL);
                break;
            case AUSTRALIA:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_australia));
                setCountryBarType(CountryBarType.STATAL);
                break;
            case NEW_ZEALAND:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mTvStateName.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(getResources().getDrawable(R.drawable.flag_new_zealand));
                setCountryBarType(CountryBarType.SIMPLE);
                break;

            // For an unspecified or unlisted country, the image is cleared and the bar uses the
            // UNSPECIFIED grey style.
            default:
                colorFill = getResources().getColor(R.color.white);
                colorAccent = getResources().getColor(R.color.black);
                mTvLicense.setTextColor(getResources().getColor(R.color.black));
                mEtLicenseInput.setTextColor(getResources().getColor(R.color.black));
                mIvCountryCode.setImageDrawable(null);
                setCountryBarType(CountryBarType.UNSPECIFIED);
                break;
        }
        // Runs after the switch, so the code label and state name always match the same
        // mCountryCode that chose the colours.
        updateCountryCodeText();

        StateListDrawable stateListShape = new StateListDrawable();
        StateListDrawable stateListShapeDark = new StateListDrawable();

        // The float dimension is truncated to whole pixels before being used as every corner
        // radius below.
        int cornerRadius = (int) (mContext.getResources().getDimension(R.dimen.cornerradius));

        float outerRadius[];
        float innerRadius[];
        // RoundRectShape takes eight values, an x and a y radius for each corner, clockwise from
        // top-left. The border rounds all four corners, while the inner licence area rounds only
        // the top-right and bottom-right (0,0,r,r,r,r,0,0), leaving its left edge square where it
        // meets the country bar.
        if (mRoundedCorners) {
            outerRadius = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            innerRadius = new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
        }
        else {
            outerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            innerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        }

        // No inset and no inner rectangle are given, so each shape is a solid rounded rectangle.
        RoundRectShape myShapeDrawablePressed = new RoundRectShape(outerRadius, null, null);
        RoundRectShape myShapeDrawable = new RoundRectShape(innerRadius, null, null);

        // FILL_AND_STROKE paints the inside and the outline in the same colour.
        ShapeDrawable mDrawable = new ShapeDrawable(myShapeDrawable);
        mDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        ShapeDrawable mDrawablePressed = new ShapeDrawable(myShapeDrawablePressed);
        mDrawablePressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        mDrawable.getPaint().setColor(colorFill);
        mDrawablePressed.getPaint().setColor(colorAccent);

        // Darker colors...
        float[] hsvTranslucent = new float[3];
        Color.colorToHSV(colorFill, hsvTranslucent);
        hsvTranslucent[2] *= 0.8f;

        float[] hsvDark = new float[3];
        Color.colorToHSV(colorAccent, hsvDark);
        hsvDark[2]*= 0.8f;

        // Each drawable is registered only for the enabled state.
        stateListShape.addState(new int[] { android.R.attr.state_enabled }, mDrawable);
        stateListShapeDark.addState(new int[] { android.R.attr.state_enabled }, mDrawablePressed);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mLicenseLayout.setBackgroundDrawable(stateListShape);
            mBorderLayout.setBackgroundDrawable(stateListShapeDark);
        } else {
            mLicenseLayout.setBackground(stateListShape);
            mBorderLayout.setBackground(stateListShapeDark);
        }
    }

    /**
     * Sets the country and the same licence string into both text widgets, so either mode shows
     * it, then redraws. license must not be null, since its length is read.
     */
    public void setLicense(String license, String countryCode) {
        mCountryCode = CountryCode.fromISOString(countryCode);

        mTvLicense.setText(license);

        mEtLicenseInput.setText(license);
        // Puts the caret after the last character; for "AB123" the selection becomes 5.
        mEtLicenseInput.setSelection(license.length());

        updateLayout();
    }

    /**
     * Changes only the country and redraws, leaving the licence text as it is.
     */
    public void setCountryCode(String countryCode) {
        mCountryCode = CountryCode.fromISOString(countryCode);
        updateLayout();
    }

    public CountryCode getCountryCode() {
        return mCountryCode;
    }

    /**
     * Reads from whichever widget is currently shown, so the result follows the mode set last by
     * enableInput.
     */
    public String getLicense() {
        if (mEditingEnabled)
            return mEtLicenseInput.getText().toString();
        else
            return mTvLicense.getText().toString();
    }

    /**
     * Sets the code label from the base country's licence code resource, and fills the state name
     * only for the three countries whose bar is STATAL.
     */
    private void updateCountryCodeText() {
        mTvCountryCode.setText(mCountryCode.getBaseCountry().getLicenseCodeResource());

        // For every other base country the state name is cleared, so text from an earlier country
        // never remains.
        switch (mCountryCode.getBaseCountry()) {
            case UNITED_STATES:
            case AUSTRALIA:
            case CANADA:
                mTvStateName.setText(mCountryCode.getLocalizedName(mContext));
                break;
            default:
                mTvStateName.setText("");
        }
    }

    /**
     * Only a full updateLayout applies the change, since the corner radii are baked into new
     * drawables each time.
     */
    public void setRoundedCorners(boolean roundedCorners) {
        mRoundedCorners = roundedCorners;

        updateLayout();
    }

    /**
     * When enabled is set to true, input is enabled and the LicenseView goes into "Edit" mode.
     * When set to false, the license text cannot be edited.
     */
    public void enableInput(boolean enabled) {
        // Switching modes copies the text from the widget being hidden to the one being shown, so
        // getLicense returns the same string before and after.
        mEditingEnabled = enabled;

        if (enabled) {
            mEtLicenseInput.setText(mTvLicense.getText());
            mTvLicense.setVisibility(View.GONE);
            mEtLicenseInput.setVisibility(View.VISIBLE);
            mEtLicenseInput.setGravity(Gravity.CENTER);
            // Shows the EditText centred, with capital letters requested from the keyboard.
            mEtLicenseInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            // Editing widens the country bar to make room for the chevron: weights go from 2 and
            // 14 to 3 and 13, and the pair sums to 16 in both modes.
            LinearLayout.LayoutParams cll = (LinearLayout.LayoutParams) mCountryBarLayout.getLayoutParams();
            cll.weight = 3;
            mCountryBarLayout.setLayoutParams(cll);

            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mLicenseLayout.getLayoutParams();
            ll.weight = 13;
            mLicenseLayout.setLayoutParams(ll);
        }
        else {
            // Takes back what the user typed into the read-only TextView before hiding the input.
            mTvLicense.setText(mEtLicenseInput.getText());
            mTvLicense.setVisibility(View.VISIBLE);
            mEtLicenseInput.setVisibility(View.GONE);

            LinearLayout.LayoutParams cll = (LinearLayout.LayoutParams) mCountryBarLayout.getLayoutParams();
            cll.weight = 2;
            mCountryBarLayout.setLayoutParams(cll);

            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mLicenseLayout.getLayoutParams();
            ll.weight = 14;
            mLicenseLayout.setLayoutParams(ll);
        }

        // The country picker follows the editing mode, and updateLayout runs last so the bar style
        // and colours are reapplied after the weights change.
        enableCountryCodePicker(enabled);
        updateLayout();
    }

    public boolean isInputEnabled() {
        return mEditingEnabled;
    }

    /**
     * When enabled, the chevron is shown and a tap on the country bar calls every registered
     * CountryCodeClickListener in order.
     */
    public void enableCountryCodePicker(boolean enabled) {
        if (enabled) {
            mIvChevron.setVisibility(View.VISIBLE);
            // Setting a click listener also makes the bar clickable.
            mCountryBarLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (CountryCodeClickListener c : mCountryCodeListeners) {
                        c.onCountryCodeClicked();
                    }
                }
            });
        }
        else {
            mIvChevron.setVisibility(View.GONE);
            // Clearing the listener does not reset clickability, so it is turned off explicitly to
            // stop the bar reacting to taps.
            mCountryBarLayout.setOnClickListener(null);
            mCountryBarLayout.setClickable(false);
        }
    }


    /**
     * Appends rather than replaces; the listener fires only while the country picker is enabled.
     */
    public void setCountryCodeClickListener(CountryCodeClickListener countryCodeClickListener) {
        mCountryCodeListeners.add(countryCodeClickListener);
    }

    public void setKeyboardDismissedListener(KeyboardDismissedListener keyboardDismissedListener) {
        mKeyboardDismissedListeners.add(keyboardDismissedListener);
    }

    /**
     * Installs a touch handler on the input and appends the listener; calling this more than once
     * swaps in an equivalent handler, and every listener added so far is still notified.
     */
    public void setLicenseInputSelectedListener(final LicenseInputSelectedListener licenseInputSelectedListener) {
        mEtLicenseInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View viewEt, MotionEvent event) {
                // Only the initial press is handled; because onTouch returns true for every event,
                // the EditText's own touch handling never runs, so this code places the caret
                // itself.
                if (event.getAction()== MotionEvent.ACTION_DOWN) {
                    viewEt.requestFocus();
                    EditText editText = (EditText) viewEt;

                    Layout layout = editText.getLayout();
                    float x = event.getX() + mEtLicenseInput.getScrollX();
                    int offset = layout.getOffsetForHorizontal(0, x);
                    // If the tap lies past the end of the text, the caret goes to the returned
                    // offset, which is the end. Otherwise it goes one character before the nearest
                    // offset. An offset of 0 leaves the selection unchanged.
                    if (offset > 0) {
                        if (x > layout.getLineMax(0))
                            mEtLicenseInput.setSelection(offset);
                        else
                            mEtLicenseInput.setSelection(offset - 1);
                    }
                    // Notifies all listeners on every press, whether or not the caret moved.
                    for (LicenseInputSelectedListener listener : mLicenseInputSelectedListeners) {
                        listener.onLicenseInputSelected();
                    }
                }
                return true;
            }
        });

        mLicenseInputSelectedListeners.add(licenseInputSelectedListener);
    }

    /**
     * Installs an editor-action handler and appends the listener; only IME_ACTION_DONE notifies
     * the listeners.
     */
    public void setInputConfirmedListener(final InputConfirmedListener inputConfirmedListener) {
        mEtLicenseInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    for (InputConfirmedListener listener : mInputConfirmedListeners) {
                        listener.onInputConfirmed();
                    }
                    // Returning true consumes Done; any other action returns false so the default
                    // editor behaviour still applies.
                    return true;
                }
                return false;
            }
        });
        mInputConfirmedListeners.add(inputConfirmedListener);
    }

    /**
     * Forwards to the EditText, so the watcher also fires when setLicense or enableInput set its
     * text from code.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        mEtLicenseInput.addTextChangedListener(textWatcher);
    }

    /**
     * Runs before the IME sees the key. When an input method is active and the back key is
     * released, every KeyboardDismissedListener is notified.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP)) {
            for (KeyboardDismissedListener listener : mKeyboardDismissedListeners) {
                listener.onKeyboardDismissed();
            }
        }
        // The event is always passed on, so the back key still closes the keyboard as usual.
        return super.dispatchKeyEventPreIme(event);
    }

    public void requestInputFocus() {
        mEtLicenseInput.requestFocus();
    }

    /**
     * Keeps a height of one quarter of the width. For a 800 px width and 300 px height, the height
     * becomes 200. For 800 by 150, the computed 200 is too tall, so the height stays 150 and the
     * width becomes 600. Only the sizes are read from the specs; their modes are ignored, and both
     * results are passed on as EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        double aspect = 1/4.0;

        int calculatedHeight = (int) (widthSize * aspect);

        int finalWidth, finalHeight;

        if (calculatedHeight > heightSize) {
            finalHeight = heightSize;
            finalWidth = (int) (heightSize / aspect);
        } else {
            finalWidth = widthSize;
            finalHeight = calculatedHeight;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Visual styles for the country bar: EUROPEAN is blue with white text, STATAL and SIMPLE are
     * white with black text (STATAL also shows the state name), and UNSPECIFIED is light grey.
     */
    private enum CountryBarType {
        EUROPEAN,
        STATAL,
        SIMPLE,
        UNSPECIFIED
    }

    /**
     * Builds and sets the country bar background in the colour for the given style, and sets the
     * bar text colour, chevron image and state-name visibility to match.
     */
    private void setCountryBarType(CountryBarType type) {
        int colorCountry;
        int colorCountryText;

        StateListDrawable stateListShapeCountry = new StateListDrawable();
        int cornerRadius = (int) (mContext.getResources().getDimension(R.dimen.cornerradius));
        float outerRadius[];
        if (mRoundedCorners) {
            // Only the top-left and bottom-left corners are rounded, so the bar joins the square
            // left edge of the licence area.
            outerRadius = new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
        }
        else {
            outerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        }

        RoundRectShape myShapeDrawablePressed = new RoundRectShape(outerRadius, null, null);
        ShapeDrawable mDrawablePressed = new ShapeDrawable(myShapeDrawablePressed);
        mDrawablePressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        switch(type) {
            case EUROPEAN:
                colorCountry = getResources().getColor(R.color.country_bar_blue);
                colorCountryText = getResources().getColor(R.color.white);

                mTvCountryCode.setTextColor(colorCountryText);
                mIvChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_down_white));
                // Visibility is set here while the text itself comes from updateCountryCodeText;
                // only STATAL makes the state name visible.
                mTvStateName.setVisibility(GONE);
                break;
            case STATAL:
                colorCountry = getResources().getColor(R.color.white);
                colorCountryText = getResources().getColor(R.color.black);

                mTvCountryCode.setTextColor(colorCountryText);
                mIvChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_down_black));
                mTvStateName.setVisibility(VISIBLE);
                break;
            case SIMPLE:
                colorCountry = getResources().getColor(R.color.white);
                colorCountryText = getResources().getColor(R.color.black);

                mTvCountryCode.setTextColor(colorCountryText);
                mIvChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_down_black));
                mTvStateName.setVisibility(GONE);
                break;
            default:
                colorCountry = getResources().getColor(R.color.country_bar_light_gray);
                colorCountryText = getResources().getColor(R.color.black);

                mTvCountryCode.setTextColor(colorCountryText);
                mIvChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_down_black));
                mTvStateName.setVisibility(GONE);
                break;

        }

        mDrawablePressed.getPaint().setColor(colorCountry);

        // Darker colors...
        float[] hsvDark = new float[3];
        Color.colorToHSV(colorCountry, hsvDark);
        hsvDark[2]*= 0.8f;

        // As in updateLayout, the bar drawable is registered only for the enabled state.
        stateListShapeCountry.addState(new int[] { android.R.attr.state_enabled }, mDrawablePressed);

        // Same API 16 split as in updateLayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mCountryBarLayout.setBackgroundDrawable(stateListShapeCountry);
        } else {
            mCountryBarLayout.setBackground(stateListShapeCountry);
        }
    }

}
