package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.layout.view.CodeInputView;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityRegister;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterTest extends JobTest {

    static void typeCode(ActivityRegister activity, String code) {
        CodeInputView input = activity.findViewById(R.id.register_code_input_view);
        EditText editText = null;
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                editText = (EditText) input.getChildAt(i);
            }
        }
        for (char c : code.toCharArray()) {
            editText.append(String.valueOf(c));
        }
    }

    @Test
    public void personalCodeWelcomesTheUser() {
        ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        typeCode(activity, "123456");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Jan de Vries"));
        assertTrue(PreferencesHelper.getInstance().getAccessToken() != null);
    }
}
