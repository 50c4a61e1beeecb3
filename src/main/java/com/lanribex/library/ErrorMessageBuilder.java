/*
 * Translates numeric error codes from three separate sources into localized messages from the
 * app's string resources. Each method switches on the code and replaces the caller's message only
 * for the codes it lists; any other code returns the original message unchanged, null included.
 * Several numbers, such as 51, 103, 106 and 201, appear in more than one method with different
 * resources, so the caller has to pick the method that matches where the error came from.
 */
package com.lanribex.library;

import android.content.Context;
import android.content.res.Resources;

import com.lanribex.componentslib.R;

public class ErrorMessageBuilder {

    /**
     * Maps the AM codes, from 3 up to 3103, onto the am_v2_error strings; a listed code always
     * replaces the message passed in.
     */
    public static String getCustomAMErrorMessage(Context context, int error_code, String original_error_message) {
        String errorMessage = original_error_message;

        // Resources is fetched once before the switch, and a string is looked up only when a case
        // matches.
        Resources resources = context.getResources();

        switch (error_code) {
            case 3:
                errorMessage = resources.getString(R.string.am_v2_error_3);
                break;
            case 15:
                errorMessage = resources.getString(R.string.am_v2_error_15);
                break;
            case 21:
                errorMessage = resources.getString(R.string.am_v2_error_21);
                break;
            case 31:
                errorMessage = resources.getString(R.string.am_v2_error_31);
                break;
            case 33:
                errorMessage = resources.getString(R.string.am_v2_error_33);
                break;
            case 51:
                errorMessage = resources.getString(R.string.am_v2_error_51);
                break;
            case 53:
                errorMessage = resources.getString(R.string.am_v2_error_53);
                break;
            case 55:
                errorMessage = resources.getString(R.string.am_v2_error_55);
                break;
            case 56:
                errorMessage = resources.getString(R.string.am_v2_error_56);
                break;
            case 61:
                errorMessage = resources.getString(R.string.am_v2_error_61);
                break;
            case 103:
                errorMessage = resources.getString(R.string.am_v2_error_103);
                break;
            case 104:
                errorMessage = resources.getString(R.string.am_v2_error_104);
                break;
            case 105:
                errorMessage = resources.getString(R.string.am_v2_error_105);
                break;
            case 106:
                errorMessage = resources.getString(R.string.am_v2_error_106);
                break;
            case 201:
                errorMessage = resources.getString(R.string.am_v2_error_201);
                break;
            case 341:
                errorMessage = resources.getString(R.string.am_v2_error_341);
                break;
            case 1101:
                errorMessage = resources.getString(R.string.am_v2_error_1101);
                break;
            case 1103:
                errorMessage = resources.getString(R.string.am_v2_error_1103);
                break;
            case 1106:
                errorMessage = resources.getString(R.string.am_v2_error_1106);
                break;
            case 1111:
                errorMessage = resources.getString(R.string.am_v2_error_1111);
                break;
            case 3103:
                errorMessage = resources.getString(R.string.am_v2_error_3103);
                break;
        }

        // When no case matched, this is still the caller's text.
        return errorMessage;
    }

    /**
     * Same scheme for WN codes onto the wn_error strings; 51, 103 and 201 here select different
     * text than the same numbers in getCustomAMErrorMessage.
     */
    public static String getCustomWNErrorMessage(Context context, int error_code, String original_error_message) {
        String errorMessage = original_error_message;

        Resources resources = context.getResources();

        switch (error_code) {
            case 51:
                errorMessage = resources.getString(R.string.wn_error_51);
                break;
            case 101:
                errorMessage = resources.getString(R.string.wn_error_101);
                break;
            case 103:
                errorMessage = resources.getString(R.string.wn_error_103);
                break;
            case 111:
                errorMessage = resources.getString(R.string.wn_error_111);
                break;
            case 113:
                errorMessage = resources.getString(R.string.wn_error_113);
                break;
            case 121:
                errorMessage = resources.getString(R.string.wn_error_121);
                break;
            case 123:
                errorMessage = resources.getString(R.string.wn_error_123);
                break;
            case 125:
                errorMessage = resources.getString(R.string.wn_error_125);
                break;
            case 131:
                errorMessage = resources.getString(R.string.wn_error_131);
                break;
            case 133:
                errorMessage = resources.getString(R.string.wn_error_133);
                break;
            case 135:
                errorMessage = resources.getString(R.string.wn_error_135);
                break;
            case 141:
                errorMessage = resources.getString(R.string.wn_error_141);
                break;
            case 151:
                errorMessage = resources.getString(R.string.wn_error_151);
                break;
            case 201:
                errorMessage = resources.getString(R.string.wn_error_201);
                break;
            case 211:
                errorMessage = resources.getString(R.string.wn_error_211);
                break;
            case 225:
                errorMessage = resources.getString(R.string.wn_error_225);
                break;
            case 235:
                errorMessage = resources.getString(R.string.wn_error_235);
                break;
            case 251:
                errorMessage = resources.getString(R.string.wn_error_251);
                break;
            case 303:
                errorMessage = resources.getString(R.string.wn_error_303);
                break;
        }

        return errorMessage;
    }

    /**
     * Same scheme for FT codes, which run from 100 up to five-digit values in the 11000, 12000 and
     * 13000 ranges; 106 here differs from 106 in getCustomAMErrorMessage.
     */
    public static String getCustomFTErrorMessage(Context context, int error_code, String original_error_message) {
        String errorMessage = original_error_message;

        Resources resources = context.getResources();

        switch(error_code) {
            case 100:
                errorMessage = resources.getString(R.string.ft_error_100);
                break;
            case 106:
                errorMessage = resources.getString(R.string.ft_error_106);
                break;
            case 203:
                errorMessage = resources.getString(R.string.ft_error_203);
                break;
            case 206:
                errorMessage = resources.getString(R.string.ft_error_206);
                break;
            case 601:
                errorMessage = resources.getString(R.string.ft_error_601);
                break;
            case 11003:
                errorMessage = resources.getString(R.string.ft_error_11003);
                break;
            case 12003:
                errorMessage = resources.getString(R.string.ft_error_12003);
                break;
            case 12004:
                errorMessage = resources.getString(R.string.ft_error_12004);
                break;
            case 12005:
                errorMessage = resources.getString(R.string.ft_error_12005);
                break;
            case 12007:
                errorMessage = resources.getString(R.string.ft_error_12007);
                break;
            case 13001:
                errorMessage = resources.getString(R.string.ft_error_13001);
                break;
            case 13002:
                errorMessage = resources.getString(R.string.ft_error_13002);
                break;
            case 13003:
                errorMessage = resources.getString(R.string.ft_error_13003);
                break;
            case 13004:
                errorMessage = resources.getString(R.string.ft_error_13004);
                break;
            case 13005:
                errorMessage = resources.getString(R.string.ft_error_13005);
                break;
            // These two cases follow the 13000 block, but case order inside a switch has no
            // effect, so new codes can go anywhere as long as each number appears once; a
            // duplicate case label does not compile.
            case 212:
                errorMessage = resources.getString(R.string.ft_error_212);
                break;
            case 213:
                errorMessage = resources.getString(R.string.ft_error_213);
                break;
        }

        // An unlisted code returns the original message unchanged.
        return errorMessage;
    }
}
