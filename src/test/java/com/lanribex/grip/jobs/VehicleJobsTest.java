/*
 * Robolectric tests that drive the truck and trailer screens against the stub server. They check
 * where a chosen vehicle ends up: the device preferences, the server's session record, the
 * screen's plate layout and the slide menu row. Each test first registers with code 123456 and
 * downloads the vehicle list, usually through truckScreen, which opens the truck screen either
 * from the template list's slide menu or directly by intent. serverVehicleId looks up the session
 * by the access token saved at registration, so it only works after register. Background results
 * are awaited with the inherited waitFor.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.slidemenu.SlideMenuItem;
import com.lanribex.grip.slidemenu.SlideMenuManager;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityTrailer;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** B1-B3: pick and unlink the truck, pick and remove the trailer. */
public class VehicleJobsTest extends JobTest {

    static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance();
    }

    /** The vehicle the server holds for this device's session. */
    static int serverVehicleId() {
        try {
            // The private sessions map is read by reflection, so a renamed field in the stub store
            // fails the test at run time as an AssertionError, not at compile time.
            Field sessions = StubServer.store().getClass().getDeclaredField("sessions");
            sessions.setAccessible(true);
            // Sessions are keyed by the access token; if no session matches, session is null and
            // the next line throws a NullPointerException rather than the AssertionError below.
            Object session = ((Map<?, ?>) sessions.get(StubServer.store())).get(prefs().getAccessToken());
            Field vehicle = session.getClass().getDeclaredField("vehicleId");
            vehicle.setAccessible(true);
            // The tests expect 0 after an unlink or a refused pick, and the picked id (101, 103)
            // after a successful one.
            return vehicle.getInt(session);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The latest alert can be a ProgressDialog, because that is an AlertDialog subclass; callers
     * that want a message dialog filter it out.
     */
    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The plate the slide menu's truck row shows, "" when it offers to select one. */
    static String menuTruck(FragmentActivity activity) {
        ListView items = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.slidemenu_lvItems);
        // Returns at the first row that holds a plate view; a hidden plate means the row offers to
        // select a truck, which is reported as "".
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            LicenseView plate = items.getAdapter().getView(i, null, items).findViewById(R.id.slidemenurow_lvselectmaterial);
            if (plate != null) {
                return plate.getVisibility() == View.VISIBLE ? plate.getLicense() : "";
            }
        }
        throw new AssertionError("no truck row in the menu");
    }

    /** Chooses the slide menu item with the given tag; returns the screen it starts. */
    static Intent fromMenu(FragmentActivity activity, int tag) {
        ListView items = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.slidemenu_lvItems);
        // Rows whose item is not a SlideMenuItem are skipped; the first item with a matching tag
        // is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof SlideMenuItem && ((SlideMenuItem) item).getTag() == tag) {
                items.performItemClick(null, i, 0);
                // This is whatever the click launched; it is null if nothing was started, and
                // callers then fail on getComponent.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + tag);
    }

    @Test
    public void pickTruckFromTheListRegistersItAndShowsItInTheMenu() throws Exception {
        ActivityTruck activity = truckScreen(ActivityTruck.MODE_DEFAULT);
        ListView list = activity.findViewById(R.id.truck_lvtrucks);

        ((SearchView) activity.findViewById(R.id.truck_searchview)).setText("56-ghj");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        // The FinishDialog is the sign that registration has completed, so the preference and
        // server checks run only after it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertEquals(103, prefs().getTruckId());
        assertEquals("56-GHJ-7", prefs().getTruckLicense());
        assertEquals(103, serverVehicleId());
        LicenseView current = activity.findViewById(R.id.truck_licenseview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.truck_licenselayout).getVisibility());
        // Dashes are stripped on both sides so the comparison holds however the plate view groups
        // the characters.
        assertEquals("56GHJ7", current.getLicense().replace("-", ""));
        assertEquals("56GHJ7", menuTruck(activity).replace("-", ""));
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean waybillCheck = false;
        // Any pending job whose service class name ends in WaybillService counts; the loop ORs
        // over all of them.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            waybillCheck |= job.getService().getClassName().endsWith("WaybillService");
        }
        assertTrue("waybill check scheduled", waybillCheck);
    }

    /** Jan with the trucks of the last sync and the truck screen open in the given mode. */
    static ActivityTruck truckScreen(int mode) {
        register("123456");
        MaterialManager.downloadTrucks(app());
        Intent intent = new Intent(app(), ActivityTruck.class).putExtra("mode", mode);
        if (mode == ActivityTruck.MODE_DEFAULT) {
            // In default mode the screen is opened with the intent the menu started, not the one
            // built above, which also checks that the truck menu option leads to ActivityTruck.
            intent = fromMenu(Robolectric.buildActivity(ActivityTemplateList.class).setup().get(), SlideMenuManager.MENU_OPTION_TRUCK);
            assertEquals(ActivityTruck.class.getName(), intent.getComponent().getClassName());
        }
        ActivityTruck activity = Robolectric.buildActivity(ActivityTruck.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.truck_lvtrucks);
        // The stub serves three trucks; the null check covers the time before the screen sets its
        // adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return activity;
    }

    @Test
    public void pickerFromTheTemplateScreenClosesOnceTheTruckIsSet() throws Exception {
        // Picker mode is opened directly by intent; its first row is truck 101.
        ActivityTruck activity = truckScreen(ActivityTruck.MODE_PICKER);
        ListView list = activity.findViewById(R.id.truck_lvtrucks);
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertEquals(101, serverVehicleId());
        // The screen stays open while the finish dialog shows and closes once the main looper's
        // clock is advanced by 2.6 s.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerTurnedWhileTheTruckRegistersWaitsForTheResult() throws Exception {
        register("123456");
        MaterialManager.downloadTrucks(app());
        ActivityController<ActivityTruck> picker = Robolectric.buildActivity(ActivityTruck.class,
                new Intent(app(), ActivityTruck.class).putExtra("mode", ActivityTruck.MODE_PICKER)).setup();
        ListView list = picker.get().findViewById(R.id.truck_lvtrucks);
        // The picker is built by hand, not through truckScreen, so this test keeps the controller
        // it needs for recreate.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ActivityTruck turned;
        // The server is held, so the registration is still on its way when the screen turns.
        synchronized (StubServer.store()) {
            list.performItemClick(null, 0, 0);
            // Recreating simulates a rotation while the request is blocked; the new instance must
            // pick up the result, show the dialog and close itself.
            turned = picker.recreate().get();
            assertFalse(turned.isFinishing());
        }
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertEquals(101, prefs().getTruckId());
        assertFalse(turned.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(turned.isFinishing());
    }

    @Test
    public void truckRemovedAtTheOfficeSinceTheSyncIsRefused() throws Exception {
        ActivityTruck activity = truckScreen(ActivityTruck.MODE_DEFAULT);
        // Truck 102 is deleted from the server's material after the device has synced, so the
        // device still lists it but the server refuses it.
        Field material = StubServer.store().getClass().getDeclaredField("material");
        material.setAccessible(true);
        ((Map<?, ?>) material.get(StubServer.store())).remove(102);
        ((ListView) activity.findViewById(R.id.truck_lvtrucks)).performItemClick(null, 1, 0);

        // The wait skips the progress dialog shown while the request runs and stops at the error
        // alert.
        waitFor(() -> latestAlert() != null && !(latestAlert() instanceof ProgressDialog));
        // The refusal is recognised by the error code in brackets at the end of the message.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith("(A400)"));
        assertEquals(-1, prefs().getTruckId());
        assertEquals(0, serverVehicleId());
        assertEquals(View.GONE, activity.findViewById(R.id.truck_licenselayout).getVisibility());
    }

    @Test
    public void unlinkTheTruckByTappingItsPlate() throws Exception {
        ActivityTruck activity = truckScreen(ActivityTruck.MODE_DEFAULT);
        ((ListView) activity.findViewById(R.id.truck_lvtrucks)).performItemClick(null, 0, 0);
        // Both sides must hold truck 101 before the unlink starts.
        waitFor(() -> serverVehicleId() == 101 && prefs().getTruckId() == 101);

        activity.findViewById(R.id.truck_licenselayout).performClick();
        // The negative button keeps the truck, which the assertion after the idle confirms.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's click handling run before the preference is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, prefs().getTruckId());
        activity.findViewById(R.id.truck_licenselayout).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only the positive button unlinks; preferences fall back to -1 and "", and the server to
        // 0.
        waitFor(() -> prefs().getTruckId() == -1);
        assertEquals(0, serverVehicleId());
        assertEquals("", prefs().getTruckLicense());
        assertEquals(View.GONE, activity.findViewById(R.id.truck_licenselayout).getVisibility());
        assertEquals("", menuTruck(activity));
    }

    @Test
    public void pickAndRemoveATrailerStaysOnTheDevice() {
        register("123456");
        MaterialManager.downloadTrailers(app());
        Intent intent = fromMenu(Robolectric.buildActivity(ActivityTemplateList.class).setup().get(), SlideMenuManager.MENU_OPTION_TRAILER);
        assertEquals(ActivityTrailer.class.getName(), intent.getComponent().getClassName());
        ActivityTrailer activity = Robolectric.buildActivity(ActivityTrailer.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.trailer_lvtrailers);
        // The stub serves two trailers; "zzz" matches neither, which must show the no-trailers
        // text, and "krone" matches exactly one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ((SearchView) activity.findViewById(R.id.trailer_searchview)).setText("zzz");
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trailer_tvnotrailers).getVisibility());
        ((SearchView) activity.findViewById(R.id.trailer_searchview)).setText("krone");
        waitFor(() -> list.getAdapter().getCount() == 1);

        // No wait follows the click: the trailer is stored on the device at once and no server
        // call is awaited, unlike the truck.
        list.performItemClick(null, 0, 0);
        assertEquals(112, prefs().getTrailerId());
        assertEquals("OT-34-MN", prefs().getTrailerLicense());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trailer_licenselayout).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FinishDialog);

        activity.findViewById(R.id.trailer_licenselayout).performClick();
        // Confirming the removal clears the trailer id to -1 and hides the plate layout after the
        // looper has idled.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, prefs().getTrailerId());
        assertEquals(View.GONE, activity.findViewById(R.id.trailer_licenselayout).getVisibility());
    }
}
