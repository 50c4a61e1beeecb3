package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanribex.lib.layout.R;

/**
 * To be used in combination with a key pad.
 * Will swap out the icon drawable to indicate input/no input for the user.
 */
public class PasscodeInputView extends ImageView
{
    /**
     * Starts in the no-input state; hasInput swaps between the two white icons.
     */
    public PasscodeInputView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Initially set the no input drawable
        setImageDrawable(getResources().getDrawable(R.drawable.icon_passcode_no_input_white));

        if(isInEditMode())
        {

        }
    }

    /**
     * Reloads the drawable from resources on every call, even when the state is unchanged.
     */
    public void hasInput(boolean hasinput)
    {
        if(hasinput)
        {
            setImageDrawable(getResources().getDrawable(R.drawable.icon_passcode_input_white));
        }
        else
        {
            setImageDrawable(getResources().getDrawable(R.drawable.icon_passcode_no_input_white));
        }
    }
}
