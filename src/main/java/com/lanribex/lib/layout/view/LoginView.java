package com.lanribex.lib.layout.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;
import com.lanribex.lib.layout.widget.AdditionalButton;
import com.lanribex.lib.layout.widget.CheckBox;
import com.lanribex.lib.layout.widget.LargeButton;

import java.util.ArrayList;

/**
 * This view splits the display into two parts -- a login section with two input fields for the user to insert his username and password, and an optional additional buttons section, which can be
 * used for additional functionalities
 */
@SuppressWarnings("ConstantConditions")
public class LoginView extends FrameLayout {
    /**
     * Interface definition for a callback to be invoked when the login button is pressed.
     */
    public interface OnLoginButtonClickListener {
        /**
         * Called when the user presses the login button.
         */
        void onLoginButtonClicked();
    }

    /**
     * Interface definition for a callback to be invoked when the register button is pressed.
     */
    public interface OnRegisterButtonClickListener {
        /**
         * Called when the user presses the register button.
         */
        void onRegisterButtonClicked();
    }

    /**
     * Interface definition for a callback to be invoked when the back button is pressed while the keyboard is visible.
     */
    public interface KeyboardDismissedListener {
        /**
         * Called when the user presses the back button while the keyboard is visible.
         */
        void onKeyboardDismissed();
    }

    /**
     * Interface definition for a callback to be invoked when the user selects the username field.
     */
    public interface UsernameSelectedListener {
        /**
         * Called when the user selects the username field.
         */
        void onUsernameSelected();
    }

    /**
     * Interface definition for a callback to be invoked when the user selects the password field.
     */
    public interface PasswordSelectedListener {
        /**
         * Called when the user selects the password field.
         */
        void onPasswordSelected();
    }

    private Activity activity;
    private EditText etUsername;
    private EditText etPassword;
    private TextView tvSubtext;
    private TextView tvRememberText;
    private LinearLayout usernameLayout;
    private LinearLayout passwordLayout;
    private CheckBox cbRemember;
    private LinearLayout rememberLayout;
    private LargeButton btLogin;
    private LargeButton btRegister;
    private LinearLayout buttonSeparator;
    private AdditionalButton leftAdditionalButton;
    private AdditionalButton rightAdditionalButton;
    private AdditionalButton centerAdditionalButton;
    private LinearLayout dualButtonsView;
    /**
     * Each listener list only grows. The set...Listener methods append, nothing removes, and a
     * listener added twice is called twice per event. Listeners run in the order they were added.
     */
    private ArrayList<OnLoginButtonClickListener> loginButtonClickListeners;
    private ArrayList<OnRegisterButtonClickListener> registerButtonClickListeners;
    private ArrayList<KeyboardDismissedListener> keyboardDismissedListeners;
    private ArrayList<UsernameSelectedListener> usernameSelectedListeners;
    private ArrayList<PasswordSelectedListener> passwordSelectedListeners;
    private final Context context;
    /**
     * Kept so enableRemember can redraw the two input rows in the same color after construction.
     */
    private int backgroundcolor;
    private boolean remember;
    /**
     * Only the touch handlers check this flag. requestUsernameFocus and requestPasswordFocus show
     * the keyboard regardless of it.
     */
    private boolean keyboardEnabled;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.remember = false;
        keyboardEnabled = true;
        loginButtonClickListeners = new ArrayList<>();
        registerButtonClickListeners = new ArrayList<>();
        keyboardDismissedListeners = new ArrayList<>();
        usernameSelectedListeners = new ArrayList<>();
        passwordSelectedListeners = new ArrayList<>();

        // Every attribute is read before recycle() below, because a TypedArray must not be read
        // once it is recycled.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LoginView);
        backgroundcolor = attributes.getColor(R.styleable.LoginView_loginviewbackgroundcolor, getResources().getColor(R.color.white));
        // getDimension already returns pixels, which is why the size is applied with
        // COMPLEX_UNIT_PX below. Applying it as sp would scale it a second time.
        float textSize = getResources().getDimension(R.dimen.textsize);

        int hintColor = attributes.getColor(R.styleable.LoginView_loginviewhintcolor, getResources().getColor(R.color.hintcolor));
        int textColor = attributes.getColor(R.styleable.LoginView_loginviewtextcolor, getResources().getColor(android.R.color.black));
        int subtextColor = attributes.getColor(R.styleable.LoginView_loginviewsubtextcolor, getResources().getColor(R.color.loginviewsubtextcolor));
        String xmlUsernameHint = attributes.getString(R.styleable.LoginView_loginviewusernamehint);
        String xmlPasswordHint = attributes.getString(R.styleable.LoginView_loginviewpasswordhint);
        attributes.recycle();


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout as its child. The returned view is
        // this view, so the lookups below search the inflated children.
        View loginViewMain = inflater.inflate(R.layout.loginview, this);

        etUsername = (EditText) loginViewMain.findViewById(R.id.loginview_etusername);
        etPassword = (EditText) loginViewMain.findViewById(R.id.loginview_etpassword);
        tvSubtext = (TextView) loginViewMain.findViewById(R.id.loginview_tvsubtext);
        tvRememberText = (TextView) loginViewMain.findViewById(R.id.loginview_tvremembertext);
        usernameLayout = (LinearLayout) loginViewMain.findViewById(R.id.loginview_usernameview);
        passwordLayout = (LinearLayout) loginViewMain.findViewById(R.id.loginview_passwordview);
        cbRemember = (CheckBox) loginViewMain.findViewById(R.id.loginview_cbremember);
        rememberLayout = (LinearLayout) loginViewMain.findViewById(R.id.loginview_rememberview);
        btLogin = (LargeButton) loginViewMain.findViewById(R.id.loginview_btlogin);
        btRegister = (LargeButton) loginViewMain.findViewById(R.id.loginview_btregister);
        buttonSeparator = (LinearLayout) loginViewMain.findViewById(R.id.loginview_buttonseparator);

        leftAdditionalButton = (AdditionalButton) loginViewMain.findViewById(R.id.loginview_leftoptionbutton);
        rightAdditionalButton = (AdditionalButton) loginViewMain.findViewById(R.id.loginview_rightoptionbutton);
        centerAdditionalButton = (AdditionalButton) loginViewMain.findViewById(R.id.loginview_centeroptionbutton);
        dualButtonsView = (LinearLayout) loginViewMain.findViewById(R.id.loginview_dualbuttonsview);


        // In the layout editor only inflation happens. Colors, fonts, listeners and default
        // visibility are left as the layout file defines them.
        if (!isInEditMode()) {

            // Only the username and password rows get the color; this view's own background is
            // left untouched.
            setBackgroundColor(backgroundcolor, false);
            setHintColor(hintColor);
            setTextColor(textColor);
            setSubtextColor(subtextColor);
            setRememberTextColor(subtextColor);

            etUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            etPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // This must come before the setTypeface calls. A password input type makes TextView
            // switch to a monospace typeface, which would replace the custom font.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            etPassword.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            etUsername.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            tvSubtext.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            tvRememberText.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);

            etUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            etPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
            // The keyboard's Go action notifies the same login listeners as the login button.
            // Returning true marks the action as consumed.
            etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        for (OnLoginButtonClickListener l : loginButtonClickListeners) {
                            l.onLoginButtonClicked();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Hidden until setSubtext is called.
            tvSubtext.setVisibility(GONE);

            // Without the XML attribute, the hint from the inflated layout stays.
            if (xmlUsernameHint != null) {
                setUsernameHint(xmlUsernameHint);
            }
            if (xmlPasswordHint != null) {
                setPasswordHint(xmlPasswordHint);
            }

            // Hidden by default; enableRemember shows it.
            rememberLayout.setVisibility(GONE);

            // Makes the whole row, label included, toggle the check box.
            rememberLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cbRemember.setChecked(!cbRemember.isChecked());
                }
            });

            // Neither bottom layout is shown until one of the enable...OptionsButton methods is
            // called.
            dualButtonsView.setVisibility(GONE);
            centerAdditionalButton.setVisibility(GONE);

            // Set listener to the buttons
            btLogin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnLoginButtonClickListener l : loginButtonClickListeners) {
                        l.onLoginButtonClicked();
                    }
                }
            });

            btRegister.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnRegisterButtonClickListener l : registerButtonClickListeners) {
                        l.onRegisterButtonClicked();
                    }
                }
            });

            // Returning true for every event consumes all touches, so the EditText's own touch
            // handling never runs. Focus, caret placement and the keyboard are therefore handled
            // here on ACTION_UP. The listeners fire on every tap, even when the field already has
            // focus.
            etUsername.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.requestFocus();
                        Layout layout = ((EditText) v).getLayout();
                        float x = event.getX() + etUsername.getScrollX();
                        int offset = layout.getOffsetForHorizontal(0, x);
                        // A tap past the end of the line's text puts the caret at the end.
                        // Otherwise the caret goes one character before the returned offset. An
                        // offset of 0 leaves the selection unchanged.
                        if (offset > 0)
                            if (x > layout.getLineMax(0))
                                etUsername.setSelection(offset);     // touch was at end of text
                            else
                                etUsername.setSelection(offset - 1);

                        // Run method onUsernameSelected for the callback listeners (if any)
                        for (UsernameSelectedListener l : usernameSelectedListeners) {
                            l.onUsernameSelected();
                        }

                        // If keyboard is enabled, show soft keyboard
                        if (keyboardEnabled) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etUsername, 0);
                        }
                    }
                    return true;
                }
            });

            // Same handling as the username field, using the password field and the password
            // listeners.
            etPassword.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.requestFocus();
                        Layout layout = ((EditText) v).getLayout();
                        float x = event.getX() + etPassword.getScrollX();
                        int offset = layout.getOffsetForHorizontal(0, x);
                        if (offset > 0)
                            if (x > layout.getLineMax(0))
                                etPassword.setSelection(offset);     // touch was at end of text
                            else
                                etPassword.setSelection(offset - 1);

                        // Run method onPasswordSelected for the callback listeners (if any)
                        for (PasswordSelectedListener l : passwordSelectedListeners) {
                            l.onPasswordSelected();
                        }

                        // If keyboard is enabled, show soft keyboard
                        if (keyboardEnabled) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etPassword, 0);
                        }
                    }
                    return true;
                }
            });

            etUsername.setImeOptions(etUsername.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            etPassword.setImeOptions(etPassword.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);

            // Both rows share the same minimum height, so they stay the same size whatever their
            // content.
            int rowHeight = LayoutUtils.getRowHeight(context);
            usernameLayout.setMinimumHeight(rowHeight);
            passwordLayout.setMinimumHeight(rowHeight);
        }
    }

    /**
     * Sets the background color to the LoginView.
     *
     * @param color     the color to set as background color
     * @param rounded   not used; the corners are always rounded the same way
     */
    public void setBackgroundColor(int color, boolean rounded) {
        // The corner radius is truncated to whole pixels; for example, 8.7 px becomes 8.
        int padding = (int) context.getResources().getDimension(R.dimen.cornerradius);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. A radius
        // of 8 gives {8,8,8,8,0,0,0,0}, so the username row is rounded on top only. The password
        // row below is rounded on the bottom only, and the two stacked rows read as one rounded
        // box.
        float[] outerRadii = new float[8];
        outerRadii[0] = padding;
        outerRadii[1] = padding;
        outerRadii[2] = padding;
        outerRadii[3] = padding;
        outerRadii[4] = 0;
        outerRadii[5] = 0;
        outerRadii[6] = 0;
        outerRadii[7] = 0;
        // Null inset and inner radii give a solid shape with no hole.
        RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        sd.getPaint().setColor(color);
        usernameLayout.setBackgroundDrawable(sd);

        float[] outerRadii2 = new float[8];
        outerRadii2[0] = 0;
        outerRadii2[1] = 0;
        outerRadii2[2] = 0;
        outerRadii2[3] = 0;
        outerRadii2[4] = padding;
        outerRadii2[5] = padding;
        outerRadii2[6] = padding;
        outerRadii2[7] = padding;
        RoundRectShape rr2 = new RoundRectShape(outerRadii2, null, null);
        ShapeDrawable sd2 = new ShapeDrawable(rr2);
        sd2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        sd2.getPaint().setColor(color);
        passwordLayout.setBackgroundDrawable(sd2);

    }

    /**
     * Sets the hint color to the LoginView.
     *
     * @param color     the color to set as hint color
     */
    public void setHintColor(int color) {
        etUsername.setHintTextColor(color);
        etPassword.setHintTextColor(color);
    }

    /**
     * Sets the text color to the LoginView.
     *
     * @param color     the color to set as text color
     */
    public void setTextColor(int color) {
        etUsername.setTextColor(color);
        etPassword.setTextColor(color);
    }

    /**
     * Sets the color of the subtext to the LoginView.
     *
     * @param color   the color to set as subtext color
     */
    public void setSubtextColor(int color) {
        tvSubtext.setTextColor(color);
    }

    /**
     * Sets the color of the "remember" field to the LoginView.
     *
     * @param color   the color to set as remember color
     */
    public void setRememberTextColor(int color) {
        tvRememberText.setTextColor(color);
    }

    /**
     * Obtains the username entered by the user.
     *
     * @return  the username entered by the user on the LoginView.
     */
    public String getUsername() {
        return etUsername.getText().toString();
    }

    /**
     * Obtains the password entered by the user.
     *
     * @return  the password entered by the user on the LoginView.
     */
    public String getPassword() {
        return etPassword.getText().toString();
    }

    /**
     * Sets the username field's hint text to be displayed when none username is provided.
     *
     * @param hint  the username field's hint text
     */
    public void setUsernameHint(String hint) {
        etUsername.setHint(hint);
    }

    /**
     * Sets the password field's hint text to be displayed when none password is provided.
     *
     * @param hint  the password field's hint text
     */
    public void setPasswordHint(String hint) {
        etPassword.setHint(hint);
    }

    /**
     * Sets the given text as the subtext of this LoginView and makes it visible.
     *
     * @param subtext   the subtext to set.
     */
    public void setSubtext(String subtext) {
        tvSubtext.setText(subtext);
        tvSubtext.setVisibility(VISIBLE);
    }

    /**
     * Sets the given text as the subtext of the "remember" field;
     *
     * @param remembertext    the user's "remember" field subtext
     */
    public void setRememberText(String remembertext) {
        tvRememberText.setText(remembertext);
    }

    /**
     * Sets the given text as the text of the login button.
     *
     * @param text    the text of the login button
     */
    public void setButtonText(String text) {
        btLogin.setText(text);
    }

    /**
     * Sets the given text as the text of the second button (typically register button).
     *
     * @param text    the text of the text of the second button
     */
    public void setSecondButtonText(String text) {
        btRegister.setText(text);
    }

    /**
     * Enables or disables (depending on the enable argument) the "remember" field.
     *
     * @param enable true to enable the "remember" field, false to disable it
     */
    public void enableRemember(boolean enable) {
        // Enabling shows the row with the box checked; disabling hides it and unchecks the box.
        // The remember flag is kept in step with the row's visibility, and getRememberValue relies
        // on that.
        if (enable) {
            rememberLayout.setVisibility(VISIBLE);
            cbRemember.setChecked(true);
            setBackgroundColor(backgroundcolor, true);
            remember = true;
        } else {
            rememberLayout.setVisibility(GONE);
            cbRemember.setChecked(false);
            setBackgroundColor(backgroundcolor, false);
            remember = false;
        }
    }

    /**
     * Tells if the LoginView is displaying the "remember" field.
     *
     * @return  true if LoginView is displaying the "remember" field, false otherwise
     */
    public boolean isRememberEnabled() {
        return remember;
    }

    /**
     * Tells if the "remember" field is checked.
     *
     * @return  true if the "remember" field is checked, false if either is unchecked or not enabled
     */
    public boolean getRememberValue() {
        if (isRememberEnabled()) {
            return cbRemember.isChecked();
        }
        return false;
    }

    /**
     * Sets the given listener to be invoked when the login button is clicked.
     *
     * @param call  the listener to be invoked
     */
    public void setOnLoginButtonClickListener(OnLoginButtonClickListener call) {
        loginButtonClickListeners.add(call);
    }

    /**
     * Sets the given listener to be invoked when the register button is clicked.
     *
     * @param call  the listener to be invoked
     */
    public void setOnRegisterButtonClickListener(OnRegisterButtonClickListener call) {
        registerButtonClickListeners.add(call);
    }

    /**
     * Sets the given listener to be invoked when the back button is clicked while the keyboard is being displayed.
     *
     * @param call  the listener to be invoked
     */
    public void setKeyboardDismissedListener(KeyboardDismissedListener call) {
        keyboardDismissedListeners.add(call);
    }

    /**
     * Sets the given listener to be invoked when the username field is selected.
     *
     * @param call  the listener to be invoked
     */
    public void setUsernameSelectedListener(UsernameSelectedListener call) {
        usernameSelectedListeners.add(call);
    }

    /**
     * Sets the given listener to be invoked when the password field is selected.
     *
     * @param call  the listener to be invoked
     */
    public void setPasswordSelectedListener(PasswordSelectedListener call) {
        passwordSelectedListeners.add(call);
    }

    /**
     * Sets the given String as username of the username field.
     *
     * @param username  the String to set as username
     */
    public void setUsername(String username) {
        etUsername.setText(username);
    }

    /**
     * Sets the given String as password of the password field.
     *
     * @param password  the String to set as password
     */
    public void setPassword(String password) {
        etPassword.setText(password);
    }

    /**
     * Hides the keyboard.
     */
    public void hideKeyboard() {
        // Both fields' window tokens are passed, so the keyboard is hidden whichever field opened
        // it.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
    }

    /**
     * Sets the Activity.
     *
     * @param activity  the Activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * This receives key events before the input method does. A back press while the keyboard is up
     * is therefore seen before the keyboard consumes it to close itself.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // TODO What if there is no Activity? Listener won't be invoked
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // isActive() reports whether any view is the input method's target, not only these
            // fields. Only the key release is counted, so one press notifies once.
            if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {         // Keyboard is shown and back button pressed
                for (KeyboardDismissedListener l : keyboardDismissedListeners) {
                    l.onKeyboardDismissed();
                }
            }
        }
        // The event is always passed on. Listeners only observe the back press and never stop the
        // keyboard from closing.
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Enables or disables (depending on the enable argument) the use of keyboard when focusing the username and password fields.
     *
     * @param enable    true to enable de keyboard, false otherwise
     */
    public void enableKeyboard(boolean enable) {
        this.keyboardEnabled = enable;
    }

    /**
     * Adds a single button on the bottom of the LoginView.
     *
     * @param icon              the Drawable to be used in the button
     * @param title             the title of the button
     * @param pressedColor      the pressed color of the button
     * @param textColor         the text color of the button
     */
    public void enableCenterOptionsButton(Drawable icon, String title, int pressedColor, ColorStateList textColor) {
        // The center and dual layouts are exclusive; enabling one hides the other.
        disableDualOptionsButtons();
        centerAdditionalButton.setVisibility(VISIBLE);
        centerAdditionalButton.setIcon(icon);
        centerAdditionalButton.setTitle(title);
        centerAdditionalButton.setPressedColor(pressedColor);
        centerAdditionalButton.setTextcolor(textColor);
    }

    /**
     * Adds two additional buttons to the bottom of the LoginView.
     *
     * @param leftIcon          the Drawable to be used in the left button
     * @param leftTitle         the title of the left button
     * @param rightIcon         the Drawable to be used in the right button
     * @param rightTitle        the title of the right button
     * @param pressedColor      the pressed color of the buttons
     * @param textColor         the text color of the buttons
     */
    public void enableDualOptionsButtons(Drawable leftIcon, String leftTitle, Drawable rightIcon, String rightTitle, int pressedColor, ColorStateList textColor) {
        disableCenterOptionsButton();
        // The left and right buttons are shown through their container; their own visibility is
        // not changed here.
        dualButtonsView.setVisibility(VISIBLE);
        leftAdditionalButton.setIcon(leftIcon);
        leftAdditionalButton.setTitle(leftTitle);
        leftAdditionalButton.setPressedColor(pressedColor);
        leftAdditionalButton.setTextcolor(textColor);
        rightAdditionalButton.setIcon(rightIcon);
        rightAdditionalButton.setTitle(rightTitle);
        rightAdditionalButton.setPressedColor(pressedColor);
        rightAdditionalButton.setTextcolor(textColor);
    }

    /**
     * Disables the single center button
     */
    public void disableCenterOptionsButton() {
        centerAdditionalButton.setVisibility(GONE);
    }

    /**
     * Disables the two dual buttons at the bottom of the LoginView.
     */
    public void disableDualOptionsButtons() {
        dualButtonsView.setVisibility(GONE);
    }

    /**
     * Sets the given listener to be executed when the left button is clicked.
     *
     * @param listener  the listener to be invoked
     */
    public void setLeftOptionsButtonClickListener(OnClickListener listener) {
        // This replaces any earlier click listener, whereas the login and register setters add to
        // a list.
        leftAdditionalButton.setOnClickListener(listener);
    }

    /**
     * Sets the given listener to be executed when the right button is clicked.
     *
     * @param listener  the listener to be invoked
     */
    public void setRightOptionsButtonClickListener(OnClickListener listener) {
        rightAdditionalButton.setOnClickListener(listener);
    }

    /**
     * Sets the given listener to be executed when the center button is clicked.
     *
     * @param listener  the listener to be invoked
     */
    public void setCenterOptionsButtonClickListener(OnClickListener listener) {
        centerAdditionalButton.setOnClickListener(listener);
    }

    /**
     * Enables or disables (depending on the enable argument) the visibility of the second button, typically the register button.
     *
     * @param enable    true to enable the second button, false to disable it
     */
    public void setSecondButtonEnabled(boolean enable) {
        // The separator follows the button, so no divider is left beside a hidden button.
        if (enable) {
            btRegister.setVisibility(VISIBLE);
            buttonSeparator.setVisibility(VISIBLE);
        } else {
            btRegister.setVisibility(GONE);
            buttonSeparator.setVisibility(GONE);
        }
    }

    /**
     * Tells if the username has the focus.
     *
     * @return  true if the username has the focus, false otherwise
     */
    public boolean usernameHasFocus() {
        return etUsername.hasFocus();
    }

    /**
     * Tells if the password has the focus.
     *
     * @return  true if the password has the focus, false otherwise
     */
    public boolean passwordHasFocus() {
        return etPassword.hasFocus();
    }

    /**
     * Gives focus to the username field.
     */
    public void requestUsernameFocus() {
        etUsername.requestFocus();
        // The keyboard is requested 50 ms later, after the focus change has been processed on the
        // UI thread. This path ignores enableKeyboard.
        etUsername.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etUsername, 0);
            }
        }, 50);
    }

    /**
     * Gives focus to the password field.
     */
    public void requestPasswordFocus() {
        etPassword.requestFocus();
        etPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etPassword, 0);
            }
        }, 50);
    }
}
