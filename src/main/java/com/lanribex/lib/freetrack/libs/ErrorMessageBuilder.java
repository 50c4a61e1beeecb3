/*
 * Picks a localized error message for a numeric error code. Known codes map to their ft_error_
 * string resources, and any other code returns the caller's default message unchanged.
 */
package com.lanribex.lib.freetrack.libs;

import android.content.Context;
import android.content.res.Resources;

import com.lanribex.lib.freetrack.R;

public class ErrorMessageBuilder {

    /**
     * The context is used only to reach its Resources. Config passes the server's English message
     * as the default, so a code not listed here shows that server text.
     */
    public static String getCustomFTErrorMessage(Context context, int code, String defaultMessage)
    {
        Resources res = context.getResources();
        String messageString = defaultMessage;

        // There is no default case, so an unmatched code leaves messageString at defaultMessage,
        // which may be null if the caller passed null.
        switch(code)
        {
            case 11003: messageString = res.getString(R.string.ft_error_11003);break;
            case 601: messageString = res.getString(R.string.ft_error_601);break;
            case 12003: messageString = res.getString(R.string.ft_error_12003);break;
            case 12004: messageString = res.getString(R.string.ft_error_12004);break;
            case 12005: messageString = res.getString(R.string.ft_error_12005);break;
            case 12007: messageString = res.getString(R.string.ft_error_12007);break;

            case 13001: messageString = res.getString(R.string.ft_error_13001);break;
            case 13002: messageString = res.getString(R.string.ft_error_13002);break;
            case 13003: messageString = res.getString(R.string.ft_error_13003);break;
            case 13004: messageString = res.getString(R.string.ft_error_13004);break;
            case 13005: messageString = res.getString(R.string.ft_error_13005);break;

            case 100: messageString = res.getString(R.string.ft_error_100);break;
            case 106: messageString = res.getString(R.string.ft_error_106);break;

            case 203: messageString = res.getString(R.string.ft_error_203);break;
            case 206: messageString = res.getString(R.string.ft_error_206);break;
            case 212: messageString = res.getString(R.string.ft_error_212);break;
            case 213: messageString = res.getString(R.string.ft_error_213);break;
        }

        return messageString;
    }

}
