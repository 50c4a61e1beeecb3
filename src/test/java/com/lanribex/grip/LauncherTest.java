package com.lanribex.grip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityRegister;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends JobTest {

    @Test
    public void firstStartLandsOnRegistration() {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityRegister.class.getName(), next.getComponent().getClassName());
    }
}
