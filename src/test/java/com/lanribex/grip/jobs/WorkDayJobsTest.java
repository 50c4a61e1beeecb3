package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.FreetrackDetectionListener;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.ui.ActivityStartWorkPeriod;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.lib.freetrack.service.FreetrackService;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** B4-B10: the work day (day tracking, driver Piet Bakker of relation 2, truck 201). */
public class WorkDayJobsTest extends JobTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance();
    }

    /** Piet registers, the settings (day tracking on) come in, and he links truck 201. */
    static void dayTrackingDriverWithTruck() {
        register("234567");
        UserManager.downloadConfiguration(app());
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
        assertEquals(201, prefs().getTruckId());
    }

    /** A TrackingService the screens bind to, with the notification permission its binding asks for. */
    static TrackingService trackingService() {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrackingService.class), service.onBind(new Intent()));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return service;
    }

    /** Events handed to EventService since the last call, without running it. */
    static List<Event> handedEvents() {
        List<Event> events = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(EventService.class.getName())) {
                events.add(new Event(intent.getBundleExtra("event")));
            }
        }
        return events;
    }

    /** Taps one of the app's IconButton / LargeButton widgets (their listener sits on an inner layout). */
    static void tap(View button) {
        View inner = button.findViewById(R.id.iconbutton_mainlayout);
        if (inner == null) {
            inner = button.findViewById(R.id.largebutton_mainlayout);
        }
        (inner != null ? inner : button).performClick();
    }

    static Object detectionListener(TrackingService tracking) {
        try {
            Field listener = FreetrackService.class.getDeclaredField("mStartStopDetectionListener");
            listener.setAccessible(true);
            return listener.get(tracking);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startWorkPeriodStoresItRegistersTheTruckAndTheRefusedLicenceKeepsTrackingOff() {
        dayTrackingDriverWithTruck();
        TrackingService tracking = trackingService();
        ActivityStartWorkPeriod activity = Robolectric.buildActivity(ActivityStartWorkPeriod.class).setup().get();

        tap(activity.findViewById(R.id.start_startbutton));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);

        int periodId = prefs().getWorkPeriodId();
        JSONObject onServer = StubServer.store().workPeriods.get(periodId);
        assertNotNull(onServer);
        assertEquals(201, onServer.optInt("vehicle_id"));
        assertEquals("", onServer.optString("end"));
        List<WorkPeriod> stored = WorkPeriod.retrieveAllWorkPeriods(app());
        assertEquals(1, stored.size());
        assertEquals(periodId, stored.get(0).getPeriodId());
        List<Event> events = handedEvents();
        assertEquals(1, events.size());
        assertEquals(Event.EventType.registerVehicle, events.get(0).getType());
        assertEquals(201, events.get(0).getSubjectId());
        assertEquals(periodId, events.get(0).getPeriodId());
        assertEquals("78-KLM-9", events.get(0).getDetails());
        assertTrue(detectionListener(tracking) instanceof FreetrackDetectionListener);
        assertFalse("the refused licence check keeps tracking off", tracking.isTracking());

        passTime(2600);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplateList.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
