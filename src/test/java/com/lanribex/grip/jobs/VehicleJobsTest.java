package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** B1-B3: pick and unlink the truck, pick and remove the trailer. */
public class VehicleJobsTest extends JobTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance();
    }

    /** The vehicle the server holds for this device's session. */
    static int serverVehicleId() throws Exception {
        Field sessions = StubServer.store().getClass().getDeclaredField("sessions");
        sessions.setAccessible(true);
        Object session = ((Map<?, ?>) sessions.get(StubServer.store())).get(prefs().getAccessToken());
        Field vehicle = session.getClass().getDeclaredField("vehicleId");
        vehicle.setAccessible(true);
        return vehicle.getInt(session);
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The plate the slide menu's truck row shows, "" when it offers to select one. */
    static String menuTruck(FragmentActivity activity) {
        ListView items = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()
                .findViewById(R.id.slidemenu_lvItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            LicenseView plate = items.getAdapter().getView(i, null, items).findViewById(R.id.slidemenurow_lvselectmaterial);
            if (plate != null) {
                return plate.getVisibility() == View.VISIBLE ? plate.getLicense() : "";
            }
        }
        throw new AssertionError("no truck row in the menu");
    }

    @Test
    public void pickTruckFromTheListRegistersItAndShowsItInTheMenu() throws Exception {
        register("123456");
        MaterialManager.downloadTrucks(app());
        ActivityTruck activity = Robolectric.buildActivity(ActivityTruck.class).setup().get();
        ListView list = activity.findViewById(R.id.truck_lvtrucks);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        ((SearchView) activity.findViewById(R.id.truck_searchview)).setText("56-ghj");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertEquals(103, prefs().getTruckId());
        assertEquals("56-GHJ-7", prefs().getTruckLicense());
        assertEquals(103, serverVehicleId());
        LicenseView current = activity.findViewById(R.id.truck_licenseview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.truck_licenselayout).getVisibility());
        assertEquals("56GHJ7", current.getLicense().replace("-", ""));
        assertEquals("56GHJ7", menuTruck(activity).replace("-", ""));
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean waybillCheck = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            waybillCheck |= job.getService().getClassName().endsWith("WaybillService");
        }
        assertTrue("waybill check scheduled", waybillCheck);
    }
}
