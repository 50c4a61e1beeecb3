/*
 * Drives the master-data sync and push handling end to end against the stub server. It asserts on
 * what ends up in the local stores, the preferences and the system JobScheduler. Each test first
 * registers with a seeded code. The sync tests then start a sync from the slide menu or the
 * launcher and wait for the sync-finished broadcast or a report dialog. The push test passes
 * FirebaseService payloads straight to onMessageReceived. Pending jobs are read back by id, so the
 * scheduler is cleared before each step whose job is checked, which keeps an earlier job from
 * satisfying the assertion.
 */
package com.lanribex.grip.jobs;

import static com.lanribex.grip.LauncherTest.launch;
import static com.lanribex.grip.LauncherTest.nextActivity;
import static com.lanribex.grip.LauncherTest.runStartedSync;
import static com.lanribex.grip.LauncherTest.shownDialog;
import static com.lanribex.grip.jobs.RegisterTest.clickMenu;
import static com.lanribex.grip.jobs.RegisterTest.listen;
import static com.lanribex.grip.jobs.RegisterTest.press;
import static com.lanribex.grip.jobs.RegisterTest.serverSessionField;
import static com.lanribex.grip.jobs.RegisterTest.startTrip;
import static com.lanribex.grip.jobs.RegisterTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanribex.grip.FirebaseService;
import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.slidemenu.SlideMenuManager;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A8 master data sync (menu and launcher) and A9 push messages through the Firebase stand-in. */
public class SyncPushTest extends JobTest {

    /**
     * Returns the application's own JobScheduler. The app code and these assertions share it, so a
     * job the app schedules can be looked up here by its id.
     */
    private static JobScheduler jobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /**
     * Builds a payload from alternating key and value arguments and hands it to the service as a
     * delivered message would arrive. For example ("type", "message_weighing", "wgh_serial", "W1")
     * gives {type=message_weighing, wgh_serial=W1}. Arguments must come in pairs: with an odd
     * count the last key has no value and the array access throws.
     */
    private static void push(FirebaseService service, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void menuSyncStoresMasterDataAndChecksTheWaybill() {
        register("123456");
        Context context = RuntimeEnvironment.getApplication();
        // The list screen must be set up before its slide menu can be clicked.
        ActivityTemplateList list = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        // Clearing after setup drops any job the screen scheduled while starting, so the
        // pending-job check at the end only sees what the sync added.
        jobs().cancelAll();
        // Listens before the click so the finish broadcast cannot arrive unheard; the helper fills
        // the first slot when the broadcast comes.
        Intent[] finished = listen("com.lanribex.grip.syncfinished");
        clickMenu(list, SlideMenuManager.MENU_OPTION_SYNC);
        // Runs the sync that the menu click started; the wait then lets its asynchronous steps
        // complete.
        runStartedSync();
        waitFor(() -> finished[0] != null);

        // Collects the license plates so a failed check prints every stored plate.
        List<String> plates = MaterialManager.getAllTrucks(context).stream().map(Truck::getLicense).collect(Collectors.toList());
        assertTrue(plates.toString(), plates.contains("12-ABC-3"));
        assertFalse(MaterialManager.getAllTrailers(context).isEmpty());
        assertFalse(LocationManager.getAllLocations(context).isEmpty());
        List<String> templates = TemplateManager.getAllTemplates(context).stream().map(ListTemplate::getSerial).collect(Collectors.toList());
        // T2001 belongs to another relation, so its absence shows that the templates were limited
        // to the registered user.
        assertTrue(templates.toString(), templates.contains("T1001") && !templates.contains("T2001"));
        // The storage period and the non-empty templates sync date come from separate steps of the
        // sync, so together they show that configuration and templates were both stored.
        assertEquals(7, ConfigurationHelper.getInstance().getDayTrackingStorageDays());
        assertFalse(PreferencesHelper.getInstance().getTemplatesSyncDate().isEmpty());
        // The menu's sync ends with the waybill check, a job for WaybillService.
        assertNotNull(jobs().getPendingJob(1000));
    }

    @Test
    public void failedSyncStepsAreReportedAndTheAppGoesOn() {
        register("123456");
        // With the server down every download step fails; the finally block starts it again so
        // later tests still reach a server.
        StubServer.stop();
        try {
            // The launcher starts its own sync; running it gathers the failed steps into one
            // report dialog.
            launch();
            runStartedSync();
            String message = shadowOf(shownDialog()).getMessage().toString();
            Context context = RuntimeEnvironment.getApplication();
            // Each failed step is looked up by its label resource, so the check does not depend on
            // the device language.
            for (int part : new int[]{R.string.templates_label_upper, R.string.trucks, R.string.trailers, R.string.locations}) {
                assertTrue(message, message.contains(context.getString(part)));
            }
            // The neutral button closes the report and the launcher still moves on to the template
            // list.
            press(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
            nextActivity(ActivityTemplateList.class);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void pushMessages() throws Exception {
        register("123456");
        // A full sync first, so the user and configuration exist before any push is handled.
        sync();
        // The service is created directly and its callbacks are called by hand, without a real
        // messaging connection.
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();

        // A nonzero timestamp beforehand makes the reset visible: the push must set it back to 0.
        PreferencesHelper.getInstance().setLastVersionCheckTimestamp(12345L);
        push(service, "type", "reset_version_check");
        assertEquals(0L, PreferencesHelper.getInstance().getLastVersionCheckTimestamp());

        // Both waybill push types schedule job 1000; clearing before each one makes every
        // iteration prove its own type scheduled it.
        for (String type : new String[]{"waybill_created", "waybill_finished"}) {
            jobs().cancelAll();
            push(service, "type", type);
            assertNotNull(type, jobs().getPendingJob(1000));
        }

        // A weighing push without serials is only logged; one for a waybill that is not the
        // active trip's is downloaded in the background.
        jobs().cancelAll();
        // Empty weighing and waybill serials give nothing to download, so no job 1001 is
        // scheduled.
        push(service, "type", "message_weighing", "wgh_serial", "", "bgb_serial", "");
        assertNull(jobs().getPendingJob(1001));
        push(service, "type", "message_weighing", "wgh_serial", "W1", "bgb_serial", "B1");
        assertNotNull(jobs().getPendingJob(1001));

        // For the active trip's waybill the open trip screen hears of it.
        Waybill waybill = startTrip();
        Intent[] received = listen("com.lanribex.grip.weighingreceived");
        push(service, "type", "message_weighing", "wgh_serial", "W2", "bgb_serial", waybill.getSerial());
        waitFor(() -> received[0] != null);
        assertEquals("W2", received[0].getStringExtra("weighing_serial"));
        assertEquals(waybill.getSerial(), received[0].getStringExtra("bgb_serial"));

        // A new token is stored in preferences and also sent to the server, where it shows in the
        // session's pushToken field.
        service.onNewToken("token-on-this-device");
        assertEquals("token-on-this-device", PreferencesHelper.getInstance().getPushRegistrationId());
        assertEquals("token-on-this-device", serverSessionField("pushToken"));
    }
}
