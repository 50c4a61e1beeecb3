/*
 * Drives ActivityLauncher under Robolectric against StubServer and asserts which screen it starts
 * next: for a fresh install, for several registrations, and for several server version settings.
 * Helpers pop the application's shadow queues of started activities and started services until an
 * entry of the wanted class appears. Those queues are consumed, so each call only sees starts that
 * earlier calls have not already taken. SyncService is run by hand from its queued intent before a
 * test waits for the screen that follows the sync. Each test sets the server state through
 * StubServer.store() before it launches.
 */
package com.lanribex.grip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityPopup;
import com.lanribex.grip.ui.ActivityRegister;
import com.lanribex.grip.ui.ActivityRegisterUser;
import com.lanribex.grip.ui.ActivityStartWorkPeriod;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A1 launcher flow and A7 version gate, from ActivityLauncher against the replacement server. */
public class LauncherTest extends JobTest {

    /** Waits until an activity of the class is started (by any screen) and returns its intent. */
    public static Intent nextActivity(Class<?> cls) {
        // A one-element array carries the match out of the lambda, because a local captured by a
        // lambda must be effectively final.
        Intent[] found = {null};
        waitFor(() -> {
            Intent i;
            // Each poll pops started intents until one matches. Popped intents that do not match
            // are gone, so a later call cannot find a start that this loop skipped. Once a match
            // is held, the found check stops the popping and leaves later starts queued.
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without an explicit component are skipped instead of being dereferenced.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Robolectric records started services without running them: runs the started SyncService. */
    public static void runStartedSync() {
        Intent[] found = {null};
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(SyncService.class.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // A fresh SyncService is built with the recorded intent and given one start command, with
        // flags 0 and start id 1, so its work runs inside the test.
        Robolectric.buildService(SyncService.class, found[0]).create().startCommand(0, 1);
    }

    /** The latest dialog that is not a progress dialog, once it shows. */
    public static AlertDialog shownDialog() {
        // ProgressDialog extends AlertDialog, so a showing progress spinner would otherwise end
        // the wait. The isShowing check keeps an earlier dialog that was already dismissed from
        // being returned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static ActivityLauncher launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the launcher's start logic has run before this returns.
        return Robolectric.buildActivity(ActivityLauncher.class).setup().get();
    }

    @Test
    public void firstStartLandsOnRegistration() {
        launch();
        Intent next = nextActivity(ActivityRegister.class);
        // The default is true, so this passes only if the extra is present and false: a first
        // start is not reported as an invalidated session.
        assertFalse(next.getBooleanExtra(ActivityRegister.INTENT_KEY_SESSION_INVALIDATED, true));
    }

    @Test
    public void registeredPersonalDeviceSyncsAndLandsOnTemplates() {
        register("123456");
        launch();
        runStartedSync();
        nextActivity(ActivityTemplateList.class);
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // After the sync, the push id, the template sync date and the current build's version code
        // must all be stored.
        assertFalse(prefs.getPushRegistrationId().isEmpty());
        assertNotNull(prefs.getTemplatesSyncDate());
        assertEquals(Grip.getVersionCode(), prefs.getLastKnownVersionCode());

        // Synced today already: the next start goes on without syncing.
        launch();
        nextActivity(ActivityTemplateList.class);
        Intent service;
        // This drains every service start queued since runStartedSync popped the first one. Any
        // SyncService among them fails the test.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(service.getComponent().getClassName().equals(SyncService.class.getName()));
        }
    }

    @Test
    public void dayTrackingWithoutOpenPeriodLandsOnStartWorkPeriod() {
        register("234567");
        launch();
        runStartedSync();
        nextActivity(ActivityStartWorkPeriod.class);
    }

    @Test
    public void vehicleDeviceWithoutDriverAsksForPin() {
        register("345678");
        launch();
        nextActivity(ActivityRegisterUser.class);
    }

    @Test
    public void versionGate() throws Exception {
        register("123456");
        // Installed 5.0.4 below the minimum: the blocking popup, and any way out of it closes the app.
        StubServer.store().version.put("min_version", "9.0.0");
        ActivityLauncher blocked = launch();
        Intent popup = nextActivity(ActivityPopup.class);
        // Button mode 1 together with the update-required title marks the blocking form of the
        // popup.
        assertEquals(1, popup.getIntExtra("button_mode", 0));
        assertEquals(blocked.getString(R.string.updaterequiredtitle), popup.getCharSequenceExtra("title").toString());
        // Feeding RESULT_CANCELED back as the popup's result is the same as backing out of it, and
        // the launcher must then finish.
        shadowOf(blocked).receiveResult(popup, Activity.RESULT_CANCELED, null);
        assertTrue(blocked.isFinishing());

        // A newer version is only offered; skipping it goes on to sync.
        StubServer.store().version.put("min_version", "5.0.0").put("version", "5.1.0");
        launch();
        // The optional offer is an AlertDialog shown over the launcher, not ActivityPopup.
        // Cancelling it must still let the start go on to the sync.
        AlertDialog offer = shownDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.updateavailabletitle),
                shadowOf(offer).getTitle().toString());
        offer.cancel();
        runStartedSync();
        nextActivity(ActivityTemplateList.class);
    }

    @Test
    public void twoPartServerVersionCountsAsCurrent() throws Exception {
        register("123456");
        // "5.0" reads as 5.0.0, below the installed 5.0.4: nothing is offered and the start syncs.
        StubServer.store().version.put("version", "5.0");
        // Nothing here dismisses a dialog, so reaching the template list shows that no update
        // offer held the start.
        launch();
        runStartedSync();
        nextActivity(ActivityTemplateList.class);
    }
}
