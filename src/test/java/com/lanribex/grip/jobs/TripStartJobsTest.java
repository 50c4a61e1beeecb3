/*
 * Robolectric tests that start trips from templates against a stub server. They open template and
 * trip screens, press their buttons and dialogs, then compare the waybills in the stub store with
 * the app's active trip and preferences. Each test first calls registerAndSync and
 * provideLocationService; most then call pickTruck before opening a template, because the
 * start-trip button checks for a truck. State is shared across the helpers: the stub store, the
 * preferences singleton and Trip's static active trip. appClosed clears the active trip to mimic a
 * restart. runWaybillCheck runs the pending scheduler job 1000 by hand, and its caller destroys
 * the returned controller once the dialog has been read.
 */
package com.lanribex.grip.jobs;

import static com.lanribex.grip.jobs.TemplateJobsTest.openTemplate;
import static com.lanribex.grip.jobs.TemplateJobsTest.provideLocationService;
import static com.lanribex.grip.jobs.TemplateJobsTest.registerAndSync;
import static com.lanribex.grip.jobs.TemplateJobsTest.storedTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.NoteService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.tripfragments.FragmentMutation;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.ui.ActivityAddLocation;
import com.lanribex.grip.ui.ActivityLocation;
import com.lanribex.grip.ui.ActivityTemplate;
import com.lanribex.grip.ui.ActivityTrip;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;

/** C3-C7: starting a trip from a template, resuming it, its start-up checks and its locations. */
public class TripStartJobsTest extends JobTest {

    /** Registers the truck for the session and keeps it as the truck screen does. */
    static void pickTruck(int id, String license) {
        // A one-element array lets the anonymous callback set the flag. The assertTrue below fails
        // unless onSuccess ran before registerTruck returned.
        final boolean[] done = {false};
        Truck.registerTruck(RuntimeEnvironment.getApplication(), id, new Truck.RegisterTruckCallbackListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Error error) {
                // A server error fails the test from inside the callback, with the error code as
                // the message.
                throw new AssertionError(error.getCode());
            }
        });
        assertTrue(done[0]);
        // After registration the preferences get the same country code, volume and tonnage for
        // every truck, so only the id and licence vary between tests.
        PreferencesHelper p = PreferencesHelper.getInstance();
        p.setTruckId(id);
        p.setTruckLicense(license);
        p.setTruckCountryCode("NL");
        p.setTruckVolume(40);
        p.setTruckTonnage(18.5);
    }

    static void startTrip(ActivityTemplate activity) {
        // The click goes to the inner large-button layout found inside the start-trip view. Idling
        // the main looper then runs the posted work, so any dialog is up before the caller looks
        // for it.
        activity.findViewById(R.id.templatedetails_btstarttrip).findViewById(com.lanribex.lib.layout.R.id.largebutton_mainlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        // ProgressDialog extends AlertDialog, so a showing spinner would otherwise be returned in
        // place of the question the test wants to press.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The showing dialog with this title (other dialogs, like the GPS settings warning, may be open too). */
    static AlertDialog alertTitled(String title) {
        // An array again, so the lambda given to waitFor can hand the match back.
        final AlertDialog[] found = {null};
        waitFor(() -> {
            // Every shown dialog is scanned on each poll. If several match, the last one in the
            // list wins, because found[0] is overwritten. String.valueOf keeps a null title from
            // throwing.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static JSONObject activeWaybill(int vehicleId) {
        for (JSONObject w : StubServer.store().waybills.values()) {
            // Status 1 counts as active. The first match for the vehicle is returned, and null
            // when there is none, which startTripFromTemplate asserts before any truck is picked.
            if (w.optInt("vehicle_id") == vehicleId && w.optInt("status") == 1) return w;
        }
        return null;
    }

    /** Waits for the "waybill deployed" dialog, lets its timer run out and returns the screen it opens. */
    static Intent deployedAndOpened(ActivityTemplate activity) {
        // Advancing the main looper clock by 3000 ms lets the finish dialog's timer run out.
        // getNextStartedActivity then takes the next intent the screen started, so a later call
        // will not see it again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Deploys T1001 for truck 101 through the template screen, as C3 does. */
    static String deployT1001() {
        pickTruck(101, "12-ABC-3");
        ActivityController<ActivityTemplate> screen = TemplateJobsTest.openTemplateScreen(storedTemplate("T1001"));
        ActivityTemplate activity = screen.get();
        startTrip(activity);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent trip = deployedAndOpened(activity);
        assertEquals(ActivityTrip.class.getName(), trip.getComponent().getClassName());
        // The template screen has finished itself; it goes away.
        screen.pause().stop().destroy();
        // The serial is read from the stub store, not from the app, so callers can check that both
        // sides agree.
        return activeWaybill(101).optString("serial");
    }

    @Test
    public void startTripFromTemplate() {
        registerAndSync("123456");
        provideLocationService();

        // No truck yet: the truck picker is offered.
        ActivityTemplate noTruck = openTemplate(storedTemplate("T1001"));
        startTrip(noTruck);
        // With no truck set, the first alert carries the no-truck message, and its positive button
        // only opens the truck screen; no waybill reaches the server.
        AlertDialog offer = latestAlert();
        assertEquals(noTruck.getString(R.string.templatedetails_notruckset), shadowOf(offer).getMessage().toString());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ActivityTruck.class.getName(), shadowOf(noTruck).getNextStartedActivity().getComponent().getClassName());
        assertNull(activeWaybill(101));

        // With truck 101 the relation's settings ask for confirmation, then the waybill is deployed.
        pickTruck(101, "12-ABC-3");
        // A fresh template screen is opened after pickTruck, so this second attempt starts with a
        // truck already set.
        ActivityTemplate activity = openTemplate(storedTemplate("T1001"));
        startTrip(activity);
        AlertDialog confirm = latestAlert();
        assertEquals(activity.getString(R.string.confirmtriptitle), shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent next = deployedAndOpened(activity);
        assertEquals(ActivityTrip.class.getName(), next.getComponent().getClassName());

        // The stored waybill must hold the template and origin 301. Its serial and key must equal
        // the app's active trip, and the template serial must be kept in preferences.
        JSONObject waybill = activeWaybill(101);
        assertEquals("T1001", waybill.optString("template"));
        assertEquals(301, waybill.optInt("origin_id"));
        Trip trip = Trip.getActiveTrip(activity);
        assertEquals(waybill.optString("serial"), trip.getWaybill().getSerial());
        assertEquals(waybill.optString("key"), trip.getWaybill().getKey());
        assertEquals("T1001", PreferencesHelper.getInstance().getCurrentTemplateSerial());
    }

    @Test
    public void plannedTemplateAsksForOriginAndDestination() {
        registerAndSync("123456");
        provideLocationService();
        pickTruck(101, "12-ABC-3");
        ActivityTemplate activity = openTemplate(storedTemplate("T1003"));

        // Two planned origins: ActivityLocation lets the driver pick one, then the same for the destination.
        int[] picks = {1, 0};
        int[] requests = {902, 903};
        // Only step 0 presses the start button. The second picker is started by the template
        // screen itself after it receives the first result.
        for (int step = 0; step < 2; step++) {
            if (step == 0) startTrip(activity);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(ActivityLocation.class.getName(), pick.getComponent().getClassName());
            assertEquals(2, pick.getParcelableArrayListExtra("locations").size());
            ActivityLocation location = Robolectric.buildActivity(ActivityLocation.class, pick).setup().get();
            ListView list = location.findViewById(R.id.location_lvlocations);
            // The item click passes a null view and uses picks[step] as the position: index 1 for
            // the origin, then index 0 for the destination.
            list.performItemClick(null, picks[step], 0);
            assertTrue(location.isFinishing());
            // The result is delivered with RESULT_OK and no data intent. Idling afterwards lets
            // the next picker or the confirmation alert appear.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Several planned locations: the confirmation shows them, then the deploy sends the picks.
        AlertDialog confirm = latestAlert();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        deployedAndOpened(activity);
        JSONObject waybill = activeWaybill(101);
        assertEquals("T1003", waybill.optString("template"));
        int origin = waybill.optInt("origin_id"), destination = waybill.optInt("destination_id");
        // Either id is accepted for each end, so the test does not pin which list index maps to
        // which location. The message shows the pair on failure.
        assertTrue(origin + "/" + destination, (origin == 301 || origin == 304) && (destination == 302 || destination == 305));
        assertEquals(origin, Trip.getActiveTrip(activity).getWaybill().getOrigin().getId());
    }

    @Test
    public void deployRefusedByTheServer() {
        registerAndSync("123456");
        provideLocationService();

        // Truck 102 already drives an active waybill: 107 starts the waybill check, which offers that waybill.
        pickTruck(102, "34-BDF-5");
        ActivityTemplate activity = openTemplate(storedTemplate("T1001"));
        startTrip(activity);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // The sync left a check pending too; the deploy's own answer is awaited first.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("deploy_task_fragment") == null);
        // The check is run while the job is alive, its alert is read, and then the job is
        // destroyed.
        ServiceController<WaybillService> job = runWaybillCheck();
        AlertDialog offer = latestAlert();
        job.destroy();
        assertEquals(activity.getString(R.string.waybill_active_alert_title), shadowOf(offer).getTitle().toString());
        // Exactly one waybill exists for truck 102 on the server, so the refused deploy did not
        // add a second one.
        assertEquals(1, countWaybills(102));
        String serial = activeWaybill(102).optString("serial");
        assertEquals(serial, Trip.getActiveTrip(activity).getWaybill().getSerial());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(startedActivities().contains(ActivityTrip.class.getName()));

        // The office removes the template while it is shown: 104, the deploy fails and a sync starts.
        pickTruck(101, "12-ABC-3");
        ActivityTemplate gone = openTemplate(storedTemplate("T1002"));
        // The template is removed from the stub server after the screen has opened, so the app
        // still shows its stored copy while the server no longer knows it.
        serverTemplates().remove("T1002");
        startTrip(gone);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // The wait is on the latest alert's message ending in the server's code, which shows the
        // failure was reported.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(A104)"));
        assertNull(activeWaybill(101));
        // startedServices drains the recorded starts, so the list holds everything started since
        // the last drain.
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(SyncService.class.getName()));
    }

    static JobInfo pendingWaybillCheck() {
        // The shadow scheduler returns the pending job with id 1000, or null when none is
        // scheduled.
        return shadowOf((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
    }

    /** Runs the scheduled waybill check (WaybillService) the way the system does; returns the job to end. */
    static ServiceController<WaybillService> runWaybillCheck() {
        // The check must have been scheduled by the app. It is cancelled so that it runs exactly
        // once here instead of staying pending.
        assertNotNull(pendingWaybillCheck());
        ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(1000);
        ServiceController<WaybillService> job = Robolectric.buildService(WaybillService.class).create();
        try {
            Constructor<?> c = null;
            // The constructor with the most parameters is picked; on a tie the first one found
            // stays.
            for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
                if (c == null || k.getParameterCount() > c.getParameterCount()) c = k;
            }
            Object[] args = new Object[c.getParameterCount()];
            boolean idSet = false;
            // The first int parameter gets the job id 1000 and any later int gets 0. Booleans get
            // false and longs 0L. All other types stay null. So a constructor of (int, Bundle,
            // boolean) would get (1000, null, false).
            for (int i = 0; i < args.length; i++) {
                Class<?> t = c.getParameterTypes()[i];
                if (t == int.class) {
                    args[i] = idSet ? 0 : 1000;
                    idSet = true;
                } else if (t == boolean.class) {
                    args[i] = false;
                } else if (t == long.class) {
                    args[i] = 0L;
                }
            }
            c.setAccessible(true);
            // onStartJob must return true, meaning the job keeps running. That is why the
            // controller is returned, so the caller can destroy it.
            assertTrue(job.get().onStartJob((JobParameters) c.newInstance(args)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return job;
    }

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> serverTemplates() {
        try {
            // The private templates map of the stub store is read by reflection. Edits to the
            // returned map change what the server answers from then on.
            Field f = StubServer.store().getClass().getDeclaredField("templates");
            f.setAccessible(true);
            return (Map<String, JSONObject>) f.get(StubServer.store());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        // Each call removes the next recorded intent, so the loop empties the queue, and a second
        // call right after returns an empty list.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    static int countWaybills(int vehicleId) {
        int n = 0;
        // Unlike activeWaybill, every status is counted here.
        for (JSONObject w : StubServer.store().waybills.values()) if (w.optInt("vehicle_id") == vehicleId) n++;
        return n;
    }

    /** The app's process ends: what lives only in memory is gone, SQLite and preferences stay. */
    static void appClosed() {
        try {
            // Setting the static active trip to null forces the next Trip.getActiveTrip to rebuild
            // from storage. Preferences and the database are left as they were.
            Field f = Trip.class.getDeclaredField("sActiveTrip");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void resumeActiveTripAfterRestart() {
        registerAndSync("123456");
        provideLocationService();
        // The proximity filter is switched off before the deploy, so the resumed trip is not held
        // back by position.
        PreferencesHelper.getInstance().setUseProximityFilter(false);
        String serial = deployT1001();

        // Restarted: the template list checks the waybill (waybill/get) and offers to continue it.
        appClosed();
        ActivityController<ActivityTemplateList> first = Robolectric.buildActivity(ActivityTemplateList.class).setup();
        ActivityTemplateList list = first.get();
        ServiceController<WaybillService> job = runWaybillCheck();
        // alertTitled is used because other dialogs may be showing beside the offer.
        AlertDialog offer = alertTitled(list.getString(R.string.waybill_active_alert_title));
        job.destroy();
        assertTrue(shadowOf(offer).getMessage().toString().contains("Restafval Utrecht - Duiven"));
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(startedActivities().contains(ActivityTrip.class.getName()));
        assertEquals(serial, Trip.getActiveTrip(list).getWaybill().getSerial());

        // Once more, and "No": the trip is removed here and the truck is unlinked.
        first.pause().stop().destroy();
        appClosed();
        ActivityTemplateList again = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        job = runWaybillCheck();
        // The destroyed first screen is used only to look up the title string.
        AlertDialog second = alertTitled(list.getString(R.string.waybill_active_alert_title));
        job.destroy();
        press(second, AlertDialog.BUTTON_NEGATIVE);
        assertNull(Trip.getActiveTrip(again));
        // The unlink finishes asynchronously, so the test waits for the truck id to drop to zero
        // or below. The server waybill stays active, because "No" only drops the trip on the
        // device.
        waitFor(() -> PreferencesHelper.getInstance().getTruckId() <= 0);
        assertNotNull(activeWaybill(101));
    }

    /** Opens the trip screen with the active trip, as the deploy or the "continue?" dialog does. */
    static ActivityTrip openTrip() {
        // The trip screen is built without extras and reads the active trip itself. Idling runs
        // its start-up work before the caller inspects it.
        ActivityTrip trip = Robolectric.buildActivity(ActivityTrip.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return trip;
    }

    static JSONArray serverNotes(String serial) {
        // Returns the notes array of the stored waybill for this serial.
        return StubServer.store().waybills.get(serial).optJSONArray("notes");
    }

    @Test
    public void tripStartUpChecks() {
        registerAndSync("123456");
        provideLocationService();
        String serial = deployT1001();
        // The licence check is on before the trip screen opens; after the refusal both it and
        // tracking must be off.
        assertTrue(ConfigurationHelper.getInstance().getCheckLicense());

        // The tracking-licence check is refused: no tracking, and a note says so on the waybill.
        ActivityTrip activity = openTrip();
        waitFor(() -> startedServices().contains(NoteService.class.getName()));
        assertFalse(ConfigurationHelper.getInstance().getUseFreetrack());
        assertFalse(ConfigurationHelper.getInstance().getCheckLicense());
        // The note service is created and started here by hand, with start id 1, so the queued
        // note is sent to the stub server.
        Robolectric.buildService(NoteService.class).create().startCommand(0, 1);
        waitFor(() -> serverNotes(serial).length() == 1);
        assertEquals(activity.getString(R.string.no_freetrack_note), serverNotes(serial).optJSONObject(0).optString("message"));

        // No estimate yet and the settings ask for one: the estimate form opens.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_mutation") != null);
        // The mutation fragment's mode field tells which form it opened; 2 is the value expected
        // here.
        assertEquals(2, ((FragmentMutation) activity.getSupportFragmentManager().findFragmentByTag("fragment_mutation")).mode);
    }

    @Test
    public void signature2Prompt() {
        registerAndSync("123456");
        provideLocationService();
        deployT1001();
        // With an estimate in place, T1001's settings ask the disposer to sign (signature 2).
        Trip.getActiveTrip(RuntimeEnvironment.getApplication()).getWaybill().setEstimatedAmount(8000.0);
        Trip.getActiveTrip(RuntimeEnvironment.getApplication()).getWaybill().save(RuntimeEnvironment.getApplication());
        ActivityTrip activity = openTrip();
        AlertDialog sign = alertTitled(activity.getString(R.string.signatureontdoenerrequired));
        assertEquals(activity.getString(R.string.signatureontdoenerrequired), shadowOf(sign).getTitle().toString());
    }

    @Test
    public void originWeighingPrompt() throws Exception {
        registerAndSync("123456");
        provideLocationService();
        // The office sets T1001 to be weighed at the origin (weighing moment 1).
        serverTemplates().get("T1001").getJSONObject("settings").put("originweighing", 1);
        deployT1001();
        Trip.getActiveTrip(RuntimeEnvironment.getApplication()).getWaybill().setEstimatedAmount(8000.0);
        Trip.getActiveTrip(RuntimeEnvironment.getApplication()).getWaybill().save(RuntimeEnvironment.getApplication());
        ActivityTrip activity = openTrip();
        AlertDialog weigh = alertTitled(activity.getString(R.string.origin_weighing));
        assertEquals(activity.getString(R.string.origin_weighing_warning), shadowOf(weigh).getMessage().toString());
    }

    @Test
    public void partnerTemplateDownloadsPartnerLocations() {
        registerAndSync("123456");
        provideLocationService();
        pickTruck(101, "12-ABC-3");
        // T3001 belongs to partner relation 3 and has no origin: the driver chooses one from the partner's locations.
        ActivityTemplate template = openTemplate(storedTemplate("T3001"));
        startTrip(template);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        deployedAndOpened(template);
        // The deployed waybill carries the template's partner relation 3, which tells the trip
        // screen whose locations to download.
        assertEquals(3, Trip.getActiveTrip(template).getWaybill().getTemplateRelationId());
        ActivityTrip activity = openTrip();
        // The wait ends when two locations for relation 3 are stored on the device.
        waitFor(() -> LocationManager.getLocations(activity, 3).size() == 2);
    }

    /** The office takes T1001's fixed origin away, so the driver chooses it; deploys it for truck 101 and opens the trip. */
    static ActivityTrip chooseOriginTrip() {
        try {
            // An empty orig array on the stub template leaves the deployed waybill without an
            // origin.
            serverTemplates().get("T1001").put("orig", new JSONArray());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        pickTruck(101, "12-ABC-3");
        ActivityTemplate template = openTemplate(storedTemplate("T1001"));
        startTrip(template);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        deployedAndOpened(template);
        return openTrip();
    }

    /** Answers the "choose origin" question and returns the location picker's list once it is filled. */
    static ListView chooseOrigin(ActivityTrip activity) {
        // The neutral button of the "choose origin" alert opens the location picker. The list is
        // returned once its adapter holds 5 entries.
        press(alertTitled(activity.getString(R.string.choose_origin)), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_locations") != null);
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("fragment_locations").getView().findViewById(R.id.location_lvlocations);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return list;
    }

    @Test
    public void chooseOriginDuringTheTrip() {
        registerAndSync("123456");
        provideLocationService();
        ActivityTrip activity = chooseOriginTrip();
        String serial = activeWaybill(101).optString("serial");
        // An origin_id of -1 means the deployed waybill has no origin yet.
        assertEquals(-1, activeWaybill(101).optInt("origin_id"));

        // The relation's locations are offered; the tapped one becomes the waybill's origin.
        ListView list = chooseOrigin(activity);
        // The item is read from the adapter before the click, so its id can be compared after the
        // server has answered.
        TBLocation picked = (TBLocation) list.getAdapter().getItem(2);
        list.performItemClick(null, 2, 0);
        // The app keeps the origin once the server has answered.
        waitFor(() -> PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null);
        assertEquals(picked.getLocationId(), PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().getLocationId());
        assertEquals(picked.getLocationId(), StubServer.store().waybills.get(serial).optInt("origin_id"));
    }

    static String input(View form, int id) {
        return ((InputView) form.findViewById(id)).getText();
    }

    @Test
    public void addNewLocationForThePendingPick() {
        registerAndSync("123456");
        provideLocationService();
        ActivityTrip activity = chooseOriginTrip();
        // A GPS fix is set before the picker opens, giving reverse geocoding a position to fill
        // the form from.
        TemplateJobsTest.gpsFix(52.1011, 5.0571);
        String serial = activeWaybill(101).optString("serial");
        // The count of relation 1 locations on the device is taken here; after the add it must be
        // exactly one higher.
        int locationsBefore = LocationManager.getLocations(activity, 1).size();

        // "New location": the form is filled in from the position by reverse geocoding.
        ListView list = chooseOrigin(activity);
        View picker = activity.getSupportFragmentManager().findFragmentByTag("fragment_locations").getView();
        // The new-location button's inner large-button layout is clicked, and the looper is idled
        // so the add-location fragment gets attached.
        picker.findViewById(R.id.location_btnewlocation).findViewById(com.lanribex.lib.layout.R.id.largebutton_mainlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_add_location") != null
                && activity.getSupportFragmentManager().findFragmentByTag("fragment_add_location").getView() != null);
        View form = activity.getSupportFragmentManager().findFragmentByTag("fragment_add_location").getView();
        // The street is the first field awaited; once it arrives the other geocoded fields are
        // expected to be filled as well.
        waitFor(() -> input(form, R.id.addlocation_ivstreet).equals("Industrieweg"));
        assertEquals("12", input(form, R.id.addlocation_ivhousenumber));
        assertEquals("3542 AD", input(form, R.id.addlocation_ivpostal));
        assertEquals("Utrecht", input(form, R.id.addlocation_ivcity));
        assertEquals("Van Dijk Afvaltransport", input(form, R.id.addlocation_ivname));

        // An empty name is refused.
        ((InputView) form.findViewById(R.id.addlocation_ivname)).setText("");
        // With the name emptied, the add button shows an invalid-input alert instead of saving.
        // Its neutral button closes it.
        form.findViewById(R.id.addlocation_btaddlocation).findViewById(com.lanribex.lib.layout.R.id.largebutton_mainlayout).performClick();
        AlertDialog refused = alertTitled(activity.getString(R.string.invalidinput));
        assertEquals(activity.getString(R.string.entervalidname), shadowOf(refused).getMessage().toString());
        press(refused, AlertDialog.BUTTON_NEUTRAL);

        // Kept for later (not single use), saved through add_location/, stored here and used as the origin.
        ((InputView) form.findViewById(R.id.addlocation_ivname)).setText("Poort West");
        // Clicking the single-use view before saving makes the server copy come back with
        // single_use false.
        form.findViewById(R.id.addlocation_singleuseview).performClick();
        form.findViewById(R.id.addlocation_btaddlocation).findViewById(com.lanribex.lib.layout.R.id.largebutton_mainlayout).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The test waits for the waybill's origin_id to reach 5000 or more, and treats that value
        // as the newly added location.
        waitFor(() -> StubServer.store().waybills.get(serial).optInt("origin_id") >= 5000);
        int added = StubServer.store().waybills.get(serial).optInt("origin_id");
        JSONObject location = serverLocations().get(added);
        assertEquals("Poort West", location.optString("name"));
        assertEquals(1, location.optInt("relation_id"));
        assertEquals("12", location.optString("housenr"));
        // The coordinates saved on the server must match the GPS fix within 1e-4 degrees.
        assertEquals(52.1011, location.optDouble("latitude"), 1e-4);
        assertEquals(5.0571, location.optDouble("longitude"), 1e-4);
        assertFalse(location.optBoolean("single_use"));
        // The added location must also be stored on the device under relation 1.
        waitFor(() -> LocationManager.getLocations(activity, 1).size() == locationsBefore + 1);

        // The form's second copy, ActivityAddLocation, reads the looked-up address (house number too) the same way.
        ActivityAddLocation copy = Robolectric.buildActivity(ActivityAddLocation.class).setup().get();
        waitFor(() -> ((InputView) copy.findViewById(R.id.addlocation_ivstreet)).getText().equals("Industrieweg"));
        assertEquals("12", ((InputView) copy.findViewById(R.id.addlocation_ivhousenumber)).getText());
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, JSONObject> serverLocations() {
        try {
            Field f = StubServer.store().getClass().getDeclaredField("locations");
            f.setAccessible(true);
            return (Map<Integer, JSONObject>) f.get(StubServer.store());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

