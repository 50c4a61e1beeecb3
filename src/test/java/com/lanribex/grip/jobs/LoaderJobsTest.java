package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.ui.ActivityShovelTabs;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LoaderJobsTest extends JobTest {

    /** Registers a device, syncs its master data through SyncService and opens the screen the app lands on. */
    static ActivityTemplateList startAs(String code) {
        register(code);
        Application app = RuntimeEnvironment.getApplication();
        boolean[] synced = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("com.lanribex.grip.syncfinished"));
        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
        waitFor(() -> synced[0]);
        return Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Turns the 1 km proximity filter off with the header's location button and taps the template's row. */
    static void tapTemplate(ActivityTemplateList list, String serial) {
        list.findViewById(R.id.template_header).findViewById(R.id.header_rightheaderbutton).performClick();
        ListView lv = list.findViewById(R.id.template_lvtemplates);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((ListTemplate) lv.getAdapter().getItem(i)).getSerial().equals(serial)) {
                shadowOf(lv).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("template not listed: " + serial);
    }

    static ActivityShovelTabs openWasteStream(String serial) {
        ActivityTemplateList wastes = startAs("456789");
        tapTemplate(wastes, serial);
        ActivityShovelTabs tabs = follow(wastes, ActivityShovelTabs.class);
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        waitFor(() -> freights.getAdapter() != null && freights.getAdapter().getCount() > 0);
        return tabs;
    }

    static List<Marker> markers(ActivityShovelTabs tabs) {
        List<Marker> out = new ArrayList<>();
        MapView map = mapView(tabs.findViewById(R.id.shovel_map_mapcontainer));
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) out.add((Marker) o);
        return out;
    }

    static MapView mapView(View container) {
        MapView map = (MapView) ((ViewGroup) container).getChildAt(0);
        map.setUseDataConnection(false);
        return map;
    }

    /** Another device (driver Jan on truck 102) reports its position to the tracking server. */
    static void truck102ReportsPosition(String lat, String lng) throws Exception {
        String token = new JSONObject(http("GET", "/am/api3/session/register_code?code=123456", null, null))
                .getJSONObject("result").getString("access_token");
        http("GET", "/am/api3/session/register_vehicle?vehicle_id=102", token, null);
        http("POST", "/ft/app/unit/alive/", token, "{\"lat\":\"" + lat + "\",\"lng\":\"" + lng + "\"}");
    }

    static String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-AccessToken", token);
            c.setRequestProperty("X-SessionID", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The message of the alert dialog shown last ("" when none shows). */
    static String message() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Clicks a view, or for the app's compound buttons the inner view that holds the click listener. */
    static void click(View v) {
        if (!v.hasOnClickListeners() && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child.hasOnClickListeners() || child instanceof ViewGroup) {
                    click(child);
                    return;
                }
            }
        }
        v.performClick();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    public void freightsOfAWasteStreamInListAndMapWithRefreshes() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1001");
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        assertEquals(1, freights.getAdapter().getCount());
        Freight freight = (Freight) freights.getAdapter().getItem(0);
        assertEquals("34-BDF-5", freight.getVehicleLicensePlate());
        assertEquals(52.0851f, freight.getLatitude(), 1e-4);
        List<Marker> markers = markers(tabs);
        assertEquals(1, markers.size());
        assertEquals(5.1670, markers.get(0).getPosition().getLongitude(), 1e-4);
        // the 60 s refresh is scheduled after the download; it runs Freight.updateFreightListLocations
        assertNotNull(field(tabs, "mLocationsTimer"));
        truck102ReportsPosition("52.2000", "5.3000");
        ArrayList<Freight> shown = field(tabs, "mFreights");
        boolean[] updated = {false};
        Freight.updateFreightListLocations(tabs, "T1001", shown, new Freight.UpdateFreightListLocationsCallbackListener() {
            @Override
            public void onSuccess() {
                updated[0] = true;
            }

            @Override
            public void onError(com.lanribex.grip.models.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        waitFor(() -> updated[0]);
        assertEquals(52.2f, shown.get(0).getLatitude(), 1e-4);
        // a search that matches nothing shows the empty label
        SearchView search = tabs.findViewById(R.id.shovel_freights_searchview);
        search.setText("zzz");
        waitFor(() -> freights.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.shovel_freights_tvnofreights).getVisibility());
        search.setText("");
        waitFor(() -> freights.getAdapter().getCount() == 1);
        // pull to refresh downloads the list again: a freight ended elsewhere leaves list and map
        StubServer.store().waybills.get(freight.getSerial()).put("status", 2);
        SwipeRefreshLayout srl = tabs.findViewById(R.id.shovel_freights_srlfreights);
        SwipeRefreshLayout.OnRefreshListener pull = field(srl, "mListener");
        pull.onRefresh();
        waitFor(() -> freights.getAdapter().getCount() == 0 && !srl.isRefreshing());
        assertEquals(0, markers(tabs).size());
    }

    @Test
    public void finishAFreightFromTheList() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1001");
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        String serial = ((Freight) freights.getAdapter().getItem(0)).getSerial();
        shadowOf(freights).performItemClick(0);
        waitFor(() -> tabs.findViewById(R.id.dialog_finishfreight_finish) != null);
        click(tabs.findViewById(R.id.dialog_finishfreight_finish));
        waitFor(() -> freights.getAdapter().getCount() == 0);
        assertEquals(2, StubServer.store().waybills.get(serial).getInt("status"));
        assertEquals(0, markers(tabs).size());
    }

    @Test
    public void finishFromTheMapOfAFreightAlreadyEndedIsRefused() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1003");
        Marker marker = markers(tabs).get(0);
        String serial = ((Freight) ((ListView) tabs.findViewById(R.id.shovel_freights_lvfreights)).getAdapter().getItem(0)).getSerial();
        StubServer.store().waybills.get(serial).put("status", 2);
        marker.getInfoWindow().open(marker, marker.getPosition(), 0, 0);
        click(marker.getInfoWindow().getView().findViewById(R.id.freightinfo_btnFinish));
        waitFor(() -> tabs.findViewById(R.id.dialog_finishfreight_finish) != null);
        click(tabs.findViewById(R.id.dialog_finishfreight_finish));
        waitFor(() -> message().startsWith(tabs.getString(R.string.finishfreighterror)));
        assertTrue(message(), message().endsWith("(A400)"));
        assertEquals(1, markers(tabs).size());
    }
}
