/*
 * Shared steps for the job tests plus the loader's own jobs: a waste stream's freights in list and
 * map, finishing freights, and deploying a waybill for a vehicle. Each step runs against the app
 * under Robolectric and a local stub server, whose store the tests both read and change to check
 * or cause server-side effects. Screens chain in user order: startAs first, then menu or
 * tapTemplate, then follow or a for-result intent to build the next screen. Asynchronous loads are
 * awaited with waitFor on visible state. Timers and pull-to-refresh are fired by hand through
 * reflection (timerTask, field) instead of waiting for them.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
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
import com.lanribex.grip.ui.ActivityTemplate;
import com.lanribex.grip.ui.ActivityVehicleList;
import com.lanribex.grip.models.Vehicle;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.slidemenu.SlideMenuItem;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.stubserver.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoaderJobsTest extends JobTest {

    /** Registers a device, syncs its master data through SyncService and opens the screen the app lands on. */
    static ActivityTemplateList startAs(String code) throws JSONException {
        register(code);
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver set a flag that the waitFor lambda
        // reads.
        boolean[] synced = {false};
        // The receiver is registered before the service starts, so the sync-finished broadcast
        // cannot pass unseen.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("com.lanribex.grip.syncfinished"));
        // The service is created and started by hand with start id 1. The wait below ends only
        // when its broadcast arrives.
        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
        waitFor(() -> synced[0]);
        // The home screen is built only after sync, so its first load sees the synced master data.
        return Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
    }

    /**
     * Takes the next intent the screen started, fails unless it names the given class, and builds
     * and sets up that activity from it. With no started intent, getComponent on null throws a
     * NullPointerException.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Turns the 1 km proximity filter off with the header's location button and taps the template's row. */
    static void tapTemplate(ActivityTemplateList list, String serial) {
        list.findViewById(R.id.template_header).findViewById(R.id.header_rightheaderbutton).performClick();
        ListView lv = list.findViewById(R.id.template_lvtemplates);
        // Rows load asynchronously. The scan then taps the first row whose serial matches.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((ListTemplate) lv.getAdapter().getItem(i)).getSerial().equals(serial)) {
                shadowOf(lv).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("template not listed: " + serial);
    }

    /**
     * Logs in as code 456789 and enters one stream's tabs. It returns only once the freight list
     * has at least one row.
     */
    static ActivityShovelTabs openWasteStream(String serial) throws JSONException {
        ActivityTemplateList wastes = startAs("456789");
        // the map shows only with the storage permission granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapTemplate(wastes, serial);
        ActivityShovelTabs tabs = follow(wastes, ActivityShovelTabs.class);
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        waitFor(() -> freights.getAdapter() != null && freights.getAdapter().getCount() > 0);
        return tabs;
    }

    /**
     * Keeps only Marker overlays, in overlay order, and skips every other overlay kind.
     */
    static List<Marker> markers(ActivityShovelTabs tabs) {
        List<Marker> out = new ArrayList<>();
        MapView map = mapView(tabs.findViewById(R.id.shovel_map_mapcontainer));
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) out.add((Marker) o);
        return out;
    }

    static MapView mapView(View container) {
        // The map must be the container's first child. Network tiles are switched off on each
        // call, so drawing needs no data connection.
        MapView map = (MapView) ((ViewGroup) container).getChildAt(0);
        map.setUseDataConnection(false);
        return map;
    }

    /** Another device (driver Jan on truck 102) reports its position to the tracking server. */
    static void truck102ReportsPosition(String lat, String lng) throws Exception {
        // The token is read from result.access_token of the registration reply and then sent with
        // both following calls.
        String token = new JSONObject(http("GET", "/am/api3/session/register_code?code=123456", null, null))
                .getJSONObject("result").getString("access_token");
        http("GET", "/am/api3/session/register_vehicle?vehicle_id=102", token, null);
        // lat and lng are placed into the JSON body as strings, exactly as given.
        http("POST", "/ft/app/unit/alive/", token, "{\"lat\":\"" + lat + "\",\"lng\":\"" + lng + "\"}");
    }

    static String http(String method, String path, String token, String body) throws Exception {
        // Sends one request to the stub server on localhost port 8089 and returns the reply body
        // decoded as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            // The same token goes into both the access-token and session-id headers.
            c.setRequestProperty("X-AccessToken", token);
            c.setRequestProperty("X-SessionID", token);
        }
        if (body != null) {
            // Output mode is switched on only when there is a body, so a GET sends none.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status, getInputStream throws an IOException, so a failed call fails the
        // test instead of returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The message of the alert dialog shown last ("" when none shows). */
    static String message() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A hidden dialog or one without a message counts the same as no dialog.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Clicks a view, or for the app's compound buttons the inner view that holds the click listener. */
    static void click(View v) {
        // Only a view without its own listener is searched. The first child that has a listener or
        // is itself a group is clicked recursively, and later children are skipped. Example: a
        // group holding a plain label and then a button with a listener clicks the button. A group
        // with neither kind of child clicks itself.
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

    /** The TimerTask that the activity's method schedules (an anonymous class of the activity). */
    static Runnable timerTask(Activity activity, String method) throws Exception {
        // Anonymous classes of the activity are named with $1, $2 and so on. Indexes 1 to 49 are
        // tried, and missing ones are skipped.
        for (int i = 1; i < 50; i++) {
            Class<?> c;
            try {
                c = Class.forName(activity.getClass().getName() + "$" + i);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // The first class that is a TimerTask declared inside the named method wins.
            if (TimerTask.class.isAssignableFrom(c) && c.getEnclosingMethod() != null && c.getEnclosingMethod().getName().equals(method)) {
                // The first declared constructor is called with the activity as its only argument.
                // A task whose constructor needs more arguments fails here.
                java.lang.reflect.Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                return (Runnable) k.newInstance(activity);
            }
        }
        throw new AssertionError("no timer task in " + method);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Only fields declared by the object's runtime class itself are found, not inherited ones.
        // The unchecked cast means a wrong T fails only where the value is used.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    public void freightsOfAWasteStreamInListAndMapWithRefreshes() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1001");
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        // Stream T1001 has a single freight in the stub data, on plate 34-BDF-5.
        assertEquals(1, freights.getAdapter().getCount());
        Freight freight = (Freight) freights.getAdapter().getItem(0);
        assertEquals("34-BDF-5", freight.getVehicleLicensePlate());
        // List and map must show the same freight position: latitude 52.0851 in the row and
        // longitude 5.1670 on its marker.
        assertEquals(52.0851f, freight.getLatitude(), 1e-4);
        List<Marker> markers = markers(tabs);
        assertEquals(View.VISIBLE, mapView(tabs.findViewById(R.id.shovel_map_mapcontainer)).getVisibility());
        assertEquals(1, markers.size());
        assertEquals(5.1670, markers.get(0).getPosition().getLongitude(), 1e-4);
        // the 60 s position refresh: scheduled after the download; its task is run here as its timer would
        assertNotNull(field(tabs, "mLocationsTimer"));
        // Truck 102's position moves on the server before the tick, so the tick has something new
        // to fetch.
        truck102ReportsPosition("52.2000", "5.3000");
        // The task is built by reflection and run once on its own thread, off the main thread as a
        // Timer would run it.
        Runnable tick = timerTask(tabs, "startLocationTimer");
        Thread timer = new Thread(tick);
        timer.start();
        timer.join();
        // Waits until the marker sits within 1e-4 of longitude 5.3, the reported position. The
        // list row must then carry latitude 52.2 too.
        waitFor(() -> Math.abs(markers(tabs).get(0).getPosition().getLongitude() - 5.3) < 1e-4);
        assertEquals(52.2f, ((Freight) freights.getAdapter().getItem(0)).getLatitude(), 1e-4);
        // a search that matches nothing shows the empty label
        SearchView search = tabs.findViewById(R.id.shovel_freights_searchview);
        // A filter that matches no freight empties the adapter and shows the no-freights label.
        // Clearing it brings the single row back.
        search.setText("zzz");
        waitFor(() -> freights.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.shovel_freights_tvnofreights).getVisibility());
        search.setText("");
        waitFor(() -> freights.getAdapter().getCount() == 1);
        // pull to refresh downloads the list again: a freight ended elsewhere leaves list and map
        StubServer.store().waybills.get(freight.getSerial()).put("status", 2);
        SwipeRefreshLayout srl = tabs.findViewById(R.id.shovel_freights_srlfreights);
        // The listener is taken from the layout's private field and called directly, without a
        // swipe gesture.
        SwipeRefreshLayout.OnRefreshListener pull = field(srl, "mListener");
        pull.onRefresh();
        // The wait also covers the spinner stopping, so the markers are checked after the refresh
        // completes.
        waitFor(() -> freights.getAdapter().getCount() == 0 && !srl.isRefreshing());
        assertEquals(0, markers(tabs).size());
    }

    @Test
    public void finishTwoFreightsInARowFromTheList() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1001");
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        // a second freight of the stream (truck 101), then pull to refresh
        deployTemplate(TemplateJobsTest.storedTemplate("T1001"), 101, ActivityTemplateList.Mode.SHOVEL_WASTES);
        SwipeRefreshLayout.OnRefreshListener pull = field(tabs.findViewById(R.id.shovel_freights_srlfreights), "mListener");
        pull.onRefresh();
        waitFor(() -> freights.getAdapter().getCount() == 2);
        // Each pass finishes the top row and expects one row fewer: left is 1, then 0. The serial
        // is read before the tap, and the server must then report status 2 for it.
        for (int left = 1; left >= 0; left--) {
            String serial = ((Freight) freights.getAdapter().getItem(0)).getSerial();
            shadowOf(freights).performItemClick(0);
            waitFor(() -> tabs.findViewById(R.id.dialog_finishfreight_finish) != null);
            click(tabs.findViewById(R.id.dialog_finishfreight_finish));
            // The lambda needs an effectively final copy of the loop variable.
            int count = left;
            waitFor(() -> freights.getAdapter().getCount() == count);
            assertEquals(2, StubServer.store().waybills.get(serial).getInt("status"));
        }
        assertEquals(0, markers(tabs).size());
    }

    @Test
    public void finishConfirmedRightBeforeLeavingStillEndsTheFreight() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1001");
        ListView freights = tabs.findViewById(R.id.shovel_freights_lvfreights);
        String serial = ((Freight) freights.getAdapter().getItem(0)).getSerial();
        shadowOf(freights).performItemClick(0);
        waitFor(() -> tabs.findViewById(R.id.dialog_finishfreight_finish) != null);
        // The finish waits its turn while the loader leaves the screen.
        CountDownLatch turn = holdBackgroundTasks();
        click(tabs.findViewById(R.id.dialog_finishfreight_finish));
        leave(tabs);
        // Tasks are released only after the screen has been left. The finish therefore runs with
        // the screen gone, and the server must still end the freight.
        turn.countDown();
        waitFor(() -> StubServer.store().waybills.get(serial).optInt("status") == 2);
    }

    @Test
    public void finishFromTheMapOfAFreightAlreadyEndedIsRefused() throws Exception {
        ActivityShovelTabs tabs = openWasteStream("T1003");
        Marker marker = markers(tabs).get(0);
        String serial = ((Freight) ((ListView) tabs.findViewById(R.id.shovel_freights_lvfreights)).getAdapter().getItem(0)).getSerial();
        // The freight is ended on the server before the finish from the map is tried.
        StubServer.store().waybills.get(serial).put("status", 2);
        // The marker's info window is opened by hand, at the marker's own position, to reach its
        // finish button.
        marker.getInfoWindow().open(marker, marker.getPosition(), 0, 0);
        click(marker.getInfoWindow().getView().findViewById(R.id.freightinfo_btnFinish));
        waitFor(() -> tabs.findViewById(R.id.dialog_finishfreight_finish) != null);
        click(tabs.findViewById(R.id.dialog_finishfreight_finish));
        // The refusal shows the finish-error text followed by the server's code in parentheses.
        waitFor(() -> message().startsWith(tabs.getString(R.string.finishfreighterror)));
        assertTrue(message(), message().endsWith("(A400)"));
        // The refused freight keeps its marker.
        assertEquals(1, markers(tabs).size());
    }

    /** Taps the slide menu item with the given tag on a screen that carries the menu. */
    static void menu(Activity screen, int tag) {
        // Items are matched by tag, not by position. Entries that are not SlideMenuItems are
        // skipped, and the first match is tapped.
        ListView items = screen.findViewById(R.id.slidemenu_lvItems);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof SlideMenuItem && ((SlideMenuItem) item).getTag() == tag) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + tag);
    }

    /** Deploy (16) → template; returns the template screen with its details loaded. */
    static ActivityTemplate deployScreen(ActivityTemplateList list, String serial) {
        menu(list, 16);
        // Idling applies the menu tap's mode switch before the mode is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityTemplateList.Mode.SHOVEL_TEMPLATES, list.getMode());
        // the Deploy item no longer falls through into the start-work-period item
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.lanribex.grip.showstartworkperiod".equals(i.getAction())).findFirst().orElse(null));
        tapTemplate(list, serial);
        ActivityTemplate template = follow(list, ActivityTemplate.class);
        // template/details has arrived
        waitFor(() -> template.findViewById(R.id.templatedetails_tvoriginname) != null
                && ((TextView) template.findViewById(R.id.templatedetails_tvoriginname)).getText().length() > 0);
        return template;
    }

    /** The template screen's "select truck" → the vehicle list, after it loaded. */
    static ActivityVehicleList selectTruck(ActivityTemplate template) {
        // The button starts the vehicle list for a result. That intent is used to build the list,
        // which must fill before it is returned.
        click(template.findViewById(R.id.templatedetails_btstarttrip));
        Intent next = shadowOf(template).getNextStartedActivityForResult().intent;
        assertEquals(ActivityVehicleList.class.getName(), next.getComponent().getClassName());
        ActivityVehicleList vehicles = Robolectric.buildActivity(ActivityVehicleList.class, next).setup().get();
        ListView lv = vehicles.findViewById(R.id.vehicles_lvvehicles);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return vehicles;
    }

    static void pickVehicle(ActivityVehicleList vehicles, int id) {
        ListView lv = vehicles.findViewById(R.id.vehicles_lvvehicles);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The first vehicle with this id is tapped. The confirm dialog must then appear, or
            // the button lookup fails.
            if (((Vehicle) lv.getAdapter().getItem(i)).getVehicleId() == id) {
                shadowOf(lv).performItemClick(i);
                // the relation asks to confirm a trip
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("vehicle not listed: " + id);
    }

    @Test
    public void deployAWaybillForAVehicle() throws JSONException {
        ActivityTemplateList list = startAs("456789");
        ActivityTemplate template = deployScreen(list, "T1001");
        ActivityVehicleList vehicles = selectTruck(template);
        // Three vehicles are offered for this template.
        assertEquals(3, ((ListView) vehicles.findViewById(R.id.vehicles_lvvehicles)).getAdapter().getCount());
        // A successful deploy adds exactly one waybill to the server store.
        int before = StubServer.store().waybills.size();
        pickVehicle(vehicles, 101);
        waitFor(() -> StubServer.store().waybills.size() == before + 1);
        // the "deployed" dialog closes after its 2.5 s and the screen returns RESULT_OK
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return vehicles.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(vehicles).getResultCode());
        JSONObject waybill = null;
        // The loop keeps the last value the store's map iterates over, and this is taken as the
        // new waybill.
        for (JSONObject w : StubServer.store().waybills.values()) waybill = w;
        assertEquals(101, waybill.optInt("vehicle_id"));
        assertEquals("T1001", waybill.optString("template"));
        // not stored on the loader's device; back on the list of wastes
        assertNull(Trip.getActiveTrip(vehicles));
        // The vehicle list's OK goes back to the template screen, which must finish. The list then
        // switches to wastes mode.
        shadowOf(template).receiveResult(vehicles.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(template.isFinishing());
        assertEquals(ActivityTemplateList.Mode.SHOVEL_WASTES, list.getMode());
    }

    @Test
    public void deployForAVehicleWithAnActiveWaybillIsRefused() throws JSONException {
        ActivityTemplateList list = startAs("456789");
        ActivityVehicleList vehicles = selectTruck(deployScreen(list, "T1002"));
        int before = StubServer.store().waybills.size();
        // The stub data has truck 102 on an active waybill, so the deploy must be refused.
        pickVehicle(vehicles, 102);
        // The refusal message carries the server's code in parentheses. No waybill is added, and
        // the vehicle list stays open.
        waitFor(() -> message().startsWith(vehicles.getString(R.string.deployfailedmessage1)));
        assertTrue(message(), message().endsWith("(A107)"));
        assertEquals(before, StubServer.store().waybills.size());
        assertTrue(!vehicles.isFinishing());
    }
}
