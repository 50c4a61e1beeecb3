/*
 * Exercises the app's background work under Robolectric against StubServer: tracking and its
 * foreground notification, the location service's broadcasts, queued event upload, note upload,
 * the scheduled waybill check, pushed weighing download, the ongoing-trip notification and the
 * Freetrack library's user calls. Tests build device state by registering with a code, optionally
 * logging in a driver and deploying a template's waybill. They then create services and call their
 * entry points directly instead of waiting for the system. Results are read back from
 * StubServer.store(), from the app's local stores and from shadows of the notification, job and
 * location managers.
 */
package com.lanribex.grip.jobs;

import static com.lanribex.grip.jobs.TemplateJobsTest.storedTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.FirebaseService;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.EventsDbAdapter;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.DownloadWeighingService;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.NoteService;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityStartWorkPeriod;
import com.lanribex.grip.ui.ActivityTrip;
import com.lanribex.lib.freetrack.Freetrack;
import com.lanribex.lib.freetrack.models.Config;
import com.lanribex.stubserver.StubServer;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** G1-G7: the background jobs (tracking, location, events, notes, waybill check, weighing push, trip notification). */
public class BackgroundJobsTest extends JobTest {

    /** Vehicle device of truck 101, driver Jan (PIN 1234), and a waybill from T1001 as the driver's template list deploys it. */
    private static Waybill deployWaybill() {
        register("345678");
        final boolean[] ok = {false};
        // The assertion right after this call holds only if the listener has already run when
        // registerDriver returns.
        User.registerDriver(app(), "1234", new User.RegisterDriverCallbackListener() {
            public void onSuccess() { ok[0] = true; }
            public void onError(Error error) { fail("driver refused: " + error.getCode()); }
        });
        assertTrue(ok[0]);
        return deploy(ActivityTemplateList.Mode.DRIVER_TEMPLATES);
    }

    private static Waybill deploy(ActivityTemplateList.Mode mode) {
        // Templates are downloaded first so that storedTemplate can find T1001 in the local store.
        // The waybill is then deployed for the registered truck in the given mode.
        TemplateManager.downloadTemplates(app());
        return deployTemplate(storedTemplate("T1001"), PreferencesHelper.getInstance().getTruckId(), mode);
    }

    /**
     * Counts locations across the whole JVM and is never reset, so each new location's elapsed
     * time is later than every earlier one, in any test.
     */
    private static long fixes;

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // An accuracy of 5 m is well inside the 100 m limit that the location test relies on.
        l.setAccuracy(5);
        l.setSpeed(15);
        // Wall time comes from the real clock, while the elapsed-realtime stamp set next is
        // synthetic at one minute per location. The third location made in the JVM carries
        // 180,000,000,000 ns.
        l.setTime(System.currentTimeMillis());
        // the location manager passes on fixes at most once per requested interval
        l.setElapsedRealtimeNanos((++fixes) * 60_000_000_000L);
        return l;
    }

    private static void simulate(Location location) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Idling the main looper delivers the listener callbacks that the shadow location manager
        // posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static JobInfo pendingJob(int id) {
        // Returns null when no job of that id is pending in the shadow scheduler.
        return shadowOf((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    /** JobParameters as the system hands them to onStartJob (its constructor is hidden). */
    private static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> c = null;
        // Picks the declared constructor with the most parameters. When counts tie, the first one
        // found is kept.
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            if (c == null || k.getParameterCount() > c.getParameterCount()) c = k;
        }
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            // The first int parameter is taken as the job id and any later int gets 0. Booleans
            // get false, longs get 0, and parameters of every other type stay null.
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            }
        }
        // The constructor is not public, so it must be made accessible. newInstance throws if an
        // argument does not fit its parameter.
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    /** Runs the scheduled waybill check job the way the system would. */
    private static ServiceController<WaybillService> runWaybillJob() throws Exception {
        // Fails unless something has already scheduled job 1000, the id these tests use for the
        // waybill check.
        assertNotNull(pendingJob(1000));
        ServiceController<WaybillService> job = Robolectric.buildService(WaybillService.class).create();
        // Returning true from onStartJob means the work goes on after the call returns. Callers
        // wait on its effects and then call finish.
        assertTrue(job.get().onStartJob(jobParameters(1000)));
        return job;
    }

    /** Ends the job service and waits for its check thread, which must not outlive the test. */
    private static void finish(ServiceController<WaybillService> job) throws InterruptedException {
        job.destroy();
        // Every thread named WaybillServiceThread is joined for up to ten seconds each, so a check
        // still running cannot write into the next test's stores.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WaybillServiceThread")) t.join(10000);
        }
    }

    /** Screens of earlier tests in this JVM may still be registered (weakly) as check listeners. */
    private static void forgetWaybillListeners() throws Exception {
        Field listeners = WaybillService.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        // Setting the static sListeners field to null means no screen from an earlier test
        // receives this test's check results.
        listeners.set(null, null);
    }

    private static JSONObject serverWaybill(String serial) {
        // Returns the server's live JSON for a waybill. Tests change it in place, for example
        // setting status to 2, to change what the next server read returns.
        return StubServer.store().waybills.get(serial);
    }

    // ---- G1 GPS tracking ----------------------------------------------------------------------

    @Test
    public void trackingUploadsAliveTrackPointsAndStop() throws Exception {
        register("234567");
        // The stub server files both alive messages and tracks under this access token.
        String token = PreferencesHelper.getInstance().getAccessToken();
        // as the launcher's initFreetrack does: session and base url, then app/config/
        Freetrack.init(app(), token, app().getString(R.string.FT_BASE_URL));
        waitFor(() -> Config.getInstance(app()).getInvalidFixInterval() == 30); // the last value stored
        // the server's alive interval (300 s) shortened so the test need not wait half a minute
        Config.getInstance(app()).setAliveMessageInterval(4);
        grantLocation();

        // The tracking licence check (vehicle/check) refuses here and stays in force: tracking is
        // started directly on the service, behind the check.
        final Error[] refused = {null};
        // The listener has run by the time checkLicense returns, so refused[0] is set before its
        // code is asserted.
        Truck.checkLicense(app(), new Truck.CheckLicenseCallbackListener() {
            public void onSuccess() { fail("the licence check must refuse"); }
            public void onError(Error error) { refused[0] = error; }
        });
        assertEquals("A603", refused[0].getCode());
        // Only create() is called, with no start command, because the test calls startTracking
        // itself.
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create();
        TrackingService service = controller.get();
        try {
            runTracking(service, token);
        } finally {
            controller.destroy(); // its timers must not outlive the test
        }
    }

    private static void runTracking(TrackingService service, String token) throws Exception {
        // Runs any main-looper work that create queued before tracking starts.
        ShadowLooper.idleMainLooper();
        service.startTracking();
        assertTrue(service.isTracking());
        // The service must run in the foreground under notification id 100, and the next check
        // confirms that the notification's pending intent targets ActivityLauncher.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ActivityLauncher.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName()); // a tap opens the app

        // The first location produces an alive message, whose latitude the server stores as a
        // six-decimal string: 52.09 becomes 52.090000.
        simulate(fix(52.0900, 5.1200));
        waitFor(() -> StubServer.store().alive.containsKey(token));
        assertEquals("52.090000", StubServer.store().alive.get(token).optString("lat"));

        simulate(fix(52.0910, 5.1200));
        simulate(fix(52.0930, 5.1200)); // 220 m on within the window: moving, a track starts
        // Waits until the server holds exactly one track with at least one point. The server
        // chooses the track's key, so the test reads its only value.
        waitFor(() -> StubServer.store().tracks.size() == 1
                && StubServer.store().tracks.values().iterator().next().optJSONArray("points").length() > 0);
        JSONObject track = StubServer.store().tracks.values().iterator().next();
        assertEquals(token, track.getString("token"));

        // Stopping must leave the foreground, mark the server track as stopped and leave the
        // library no longer tracking.
        service.stopTracking();
        assertFalse(service.isTracking());
        assertTrue(shadowOf(service).isForegroundStopped());
        // track is the server's live object, so this wait sees the stopped flag as soon as the
        // stop request arrives.
        waitFor(() -> track.optBoolean("stopped"));
        assertFalse(Freetrack.isTracking(app()));
    }

    /** The screen that bound an idle tracking service stops that service (TrackingService, not its abstract base). */
    @Test
    public void idleTrackingServiceIsStoppedWhenItsScreenStops() {
        register("234567");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class).create();
        // Any bind to TrackingService now gets this instance's binder, so the screen below binds
        // to the service created here.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TrackingService.class),
                tracking.get().onBind(new Intent(app(), TrackingService.class)));
        try {
            ActivityController<ActivityStartWorkPeriod> screen = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup();
            ShadowLooper.idleMainLooper();
            // Setting up the screen must leave exactly one bound service connection.
            assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
            // The service never started tracking, so stopping the screen must issue a stopService
            // for TrackingService, which the shadow records.
            screen.pause().stop();
            Intent stopped = shadowOf(app()).getNextStoppedService();
            assertNotNull(stopped);
            assertEquals(TrackingService.class.getName(), stopped.getComponent().getClassName());
            assertFalse(tracking.get().isTracking());
        } finally {
            // Destroyed in finally so the service does not carry into later tests when an
            // assertion fails.
            tracking.destroy();
        }
    }

    /** G1's gate and G4: the refused licence check keeps tracking off and leaves a note, which NoteService uploads. */
    @Test
    public void refusedLicenceKeepsTrackingOffAndNoteIsUploaded() throws Exception {
        Waybill waybill = deployWaybill();
        assertTrue(waybill.isUseFreetrack());
        ConfigurationHelper.getInstance().setCheckLicense(true); // set after every deploy
        // a note saved earlier whose upload never ran (the app was closed): the next pass sends it too
        NoteManager.saveNote(app(), new Note("earlier", waybill.getSerial(), 52.1, 5.1, 0, new GregorianCalendar(), Note.STATUS_NOTE));
        Robolectric.buildActivity(ActivityTrip.class).setup(); // onStart runs the check (vehicle/check)

        // Two notes on the waybill mean the refusal wrote its own note next to the earlier one.
        waitFor(() -> NoteManager.getAllNotesForWeighbill(app(), waybill.getSerial()).size() == 2);
        // The refusal clears both the Freetrack flag and the check-licence flag, and no track
        // reaches the server.
        assertFalse(ConfigurationHelper.getInstance().getUseFreetrack());
        assertFalse(ConfigurationHelper.getInstance().getCheckLicense());
        assertTrue(StubServer.store().tracks.isEmpty());

        // an older note the server never got (a refused reply: unknown waybill) stays unsynced
        NoteManager.saveNote(app(), new Note("lost", "999999", -1000, -1000, 0, new GregorianCalendar(), Note.STATUS_NOTE));
        // Service starts are popped until NoteService comes up. Other starts in between are
        // discarded.
        Intent started = shadowOf(app()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(NoteService.class.getName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        assertNotNull(started);
        // One start command runs an upload pass over the unsynced notes. Afterwards, only the note
        // for the unknown serial 999999 is still unsynced.
        Robolectric.buildService(NoteService.class, started).create().startCommand(0, 1);
        waitFor(() -> NoteManager.getAllUnsyncedNotes(app()).size() == 1);
        assertEquals("999999", NoteManager.getAllUnsyncedNotes(app()).get(0).getWeighbillSerial());
        // The server's two notes may come back in either order, so their messages are joined
        // before both are searched for.
        JSONArray notes = serverWaybill(waybill.getSerial()).getJSONArray("notes");
        assertEquals(2, notes.length());
        String messages = notes.getJSONObject(0).getString("message") + "|" + notes.getJSONObject(1).getString("message");
        assertTrue(messages, messages.contains("earlier") && messages.contains(app().getString(R.string.no_freetrack_note)));
    }

    // ---- G2 location service ------------------------------------------------------------------

    @Test
    public void locationServiceReportsFixesGpsSwitchAndDestination() {
        deployWaybill(); // active trip; T1001's auto finish distance is 250 m
        grantLocation();
        // Enabled so that reaching the destination can post notification 4.
        PreferencesHelper.getInstance().setShouldShowNotification(true);
        // The service is created and bound, and the returned instance is driven directly.
        LocationService service = Robolectric.buildService(LocationService.class).create().bind().get();
        ShadowLooper.idleMainLooper();
        // The first location, at 52.05, is about 5.6 km south of this destination, far beyond the
        // 250 m finish distance.
        service.setDestination(52.1000, 5.1000);

        simulate(fix(52.0500, 5.1000));
        // An accepted location becomes the last known location and sends an updatetemplatelist
        // broadcast.
        assertEquals(52.05, service.getLastKnownLocation().getLatitude(), 1e-9);
        assertTrue(sent("com.lanribex.grip.updatetemplatelist"));
        assertFalse(sent("com.lanribex.grip.destinationlocationreached"));

        Location rough = fix(52.0980, 5.1000);
        rough.setAccuracy(150); // fixes of 100 m accuracy or worse are ignored
        simulate(rough);
        // The rough location at 52.098 is about 222 m from the destination, inside 250 m. Because
        // it is rejected, the last location stays 52.05 and no arrival is sent.
        assertEquals(52.05, service.getLastKnownLocation().getLatitude(), 1e-9);
        assertFalse(sent("com.lanribex.grip.destinationlocationreached"));

        simulate(fix(52.0990, 5.1000)); // 110 m from the destination
        assertTrue(sent("com.lanribex.grip.destinationlocationreached"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Arrival posts notification 4, and leaving again cancels it.
        assertNotNull(shadowOf(nm).getNotification(4));

        simulate(fix(52.0900, 5.1000)); // 1.1 km away again
        assertTrue(sent("com.lanribex.grip.destinationlocationleft"));
        assertNull(shadowOf(nm).getNotification(4));

        // After turnoffgps the service drops locations, so the 52.2 location leaves the last
        // location at 52.09. After turnongps, the same location is accepted.
        app().sendBroadcast(new Intent("com.lanribex.grip.turnoffgps"));
        ShadowLooper.idleMainLooper();
        simulate(fix(52.2000, 5.1000));
        assertEquals(52.09, service.getLastKnownLocation().getLatitude(), 1e-9);

        app().sendBroadcast(new Intent("com.lanribex.grip.turnongps"));
        ShadowLooper.idleMainLooper();
        simulate(fix(52.2000, 5.1000));
        assertEquals(52.2, service.getLastKnownLocation().getLatitude(), 1e-9);
    }

    private static boolean sent(String action) {
        // This searches every broadcast sent during the test, so an action sent once keeps
        // returning true in later checks.
        return broadcast(action) != null;
    }

    /** The last broadcast of an action, or null. */
    private static Intent broadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // A later match overwrites an earlier one, so the most recent broadcast of the action
            // is returned.
            if (action.equals(i.getAction())) last = i;
        }
        return last;
    }

    // ---- G3 event upload ----------------------------------------------------------------------

    @Test
    public void eventsAreSavedAndUploadedAfterTheQuietTime() throws Exception {
        register("234567");
        final WorkPeriod[] period = {null};
        WorkPeriod.startWorkPeriod(app(), new WorkPeriod.StartWorkPeriodListener() {
            public void onSuccess(WorkPeriod p) { period[0] = p; }
            public void onError(Error error) { fail(error.getCode()); }
        });
        // Both events carry this stored work period id, and the final check expects every uploaded
        // event to have it.
        int periodId = PreferencesHelper.getInstance().getWorkPeriodId();
        EventService.handleEvent(app(), new Event(periodId, 201, Event.EventType.registerVehicle,
                new GregorianCalendar(), new Coordinate(52.5, 6.1), "21-XYZ-9"));
        EventService.handleEvent(app(), new Event(periodId, 201, Event.EventType.startMoving,
                new GregorianCalendar(), new Coordinate(52.51, 6.1), ""));
        // handleEvent only queues EventService starts. Each queued EventService intent is replayed
        // into one created instance with rising start ids, and other services are skipped.
        EventService service = Robolectric.buildService(EventService.class).create().get();
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(EventService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Each event produced its own start, so exactly two were replayed.
        assertEquals(2, startId);
        waitFor(() -> unsyncedEvents() == 2);
        assertTrue(StubServer.store().events.isEmpty()); // still quiet time

        long end = System.currentTimeMillis() + 150_000; // the service's two minutes of quiet
        // Polls every half second for up to 150 s. The wait that follows then confirms that the
        // local rows are marked synced.
        while (StubServer.store().events.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        waitFor(() -> unsyncedEvents() == 0);
        assertEquals(2, StubServer.store().events.size());
        for (JSONObject e : StubServer.store().events.values()) {
            assertEquals(periodId, e.getInt("workperiodId"));
        }
    }

    private static int unsyncedEvents() {
        // A fresh adapter is opened on each call, and the cursor and database are closed before
        // returning, so no handle stays open between polls.
        EventsDbAdapter db = new EventsDbAdapter(app());
        db.openReadable();
        android.database.Cursor c = db.fetchUnSyncedEvents();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    // ---- G5 waybill check ---------------------------------------------------------------------

    @Test
    public void waybillCheckMovesEndedWaybillToHistoryAndOffersTheNewOne() throws Exception {
        // This must run before deploying, so the check's results reach only this test's screens.
        forgetWaybillListeners();
        Waybill first = deployWaybill();
        serverWaybill(first.getSerial()).put("status", 2); // finished in the office
        Waybill second = deploy(ActivityTemplateList.Mode.SHOVEL_TEMPLATES); // started elsewhere for truck 101

        // coming back from the background, the trip screen schedules the check
        ActivityTrip screen = Robolectric.buildActivity(ActivityTrip.class).setup().get();
        // The scheduled job is run by hand. The wait ends once the active trip switches to the
        // second waybill, and finish joins the check thread before the stores are read.
        ServiceController<WaybillService> job = runWaybillJob();
        waitFor(() -> second.getSerial().equals(Trip.getActiveWaybillSerial(app())));
        finish(job);

        ArrayList<TripResult> history = TripHistoryManager.getAllTripResults(app());
        // The first waybill, now ended, is the only trip result in history.
        assertEquals(1, history.size());
        assertEquals(first.getSerial(), history.get(0).getWaybillSerial());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the trip screen's offer, and its message is the finished-waybill
        // text.
        assertEquals(app().getString(R.string.waybill_changed_alert_message_finished), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // OK: the trip screen restarts for the new waybill
        ShadowLooper.idleMainLooper();
        // The restart shows up as an ActivityTrip start recorded on the old screen's shadow.
        assertEquals(ActivityTrip.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waybillCheckWithoutTruckOnlyStampsTheCheck() throws Exception {
        register("123456");
        Map<String, String> data = new HashMap<>();
        data.put("type", "waybill_finished");
        // A waybill_finished push schedules job 1000 as expedited.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertTrue(pendingJob(1000).isExpedited());
        ServiceController<WaybillService> job = runWaybillJob();
        waitFor(() -> PreferencesHelper.getInstance().getLastWaybillCheckTimestamp() > 0);
        // the job tells the scheduler it is done, so its wakelock is not held until a timeout
        waitFor(() -> shadowOf(job.get()).getIsJobFinished());
        finish(job);
        // Delivers anything the check posted to the main looper before the active trip is read.
        ShadowLooper.idleMainLooper();
        assertNull(Trip.getActiveTrip(app()));
    }

    // ---- G6 weighing push ---------------------------------------------------------------------

    /** A weighbridge terminal weighs the truck on the waybill's key (the weighing is not this device's own). */
    private static String weighAtBridge(String key) throws Exception {
        // Calls the stub server's weighing request on localhost port 8089 with the device's token
        // in X-AccessToken. It returns success.weighing.serial from the reply.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/wn/api2/request_weighing/locationcode:UTR001/weighingtype:1/key:"
                + key + "/").openConnection();
        c.setRequestProperty("X-AccessToken", PreferencesHelper.getInstance().getAccessToken());
        // getInputStream throws on an error status, so the test fails there instead of parsing an
        // error body.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("success").getJSONObject("weighing").getString("serial");
        }
    }

    @Test
    public void pushedWeighingWithoutTripScreenIsDownloadedInTheBackground() throws Exception {
        Waybill own = deployWaybill();
        // the office ends this device's waybill and starts another for the truck; the trip here is still the first
        serverWaybill(own.getSerial()).put("status", 2);
        Waybill other = deploy(ActivityTemplateList.Mode.SHOVEL_TEMPLATES);
        // The bridge weighs on the other waybill's key, so the weighing belongs to a waybill that
        // is not this device's active trip.
        String weighingSerial = weighAtBridge(other.getKey());

        FirebaseService push = Robolectric.buildService(FirebaseService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("type", "message_weighing");
        data.put("wgh_serial", "");
        data.put("bgb_serial", other.getSerial());
        push.onMessageReceived(new RemoteMessage(data)); // empty serial: only logged
        // An empty weighing serial schedules no job 1001.
        assertNull(pendingJob(1001));

        data.put("wgh_serial", weighingSerial);
        push.onMessageReceived(new RemoteMessage(data));
        // With a serial, the push schedules job 1001. No ActivityTrip was built in this test, and
        // no weighingreceived broadcast goes out.
        assertNotNull(pendingJob(1001));
        assertFalse(sent("com.lanribex.grip.weighingreceived"));

        // Robolectric's job scheduler keeps the job but not its work item: the item as downloadWeighing queues it
        Intent work = new Intent();
        work.putExtra("weighbill_serial", other.getSerial());
        work.putExtra("weighing_serial", weighingSerial);
        DownloadWeighingService service = Robolectric.buildService(DownloadWeighingService.class).create().get();
        // onHandleWork is protected, so it is called through reflection on the created instance
        // with the rebuilt work item.
        Method onHandleWork = DownloadWeighingService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);

        // The downloaded weighing is stored under the other waybill's serial.
        ArrayList<Weighing> stored = TripHistoryManager.getWeighingsForWeighbill(app(), other.getSerial());
        assertEquals(1, stored.size());
        assertEquals(weighingSerial, stored.get(0).getWeighingSerial());
    }

    // ---- G7 active-trip notification ----------------------------------------------------------

    @Test
    public void activeTripNotificationWhenLastScreenStopsCancelledOnReturn() {
        deployWaybill();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<ActivityTrip> trip = Robolectric.buildActivity(ActivityTrip.class).setup();
        // No notification 5 exists while the trip screen is running.
        assertNull(shadowOf(nm).getNotification(5));

        // Stopping the last screen during an active trip posts notification 5, and tapping it
        // opens ActivityLauncher.
        trip.pause().stop();
        assertNotNull(shadowOf(nm).getNotification(5));
        assertEquals(app().getString(R.string.notification_ongoingtrip),
                shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString());
        assertEquals(ActivityLauncher.class.getName(), shadowOf(shadowOf(nm).getNotification(5).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // Bringing the screen back cancels notification 5.
        trip.start().resume();
        assertNull(shadowOf(nm).getNotification(5));

        Trip.removeActiveTrip(app()); // without a trip the last stop posts nothing
        trip.pause().stop();
        assertNull(shadowOf(nm).getNotification(5));
    }

    // ---- H1-H3 the Freetrack library's user calls, as a new user of the library makes them -----

    /** Init before registration, then register: the new session id. */
    private static String registerFreetrackUser() {
        // Points the library at the app's Freetrack base URL before any session exists. register
        // then broadcasts SIGNIN_SUCCEEDED with the session id, and the newest such broadcast is
        // read.
        Freetrack.initBeforeRegistration(app(), app().getString(R.string.FT_BASE_URL));
        Freetrack.register(app(), "Piet de Vries", "LIC-123", "NL");
        return broadcast(Freetrack.SIGNIN_SUCCEEDED).getStringExtra("sessionid");
    }

    private static JSONObject ftUser(String session) {
        // The stub server keeps Freetrack users keyed by session id.
        return StubServer.store().ftUsers.get(session);
    }

    /** H1: register stores the new session, sign in (deprecated) does not; a missing name is refused. */
    @Test
    public void freetrackRegisterAndSignInMakeUsersAMissingNameIsRefused() throws Exception {
        String session = registerFreetrackUser();
        // The library's own PreferencesHelper, not the app's, holds the stored session.
        assertEquals(session, new com.lanribex.lib.freetrack.persistence.PreferencesHelper(app()).getSessionId());
        assertEquals("Piet de Vries", ftUser(session).getString("name"));
        assertEquals("NL", ftUser(session).getString("license_country"));

        Freetrack.signIn(app(), "Anna Bakker", "0612345678", "LIC-456", "BE"); // deprecated: keeps the stored session
        // signIn also broadcasts SIGNIN_SUCCEEDED. broadcast returns the newest one, so this is
        // the sign-in's session.
        String signedIn = broadcast(Freetrack.SIGNIN_SUCCEEDED).getStringExtra("sessionid");
        assertEquals("0612345678", ftUser(signedIn).getString("telephone"));
        assertEquals(session, new com.lanribex.lib.freetrack.persistence.PreferencesHelper(app()).getSessionId());

        // An empty name is refused with code FW10001 and creates no user, so the server still
        // holds the two users from before.
        Freetrack.register(app(), "", "LIC-789", "NL");
        Intent refused = broadcast(Freetrack.SIGNIN_FAILED);
        assertEquals("FW10001", refused.getStringExtra("code"));
        assertEquals("Name missing", refused.getStringExtra("error"));
        assertEquals(2, StubServer.store().ftUsers.size());
    }

    /** H2: a wrong code is refused, the code from the server's log validates, and the session downloads the config. */
    @Test
    public void freetrackValidateTakesTheLoggedCodeThenTheSessionDownloadsTheConfig() throws Exception {
        String session = registerFreetrackUser();
        int code = ftUser(session).getInt("code"); // what the server printed to its log
        // code + 1 is always a different code, so validation must fail and the user stays
        // unvalidated.
        Freetrack.validateUser(app(), code + 1);
        assertEquals("FW11001", broadcast(Freetrack.VALIDATION_FAILED).getStringExtra("code"));
        assertFalse(ftUser(session).getBoolean("validated"));
        Freetrack.validateUser(app(), code);
        assertTrue(sent(Freetrack.VALIDATION_SUCCEEDED));
        assertTrue(ftUser(session).getBoolean("validated"));

        // After validation the library downloads its config with the session. The wait polls the
        // broadcast list for the success action.
        Freetrack.initAfterRegistration(app());
        waitFor(() -> sent(Freetrack.CONFIG_DOWNLOAD_SUCCEEDED));
        assertEquals(30, Config.getInstance(app()).getInvalidFixInterval()); // the server's, not the default 60
    }

    /** H3: the licence server's stand-in refuses both licence calls with its message. */
    @Test
    public void freetrackLicenceCallsAreRefusedByTheStandIn() {
        // Only a registered session is needed. Both licence calls are then refused with the same
        // message for LIC-123.
        registerFreetrackUser();
        Freetrack.changeLicense(app(), "LIC-123", "NL");
        assertEquals("Licence LIC-123 is not valid", broadcast(Freetrack.UPDATE_LICENSE_FAILED).getStringExtra("error"));
        // The failed licence check also carries code FW15001.
        Freetrack.checkLicense(app(), "LIC-123", "NL");
        Intent refused = broadcast(Freetrack.CHECK_LICENSE_FAILED);
        assertEquals("FW15001", refused.getStringExtra("code"));
        assertEquals("Licence LIC-123 is not valid", refused.getStringExtra("error"));
    }
}
