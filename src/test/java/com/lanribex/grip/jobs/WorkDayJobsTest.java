/*
 * Robolectric tests that drive the app's work-day screens and helpers, then check the results in
 * three places: the stub server's store, the local SQLite tables and the events handed to
 * EventService. The static helpers build state in layers, and callers use them in this order:
 * register the driver and load settings, optionally link the truck, open a work period, then
 * create a TrackingService before building any screen that binds to it. Events are captured by
 * draining the intents that screens start for EventService, without running that service. So tests
 * call handedEvents once to clear the queue before the step they measure. Only runEventService
 * actually runs EventService, which stores events in SQLite so that Event.syncEvents can send
 * them. The static sTracking field carries the latest tracking service to the @After hook.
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
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.WorkPeriodsDbAdapter;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.FreetrackDetectionListener;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.slidemenu.SlideMenuManager;
import com.lanribex.grip.ui.ActivityEvent;
import com.lanribex.grip.ui.ActivityEventNote;
import com.lanribex.grip.ui.ActivityStartWorkPeriod;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.grip.ui.ActivityWorkHistory;
import com.lanribex.lib.freetrack.Freetrack;
import com.lanribex.lib.freetrack.models.Config;
import com.lanribex.lib.freetrack.service.FreetrackService;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** B4-B10: the work day (day tracking, driver Piet Bakker of relation 2, truck 201). */
public class WorkDayJobsTest extends JobTest {

    /**
     * Every helper and screen reads the same PreferencesHelper singleton, so a truck or work
     * period id written here is the one the activities see.
     */
    static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance();
    }

    /** Piet registers and the settings (day tracking on) come in. */
    static void dayTrackingDriver() {
        register("234567");
        // Callers only proceed once this returns, so the downloaded settings are expected to be in
        // place by then.
        UserManager.downloadConfiguration(app());
    }

    /** Piet, with truck 201 linked. */
    static void dayTrackingDriverWithTruck() {
        dayTrackingDriver();
        // The preferences change only in the success callback, so a refused registration leaves
        // the truck id unset. An error fails the test with the server's error code.
        Truck.registerTruck(app(), 201, new Truck.RegisterTruckCallbackListener() {
            @Override
            public void onSuccess() {
                prefs().setTruckId(201);
                prefs().setTruckLicense("78-KLM-9");
            }

            @Override
            public void onError(Error error) {
                fail(error.getCode());
            }
        });
        // This assertion runs straight after registerTruck returns, so it fails unless the success
        // callback has already stored the id by then.
        assertEquals(201, prefs().getTruckId());
    }

    private static TrackingService sTracking;

    /** Tracking the screens started stops with the test, so its timers do not run into the next one. */
    @After
    public void stopTracking() {
        // Tests that never create a tracking service leave this null, and the hook then does
        // nothing.
        if (sTracking != null) {
            sTracking.stopTracking();
            sTracking = null;
        }
    }

    /** A TrackingService the screens bind to, with the notification permission its binding asks for. */
    static TrackingService trackingService() {
        // create() runs onCreate only; the service is not bound or started here.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        sTracking = service;
        // Registering this instance's binder under the service's component name means a screen's
        // bindService call is answered with this very service. That lets the tests call isTracking
        // and startTracking on the instance the screen uses.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrackingService.class), service.onBind(new Intent()));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return service;
    }

    /** Events handed to EventService since the last call, without running it. */
    static List<Event> handedEvents() {
        // Each getNextStartedService call removes the intent it returns, so the loop empties the
        // queue. Intents for other services are consumed and dropped too, and a second call sees
        // only intents started after the first.
        List<Event> events = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(EventService.class.getName())) {
                // The Event is rebuilt from the bundle stored under the "event" extra, which is
                // the same key runEventService uses when it feeds events back in.
                events.add(new Event(intent.getBundleExtra("event")));
            }
        }
        return events;
    }

    /** Taps one of the app's IconButton / LargeButton widgets (their listener sits on an inner layout). */
    static void tap(View button) {
        // The inner layout is searched for under both widget ids in turn; a plain view that has
        // neither is clicked directly.
        View inner = button.findViewById(R.id.iconbutton_mainlayout);
        if (inner == null) {
            inner = button.findViewById(R.id.largebutton_mainlayout);
        }
        (inner != null ? inner : button).performClick();
    }

    static Object detectionListener(TrackingService tracking) {
        try {
            // The field is declared on FreetrackService, so it is looked up there and read from
            // the TrackingService instance, which therefore has to be a FreetrackService. Any
            // reflection failure becomes an AssertionError, so the test fails instead of carrying
            // on with null.
            Field listener = FreetrackService.class.getDeclaredField("mStartStopDetectionListener");
            listener.setAccessible(true);
            return listener.get(tracking);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void passTime(long millis) {
        // Advances the main looper's clock and runs every task that falls due in that span. For
        // example, 2600 ms runs anything the screen posted with a shorter delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startWorkPeriodStoresItRegistersTheTruckAndTheRefusedLicenceKeepsTrackingOff() {
        dayTrackingDriverWithTruck();
        TrackingService tracking = trackingService();
        // setup() takes the activity through create, start and resume, so it has bound to the
        // tracking service registered above.
        ActivityStartWorkPeriod activity = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup().get();

        tap(activity.findViewById(R.id.start_startbutton));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);

        int periodId = prefs().getWorkPeriodId();
        JSONObject onServer = StubServer.store().workPeriods.get(periodId);
        assertNotNull(onServer);
        assertEquals(201, onServer.optInt("vehicle_id"));
        // optString gives "" for a missing or empty "end", so this asserts that the period is
        // still open on the server.
        assertEquals("", onServer.optString("end"));
        List<WorkPeriod> stored = WorkPeriod.retrieveAllWorkPeriods(app());
        assertEquals(1, stored.size());
        assertEquals(periodId, stored.get(0).getPeriodId());
        // The intent queue has not been drained earlier in this test, so exactly one handed event
        // means starting the period produced only the vehicle registration.
        List<Event> events = handedEvents();
        assertEquals(1, events.size());
        assertEquals(Event.EventType.registerVehicle, events.get(0).getType());
        assertEquals(201, events.get(0).getSubjectId());
        assertEquals(periodId, events.get(0).getPeriodId());
        assertEquals("78-KLM-9", events.get(0).getDetails());
        // The detection listener is installed even though the licence check leaves tracking off.
        assertTrue(detectionListener(tracking) instanceof FreetrackDetectionListener);
        assertFalse("the refused licence check keeps tracking off", tracking.isTracking());

        // 2600 ms of looper time lets the delayed move to the template list fire and finish this
        // screen.
        passTime(2600);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplateList.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Opens a work period through the app's own WorkPeriod.startWorkPeriod; returns its id. */
    static int openWorkPeriod() {
        // The success callback is empty because the id is read back from preferences.
        // startWorkPeriod must therefore have stored it by the time it returns.
        WorkPeriod.startWorkPeriod(app(), new WorkPeriod.StartWorkPeriodListener() {
            @Override
            public void onSuccess(WorkPeriod workPeriod) {
            }

            @Override
            public void onError(Error error) {
                fail(error.getCode());
            }
        });
        // Preferences hold -1 when no period is open, as the stop test checks, so any id above -1
        // counts as an open period.
        assertTrue(prefs().getWorkPeriodId() > -1);
        return prefs().getWorkPeriodId();
    }

    static AlertDialog latestAlert() {
        // Returns the alert dialog Robolectric saw shown most recently, so callers must act on it
        // before another dialog appears.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void stopTheWorkDayClosesThePeriodAndReturnsToTheStartScreen() {
        dayTrackingDriverWithTruck();
        int periodId = openWorkPeriod();
        TrackingService tracking = trackingService();
        ActivityTemplateList activity = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        // Drains anything queued so far, so the count below covers only the events caused by
        // stopping.
        handedEvents();

        tap(activity.findViewById(R.id.template_btstop));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);

        // Stopping resets the stored period id to -1.
        assertEquals(-1, prefs().getWorkPeriodId());
        // The server's period now has an end, and the local row has an end date too.
        assertFalse(StubServer.store().workPeriods.get(periodId).optString("end").isEmpty());
        assertNotNull(WorkPeriod.retrieveAllWorkPeriods(app()).get(0).getEndDate());
        List<Event> events = handedEvents();
        assertEquals(1, events.size());
        assertEquals(Event.EventType.unregisterVehicle, events.get(0).getType());
        assertEquals(periodId, events.get(0).getPeriodId());
        assertEquals(201, events.get(0).getSubjectId());
        assertFalse(tracking.isTracking());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStartWorkPeriod.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void workDayStoppedRightBeforeLeavingTheScreenIsClosed() {
        dayTrackingDriverWithTruck();
        int periodId = openWorkPeriod();
        trackingService();
        ActivityTemplateList activity = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        tap(activity.findViewById(R.id.template_btstop));
        // The stop waits its turn while the driver leaves the screen.
        CountDownLatch turn = holdBackgroundTasks();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The screen is left while the stop is still held back. Only then is the task released, so
        // the stop runs after the screen has gone.
        leave(activity);
        turn.countDown();
        // Passing means the period was closed on the server even though its screen no longer
        // exists.
        waitFor(() -> !StubServer.store().workPeriods.get(periodId).optString("end").isEmpty());
    }

    @Test
    public void stoppingAPeriodTheServerDoesNotKnowIsRefusedAndKeepsItOpen() {
        dayTrackingDriverWithTruck();
        openWorkPeriod();
        // Overwrites the id just opened with 4, which the test name says the server does not know.
        // The period opened on the line before is left as it is.
        prefs().setWorkPeriodId(4);
        trackingService();
        ActivityTemplateList activity = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();

        tap(activity.findViewById(R.id.template_btstop));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The latest alert can still be the progress dialog while the request runs, so it is
        // skipped until the message ending in the error code appears.
        waitFor(() -> !(latestAlert() instanceof ProgressDialog) && shadowOf(latestAlert()).getMessage().toString().endsWith("(A400)"));
        // The refused stop leaves the stored id at 4 and the screen open.
        assertEquals(4, prefs().getWorkPeriodId());
        assertFalse(activity.isFinishing());
    }

    /** Runs EventService on the events handed to it, waits until SQLite holds them, then ends its quiet wait. */
    static void runEventService(List<Event> handed, BooleanSupplier stored) {
        // create() alone: commands are delivered by calling onStartCommand directly.
        ServiceController<EventService> service = Robolectric.buildService(EventService.class).create();
        int startId = 0;
        for (Event event : handed) {
            // Start ids count up from 1, one per event, as they would for successive startService
            // calls.
            service.get().onStartCommand(new Intent(app(), EventService.class).putExtra("event", event.toBundle()), 0, ++startId);
        }
        // The caller's condition decides when the service's work is done, because onStartCommand
        // returns before SQLite is written.
        waitFor(stored);
        try {
            // The looper is a private field, so it is reached by reflection; interrupting its
            // thread is the part that ends the wait. A reflection failure becomes an
            // AssertionError.
            Field looper = EventService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            ((Looper) looper.get(service.get())).getThread().interrupt();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The events SQLite holds for the stored work periods. */
    static List<Event> storedEvents() {
        List<Event> events = new ArrayList<>();
        // Events come out grouped by period in the order retrieveEventsForPeriods returns them.
        // Tests that index this list, such as get(1), rely on that order.
        for (WorkPeriod period : WorkPeriod.retrieveEventsForPeriods(app(), WorkPeriod.retrieveAllWorkPeriods(app()))) {
            events.addAll(period.getEvents());
        }
        return events;
    }

    /** The events the server holds for a work period. */
    static List<JSONObject> serverEvents(int periodId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : StubServer.store().events.values()) {
            // optInt gives 0 when "workperiodId" is missing, so such events would only match a
            // period id of 0.
            if (event.optInt("workperiodId") == periodId) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void takeABreakTimesItStoresItAndSendsIt() {
        dayTrackingDriverWithTruck();
        int periodId = openWorkPeriod();
        trackingService();
        ActivityTemplateList list = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        tap(list.findViewById(R.id.template_btpause));
        // The pause button starts ActivityEvent for a result; the break's outcome comes back to
        // the list through onActivityResult.
        Intent pause = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEvent.class.getName(), pause.getComponent().getClassName());
        handedEvents();

        ActivityEvent rest = Robolectric.buildActivity(ActivityEvent.class, pause).setup().get();
        // Building the screen already saves the running break, which Event.load returns before any
        // button is pressed.
        assertEquals(Event.EventType.rest, Event.load(app()).getType());
        tap(rest.findViewById(R.id.event_stopbtn));

        assertTrue(rest.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rest).getResultCode());
        // Stopping clears the saved running event and hands exactly one completed event, with an
        // end date, to EventService.
        assertNull(Event.load(app()));
        List<Event> handed = handedEvents();
        assertEquals(1, handed.size());
        assertNotNull(handed.get(0).getEndDate());
        // The service stores the event in SQLite, where it stays unsynced until syncEvents runs.
        runEventService(handed, () -> storedEvents().size() == 1);
        assertEquals(Event.EventType.rest, storedEvents().get(0).getType());
        assertFalse(storedEvents().get(0).isSynced());

        Event.syncEvents(app());
        waitFor(() -> storedEvents().get(0).isSynced());
        List<JSONObject> onServer = serverEvents(periodId);
        assertEquals(1, onServer.size());
        // The server record carries the event type as an integer rather than the enum name.
        assertEquals(7, onServer.get(0).optInt("type"));
        assertFalse(onServer.get(0).optString("end").isEmpty());
    }

    @Test
    public void backAbortsTheBreak() {
        dayTrackingDriverWithTruck();
        openWorkPeriod();
        trackingService();
        Intent pause = new Intent(app(), ActivityEvent.class).putExtra("eventtype", Event.EventType.rest.getValue());
        ActivityEvent rest = Robolectric.buildActivity(ActivityEvent.class, pause).setup().get();
        handedEvents();

        // The first back press is declined, so the break and its saved event survive.
        rest.onBackPressed();
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(rest.isFinishing());
        assertNotNull(Event.load(app()));
        rest.onBackPressed();
        // The second back press is confirmed, which cancels the break: the result is
        // RESULT_CANCELED, the saved event is cleared and nothing is handed to EventService.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(rest.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rest).getResultCode());
        assertNull(Event.load(app()));
        assertTrue(handedEvents().isEmpty());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails at once if navigation targeted another screen, before building the wrong one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types a note on ActivityEventNote and presses Next; returns the result it hands back. */
    static Intent writeNote(Intent intent, String note) {
        ActivityEventNote screen = open(ActivityEventNote.class, intent);
        ((InputView) screen.findViewById(R.id.eventnote_etnote)).setText(note);
        tap(screen.findViewById(R.id.eventnote_btnext));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void noteWrittenDuringABreakGoesWithTheEvent() {
        dayTrackingDriverWithTruck();
        openWorkPeriod();
        trackingService();
        Intent pause = new Intent(app(), ActivityEvent.class).putExtra("eventtype", Event.EventType.rest.getValue());
        ActivityEvent rest = Robolectric.buildActivity(ActivityEvent.class, pause).setup().get();
        handedEvents();

        View noteButton = rest.findViewById(R.id.event_header).findViewById(R.id.header_rightheaderbutton);
        noteButton.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(rest).getNextStartedActivityForResult();
        // The first edit is cancelled with no data. The empty note extra on the second edit shows
        // that the cancel stored nothing.
        shadowOf(rest).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        noteButton.performClick();
        edit = shadowOf(rest).getNextStartedActivityForResult();
        assertEquals("", edit.intent.getStringExtra("note"));
        // The note screen is run on the very intent the break screen started, and its result is
        // delivered back as RESULT_OK.
        shadowOf(rest).receiveResult(edit.intent, Activity.RESULT_OK, writeNote(edit.intent, "Koffie bij de weegbrug"));
        tap(rest.findViewById(R.id.event_stopbtn));

        List<Event> handed = handedEvents();
        assertEquals(1, handed.size());
        // The typed note travels on the handed event itself.
        assertEquals("Koffie bij de weegbrug", handed.get(0).getNote());
    }

    /** A closed period of yesterday with one break, and today's open period with its truck registration, both sent. */
    static int[] twoWorkDays() {
        dayTrackingDriverWithTruck();
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(GregorianCalendar.DAY_OF_YEAR, -1);
        // A copy is taken so that adding 30 minutes moves only the end, not yesterday's start.
        GregorianCalendar yesterdayEnd = (GregorianCalendar) yesterday.clone();
        yesterdayEnd.add(GregorianCalendar.MINUTE, 30);
        int yesterdayId = openWorkPeriod();
        WorkPeriodsDbAdapter periods = new WorkPeriodsDbAdapter(app());
        periods.openWritable();
        // Rewrites the local row of the period just opened with yesterday's start and an end 30
        // minutes later, so SQLite holds a closed period dated yesterday. The first constructor
        // argument is passed as -1.
        periods.createOrUpdateWorkPeriod(new WorkPeriod(-1, yesterdayId, yesterday, yesterdayEnd));
        periods.close();
        // A second call opens today's period, and its id replaces the first in preferences.
        int todayId = openWorkPeriod();
        List<Event> events = new ArrayList<>();
        events.add(new Event(yesterdayId, Event.EventType.rest, yesterday, yesterdayEnd, "Pauze"));
        events.add(new Event(todayId, 201, Event.EventType.registerVehicle, new GregorianCalendar(), "78-KLM-9"));
        // Both events go through EventService, so they land in SQLite as unsynced rows; the wait
        // is for both of them.
        runEventService(events, () -> storedEvents().size() == 2);
        Event.syncEvents(app());
        // Waits until every stored event is marked synced, so the server holds both before the
        // tests start.
        waitFor(() -> storedEvents().stream().allMatch(Event::isSynced));
        // Index 0 is yesterday's period id and index 1 is today's.
        return new int[]{yesterdayId, todayId};
    }

    @Test
    public void workHistoryShowsThePeriodsOfTheChosenDayWithTheirEvents() {
        int[] days = twoWorkDays();
        trackingService();
        ActivityWorkHistory history = Robolectric.buildActivity(ActivityWorkHistory.class).setup().get();
        ListView rows = history.findViewById(R.id.workhistory_lvworkhistory);
        // Today's list settles at three rows, and row 2 is today's vehicle registration event.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertTrue(rows.getAdapter().getItem(2) instanceof Event);
        assertEquals(days[1], ((Event) rows.getAdapter().getItem(2)).getPeriodId());
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        TextView date = history.findViewById(R.id.workhistory_tvdate);
        assertEquals(day.format(new Date()), date.getText().toString());

        history.findViewById(R.id.workhistory_btdate).performClick();
        // The date picker offers two days, one for each stored period.
        assertEquals(2, latestAlert().getListView().getAdapter().getCount());
        // Item 0 is the earlier day: after choosing it the date label shows yesterday.
        shadowOf(latestAlert()).clickOnItem(0);
        waitFor(() -> rows.getAdapter().getCount() == 4);
        Event rest = (Event) rows.getAdapter().getItem(2);
        assertEquals(Event.EventType.rest, rest.getType());
        assertEquals(days[0], rest.getPeriodId());
        // Yesterday's list has four rows, and its last row is a GregorianCalendar rather than an
        // event.
        assertTrue(rows.getAdapter().getItem(3) instanceof GregorianCalendar);
        // Yesterday is computed as now minus 24 * 3600 * 1000 = 86,400,000 ms.
        assertEquals(day.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)), date.getText().toString());
    }

    @Test
    public void noteAddedInTheWorkHistoryIsResent() {
        int[] days = twoWorkDays();
        trackingService();
        ActivityWorkHistory history = Robolectric.buildActivity(ActivityWorkHistory.class).setup().get();
        ListView rows = history.findViewById(R.id.workhistory_lvworkhistory);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Clears the queue so that only the note change is counted below.
        handedEvents();

        // Row 2 is today's vehicle registration, whose view is built from the adapter to reach its
        // note icon.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.eventrow_noteicon).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(history).getNextStartedActivityForResult();
        shadowOf(history).receiveResult(edit.intent, Activity.RESULT_OK, writeNote(edit.intent, "Kenteken gecontroleerd"));
        List<Event> handed = handedEvents();
        assertEquals(1, handed.size());
        // storedEvents index 1 is today's event, following period order. The wait is until the
        // note change has turned it unsynced again in SQLite.
        runEventService(handed, () -> !storedEvents().get(1).isSynced());
        Event.syncEvents(app());
        waitFor(() -> storedEvents().get(1).isSynced());

        List<JSONObject> onServer = serverEvents(days[1]);
        assertEquals(1, onServer.size());
        assertEquals("Kenteken gecontroleerd", onServer.get(0).optString("note"));
        // The server still has one event for today, under the same id as the local row, so the
        // note updated the existing record instead of adding a new one.
        assertEquals(storedEvents().get(1).getEventId(), onServer.get(0).optInt("id"));
    }

    /**
     * Only the latitude and speed vary; the longitude and the 5 m accuracy stay the same. One
     * degree of latitude is about 111 km, so the 0.002 degree steps used below are about 222 m
     * each.
     */
    static Location fix(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(6.0833);
        location.setSpeed(speed);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void drivingOffAndStoppingDuringTheWorkDayBecomeEvents() {
        dayTrackingDriverWithTruck();
        Freetrack.init(app(), prefs().getAccessToken(), app().getString(R.string.FT_BASE_URL));
        // Waits for the downloaded window of 120 before overriding it, so the two writes below
        // come after the download.
        waitFor(() -> Config.getInstance(app()).getMovingCheckTimeWindow() == 120);
        Config.getInstance(app()).setMovingCheckTimeWindow(4);
        // A window of 4 and a distance of 100 let the test detect motion quickly: the three
        // locations span 0.004 degrees, about 445 m.
        Config.getInstance(app()).setMovingCheckDistance(100);
        TrackingService tracking = trackingService();
        ActivityStartWorkPeriod start = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup().get();
        tap(start.findViewById(R.id.start_startbutton));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertFalse(tracking.isTracking());
        int periodId = prefs().getWorkPeriodId();
        handedEvents();

        // Tracking started directly: the licence check never lets it start in the app.
        tracking.startTracking();
        // Moving locations at speed 15 produce a single startMoving event, carrying the last
        // location's latitude and today's period id.
        tracking.onLocationChanged(fix(52.5170, 15));
        tracking.onLocationChanged(fix(52.5190, 15));
        tracking.onLocationChanged(fix(52.5210, 15));
        List<Event> events = new ArrayList<>(handedEvents());
        assertEquals(1, events.size());
        assertEquals(Event.EventType.startMoving, events.get(0).getType());
        assertEquals(periodId, events.get(0).getPeriodId());
        assertEquals(52.5210, events.get(0).getCoordinate().getLatitude(), 1e-6);

        long movedAt = System.currentTimeMillis();
        // This polls with real time. After 4500 ms, just past the window of 4, each poll feeds a
        // stationary location at speed 0. Drained events pile up in the list until the stopMoving
        // event makes two.
        waitFor(() -> {
            if (System.currentTimeMillis() - movedAt > 4500) {
                tracking.onLocationChanged(fix(52.5210, 0));
            }
            events.addAll(handedEvents());
            return events.size() == 2;
        });
        assertEquals(Event.EventType.stopMoving, events.get(1).getType());
        assertEquals(periodId, events.get(1).getPeriodId());
    }

    @Test
    public void detectionsOutsideAWorkPeriodLeaveNoEvent() {
        dayTrackingDriverWithTruck();
        // The listener is called directly with no work period open, so no screen or tracking
        // service is involved.
        FreetrackDetectionListener listener = new FreetrackDetectionListener(app());
        listener.onStartMovingDetected(fix(52.5170, 15));
        listener.onStopMovingDetected(fix(52.5210, 0), new GregorianCalendar());
        assertTrue(handedEvents().isEmpty());
    }

    /** Deploys a waybill of the template on truck 201 as the template screen does and makes it the active trip. */
    static String activeTrip(String templateSerial) {
        TemplateManager.downloadTemplates(app());
        // storedTemplate comes from TemplateJobsTest and reads the template that downloadTemplates
        // just fetched.
        Waybill waybill = deployTemplate(storedTemplate(templateSerial), 201, ActivityTemplateList.Mode.DRIVER_TEMPLATES);
        Trip.setActiveTrip(app(), Trip.createTrip(waybill, app()));
        // The waybill serial is returned so the test can match it against the event's waybill
        // serial.
        return waybill.getSerial();
    }

    @Test
    public void loadingIsTimedAndItsWeighingIsStoredWithTheEvent() {
        dayTrackingDriverWithTruck();
        openWorkPeriod();
        String waybillSerial = activeTrip("T2001");
        trackingService();
        Intent load = new Intent(app(), ActivityEvent.class).putExtra("eventtype", Event.EventType.loading.getValue())
                .putExtra("product", "Huishoudelijk restafval");
        ActivityEvent loading = Robolectric.buildActivity(ActivityEvent.class, load).setup().get();
        // Opening the screen already saves a running loading event.
        assertEquals(Event.EventType.loading, Event.load(app()).getType());
        handedEvents();

        tap(loading.findViewById(R.id.event_weighbtn));
        // The weigh button shows a list, and item 0 is chosen. The idle that follows runs the
        // tasks this choice posted before the mutation buttons are tapped.
        shadowOf(latestAlert()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(loading.findViewById(R.id.mutation_btplus10));
        tap(loading.findViewById(R.id.mutation_btexecute));
        // Both conditions are needed: the server must hold the weighing and the finish dialog must
        // be showing before Next is tapped.
        waitFor(() -> !StubServer.store().weighings.isEmpty() && ShadowDialog.getLatestDialog() instanceof FinishDialog);
        JSONObject weighing = StubServer.store().weighings.get(0);
        tap(loading.findViewById(R.id.mutation_btnext));
        tap(loading.findViewById(R.id.event_stopbtn));

        List<Event> handed = handedEvents();
        assertEquals(1, handed.size());
        assertEquals(Event.EventType.loading, handed.get(0).getType());
        assertEquals("Huishoudelijk restafval", handed.get(0).getDetails());
        assertEquals(waybillSerial, handed.get(0).getWaybillSerial());
        // The handed event carries the serial of the weighing the server stored.
        assertEquals(weighing.optString("serial"), handed.get(0).getWeighingSerial());
        assertNotNull(handed.get(0).getEndDate());
        // Completing a loading sets the load-performed flag in preferences.
        assertTrue(prefs().isLoadPerformed());
    }

    @Test
    public void startWithoutATruckOpensOnePeriodEvenWhenTappedTwice() {
        // No truck is linked here, so starting the period hands no registerVehicle event.
        dayTrackingDriver();
        trackingService();
        ActivityStartWorkPeriod activity = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup().get();
        // The server is held while both taps land, so the second comes while the first is on its way.
        synchronized (StubServer.store()) {
            tap(activity.findViewById(R.id.start_startbutton));
            // Idling between the taps runs the first tap's posted work, so the second tap lands
            // while that request is still waiting on the server lock.
            shadowOf(Looper.getMainLooper()).idle();
            tap(activity.findViewById(R.id.start_startbutton));
        }
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);

        // Exactly one period exists on the server, and it is the one stored in preferences.
        assertEquals(1, StubServer.store().workPeriods.size());
        assertTrue(StubServer.store().workPeriods.containsKey(prefs().getWorkPeriodId()));
        assertTrue(handedEvents().isEmpty());
    }

    @Test
    public void truckSwitchDuringTheWorkDayIsLoggedAndTheLicenceKeepsTrackingOff() {
        dayTrackingDriver();
        int periodId = openWorkPeriod();
        MaterialManager.downloadTrucks(app());
        TrackingService tracking = trackingService();
        ActivityTruck trucks = Robolectric.buildActivity(ActivityTruck.class).setup().get();
        ListView list = trucks.findViewById(R.id.truck_lvtrucks);
        // The adapter can still be null while the trucks load, hence the null check before the
        // count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        handedEvents();

        // Choosing the only truck links it in the period already open and hands a registerVehicle
        // event for it.
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertEquals(201, prefs().getTruckId());
        assertFalse(tracking.isTracking());
        List<Event> events = handedEvents();
        assertEquals(1, events.size());
        assertEquals(Event.EventType.registerVehicle, events.get(0).getType());
        assertEquals(201, events.get(0).getSubjectId());
        assertEquals(periodId, events.get(0).getPeriodId());

        // Clicking the licence area and confirming unlinks the truck. The truck id returns to -1
        // and an unregisterVehicle event is handed with the truck's licence as details.
        trucks.findViewById(R.id.truck_licenselayout).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> prefs().getTruckId() == -1);
        events = handedEvents();
        assertEquals(1, events.size());
        assertEquals(Event.EventType.unregisterVehicle, events.get(0).getType());
        assertEquals(201, events.get(0).getSubjectId());
        assertEquals("78-KLM-9", events.get(0).getDetails());
    }

    @Test
    public void breakSurvivesItsScreenBeingRecreated() {
        dayTrackingDriverWithTruck();
        openWorkPeriod();
        trackingService();
        Intent pause = new Intent(app(), ActivityEvent.class).putExtra("eventtype", Event.EventType.rest.getValue());
        // The first screen is created and then destroyed at once, leaving only the saved running
        // break behind.
        Robolectric.buildActivity(ActivityEvent.class, pause).setup().destroy();
        long started = Event.load(app()).getStartDate().getTimeInMillis();

        // A new screen built from the same intent resumes the saved break. The unchanged start
        // time shows the break was not restarted.
        ActivityEvent again = Robolectric.buildActivity(ActivityEvent.class, pause).setup().get();
        assertFalse(again.isFinishing());
        assertEquals(started, Event.load(app()).getStartDate().getTimeInMillis());
    }

    @Test
    public void workHistoryFromTheMenuWithoutPeriodsSaysSo() {
        dayTrackingDriver();
        trackingService();
        ActivityStartWorkPeriod start = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup().get();
        // fromMenu comes from VehicleJobsTest and returns the intent the slide menu started. open
        // then checks that this intent targets the work history.
        Intent intent = VehicleJobsTest.fromMenu(start, SlideMenuManager.MENU_OPTION_WORKHISTORY);
        ActivityWorkHistory history = open(ActivityWorkHistory.class, intent);
        TextView message = history.findViewById(R.id.workhistory_tvloadperiods);
        // With no stored periods, the load message is replaced by the no-periods text and the
        // content layout stays hidden.
        waitFor(() -> message.getText().toString().equals(app().getString(R.string.no_workperiods_available_message)));
        assertEquals(View.GONE, history.findViewById(R.id.workhistory_contentlayout).getVisibility());
    }
}
