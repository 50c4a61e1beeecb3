/*
 * Maps numeric error codes onto the app's am_v3_error string resources, replacing the caller's
 * message only for the codes listed.
 */
package com.lanribex.library;

import android.content.Context;
import android.content.res.Resources;

import com.lanribex.componentslib.R;

public class TBV3ErrorMessageParser {

    /**
     * Some codes overlap other methods but point to different strings: 201 also appears in
     * ErrorMessageBuilder.getCustomAMErrorMessage and 601 in getCustomFTErrorMessage. A code must
     * therefore be resolved with the method that matches where it came from.
     */
    public static String getCustomAMErrorMessage(Context context, int error_code, String original_error_message) {
        String errorMessage = original_error_message;

        Resources resources = context.getResources();

        switch (error_code) {
            case 100:
                errorMessage = resources.getString(R.string.am_v3_error_100);
                break;
            case 101:
                errorMessage = resources.getString(R.string.am_v3_error_101);
                break;
            case 201:
                errorMessage = resources.getString(R.string.am_v3_error_201);
                break;
            case 202:
                errorMessage = resources.getString(R.string.am_v3_error_202);
                break;
            case 205:
                errorMessage = resources.getString(R.string.am_v3_error_205);
                break;
            case 400:
                errorMessage = resources.getString(R.string.am_v3_error_400);
                break;
            case 500:
                errorMessage = resources.getString(R.string.am_v3_error_500);
                break;
            case 600:
                errorMessage = resources.getString(R.string.am_v3_error_600);
                break;
            case 601:
                errorMessage = resources.getString(R.string.am_v3_error_601);
                break;
            case 602:
                errorMessage = resources.getString(R.string.am_v3_error_602);
                break;
            case 700:
                errorMessage = resources.getString(R.string.am_v3_error_700);
                break;
        }

        // Any other code, such as 300, returns original_error_message as passed, which may be
        // null.
        return errorMessage;
    }

}
