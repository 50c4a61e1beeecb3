/*
 * Exercises the template list and template detail screens against the stub server, after
 * registering and running a real SyncService pass. registerAndSync fills the local template store.
 * provideLocationService makes bindService hand out a real LocationService binder. gpsFix delivers
 * positions through the shadowed LocationManager that the service listens to. The list tests read
 * the shown serials straight from the adapter and wait for asynchronous loads. The detail tests
 * open ActivityTemplate with a template extra and wait until its download fragment is gone. The
 * helpers are package-visible and static so other job tests reuse them.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.app.AlertDialog;
import android.os.SystemClock;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.persistence.TemplateDbAdapter;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.ui.ActivityTemplate;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.lib.layout.view.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** C1, C2: browsing templates and viewing one. */
public class TemplateJobsTest extends JobTest {

    /** Registers with a seeded code and runs the master-data sync through SyncService. */
    static void registerAndSync(String code) {
        // Registration comes first so the sync runs for a known user.
        register(code);
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver set a flag that the enclosing method can
        // read. The receiver is registered before the service starts, so the finish broadcast
        // cannot be missed.
        final boolean[] finished = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, new IntentFilter("com.lanribex.grip.syncfinished"));
        // startCommand(0, 1) passes no flags and start id 1, which triggers one sync run.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitFor(() -> finished[0]);
        // stopSelf ends the service on a device; here it is ended by hand.
        sync.destroy();
    }

    /** Lets the screens bind the app's LocationService, with the location permissions granted. */
    static LocationService provideLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the service is created, so it may request
        // location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Every bind to the LocationService component receives this instance's binder. All screens
        // in the test therefore share one service and the last fix it holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));
        return service;
    }

    /** A GPS fix as the device's location manager delivers it. */
    static void gpsFix(double latitude, double longitude) {
        // Builds the fix as the GPS provider would deliver it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 8 m and the current wall-clock time make the fix look fresh and precise;
        // the shadowed manager passes it to registered listeners.
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Returns the serials in adapter order.
     */
    static List<String> shownSerials(ActivityTemplateList activity) {
        ListView list = activity.findViewById(R.id.template_lvtemplates);
        List<String> serials = new ArrayList<>();
        // While the list is still loading no adapter may be set yet; the check in the loop
        // condition then returns an empty list instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            serials.add(((ListTemplate) list.getAdapter().getItem(i)).getSerial());
        }
        return serials;
    }

    static void toggleProximityFilter(ActivityTemplateList activity) {
        View header = activity.findViewById(R.id.template_header);
        // The header's right button flips the proximity filter, so two calls bring it back to its
        // earlier state.
        header.findViewById(com.lanribex.lib.layout.R.id.header_rightheaderbutton).performClick();
    }

    @Test
    public void browseSearchAndFilterByProximity() {
        registerAndSync("123456");
        provideLocationService();
        ActivityTemplateList activity = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();

        // The proximity filter is on by default: no position yet, so nothing is listed.
        waitFor(() -> activity.findViewById(R.id.template_tvnotemplates).getVisibility() == View.VISIBLE);
        // An empty adapter and the visible no-templates text together show that nothing was
        // listed.
        assertEquals(0, shownSerials(activity).size());

        // Filter off: every template of the relation and its partner, by reference.
        toggleProximityFilter(activity);
        waitFor(() -> shownSerials(activity).size() == 5);
        // The exact order is asserted, so any change in how the list sorts breaks this check.
        assertEquals(List.of("T3001", "T1002", "T1007", "T1003", "T1001"), shownSerials(activity));

        // Search on the product/reference text.
        ((SearchView) activity.findViewById(R.id.template_searchview)).setText("GFT");
        // Only T1003 matches the search text, so the list narrows to it; clearing the text brings
        // back all five.
        waitFor(() -> shownSerials(activity).equals(List.of("T1003")));
        ((SearchView) activity.findViewById(R.id.template_searchview)).setText("");
        waitFor(() -> shownSerials(activity).size() == 5);

        // Filter on, the truck near Milieustraat Utrecht Oost (origin of T1001 and T1003): only those within 1 km.
        toggleProximityFilter(activity);
        // These coordinates are within 1 km of the origin shared by T1001 and T1003, so exactly
        // those two remain.
        gpsFix(52.0860, 5.1660);
        waitFor(() -> shownSerials(activity).size() == 2);
        assertTrue(shownSerials(activity).containsAll(List.of("T1001", "T1003")));
        // The filter state is saved in preferences, which is why a screen opened later starts with
        // the filter on.
        assertTrue(PreferencesHelper.getInstance().getUseProximityFilter());
        // A list opened later binds the service that already has this fix: the nearby templates show at once.
        ActivityTemplateList again = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        waitFor(() -> shownSerials(again).size() == 2);

        // Tap a row: the template screen opens with it.
        ListView list = activity.findViewById(R.id.template_lvtemplates);
        // Clicks position 0 with no view and id 0; only the position matters for which template is
        // opened.
        list.performItemClick(null, 0, 0);
        // The started intent is only recorded, not launched, so the test checks the target class
        // and that the template travels as a parcelable extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTemplate.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("template"));
    }

    @Test
    public void staleTemplatesAreDownloadedAgain() {
        registerAndSync("123456");
        // Android's clock here starts years back; "today" must be today for the staleness rule.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The filter is off so the list shows every stored template whatever the position.
        PreferencesHelper.getInstance().setUseProximityFilter(false);
        provideLocationService();
        // The table is emptied so that a later non-empty list can only come from a new download.
        TemplateDbAdapter db = new TemplateDbAdapter(RuntimeEnvironment.getApplication());
        db.openWritable();
        db.deleteAllTemplates();
        db.close();

        // Just synced: the list shows what SQLite holds (here nothing) and downloads nothing.
        GregorianCalendar synced = new GregorianCalendar();
        // A sync date of now counts as fresh, so opening the list must not download anything.
        PreferencesHelper.getInstance().saveTemplatesSyncDate(DateTimeUtils.stringFromDate(synced));
        ActivityController<ActivityTemplateList> fresh = Robolectric.buildActivity(ActivityTemplateList.class).setup();
        waitFor(() -> fresh.get().findViewById(R.id.template_tvnotemplates).getVisibility() == View.VISIBLE);
        assertEquals(0, TemplateManager.getAllTemplates(fresh.get()).size());
        // The first screen is taken through its whole lifecycle to destruction so it cannot react
        // to the steps that follow.
        fresh.pause().stop().destroy();

        // Yesterday's data: opening the list fetches template/all again and stores the new sync date.
        synced.add(GregorianCalendar.DATE, -1);
        // A sync date one day back makes the stored templates stale, so the next screen downloads
        // them again.
        PreferencesHelper.getInstance().saveTemplatesSyncDate(DateTimeUtils.stringFromDate(synced));
        ActivityTemplateList activity = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        waitFor(() -> shownSerials(activity).size() == 5);
        assertEquals(5, TemplateManager.getAllTemplates(activity).size());
        // The new sync date must begin with today's date in the yyyy-MM-dd form that
        // LocalDate.toString gives.
        assertTrue(PreferencesHelper.getInstance().getTemplatesSyncDate().startsWith(LocalDate.now().toString()));

        // A search that matches nothing says so.
        ((SearchView) activity.findViewById(R.id.template_searchview)).setText("no such waste");
        waitFor(() -> shownSerials(activity).isEmpty());
        // An empty search result shows the same no-templates view as an empty store, with the
        // notemplatesavailable text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.template_tvnotemplates).getVisibility());
        assertEquals(activity.getString(R.string.notemplatesavailable),
                ((TextView) activity.findViewById(R.id.template_tvnotemplates)).getText().toString());
    }

    /**
     * Searches the stored templates one by one; an unknown serial fails the test with that serial
     * in the message instead of returning null.
     */
    static ListTemplate storedTemplate(String serial) {
        for (ListTemplate t : TemplateManager.getAllTemplates(RuntimeEnvironment.getApplication())) {
            if (t.getSerial().equals(serial)) return t;
        }
        throw new AssertionError("template not stored: " + serial);
    }

    /**
     * Returns the screen once the download of its details has ended.
     */
    static ActivityTemplate openTemplate(ListTemplate template) {
        return openTemplateScreen(template).get();
    }

    static ActivityController<ActivityTemplate> openTemplateScreen(ListTemplate template) {
        // The storage write permission is granted before setup, as on a device where the user
        // allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTemplate.class).putExtra("template", template);
        ActivityController<ActivityTemplate> screen = Robolectric.buildActivity(ActivityTemplate.class, intent).setup();
        ActivityTemplate activity = screen.get();
        // The screen downloads details in a fragment under this tag; the fragment being gone marks
        // the download as ended, whether it succeeded or not.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("download_template_task_fragment") == null);
        return screen;
    }

    static String text(android.app.Activity activity, int id) {
        // Reads the text of the TextView with the given id as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewTemplateDetailsAndMap() {
        registerAndSync("123456");
        provideLocationService();
        // Uses the copy of T1001 stored by the sync, so the screen starts with the same data as
        // from the list.
        ActivityTemplate activity = openTemplate(storedTemplate("T1001"));

        assertEquals("Milieustraat Utrecht Oost", text(activity, R.id.templatedetails_tvoriginname));
        assertEquals("3585 NB Utrecht", text(activity, R.id.templatedetails_tvoriginpostalcity));
        assertEquals("AVR Afvalverwerking Duiven", text(activity, R.id.templatedetails_tvdestinationname));
        assertEquals("TK1001", text(activity, R.id.templatedetails_tvkeyname));
        // A template that does not repeat shows the no label in the repetitive field.
        assertEquals(activity.getString(R.string.no_label), text(activity, R.id.templatedetails_tvrepetitivevalue));

        // The map shows a marker on the origin and one on the destination.
        LinearLayout container = activity.findViewById(R.id.templatedetails_mapviewcontainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The map view is the first child of the container.
        MapView map = (MapView) container.getChildAt(0);
        List<GeoPoint> markers = new ArrayList<>();
        // Only Marker overlays are collected, in overlay order, so the first position is the
        // origin and the second the destination.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) markers.add(((Marker) o).getPosition());
        }
        assertEquals(2, markers.size());
        // Coordinates are compared to within 1e-6 degrees.
        assertEquals(52.0852, markers.get(0).getLatitude(), 1e-6);
        assertEquals(5.1676, markers.get(0).getLongitude(), 1e-6);
        assertEquals(51.9540, markers.get(1).getLatitude(), 1e-6);
        assertEquals(6.0240, markers.get(1).getLongitude(), 1e-6);

        // A planned template with several origins and destinations asks to select them.
        ActivityTemplate planned = openTemplate(storedTemplate("T1003"));
        // With several origins and destinations to choose from, both name fields show the select
        // prompt instead of a location.
        assertEquals(planned.getString(R.string.select), text(planned, R.id.templatedetails_tvoriginname));
        assertEquals(planned.getString(R.string.select), text(planned, R.id.templatedetails_tvdestinationname));
    }

    @Test
    public void templateDetailsRefusedClosesTheScreen() {
        registerAndSync("123456");
        provideLocationService();
        // Another relation's template: the server does not know it for this user.
        ActivityTemplate activity = openTemplate(new ListTemplate("T2001", "Restafval Zwolle - Wijster", "ASN-2001", "Huishoudelijk restafval"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message begins with the failure text and ends with the server's error code in
        // brackets.
        assertTrue(message, message.startsWith(activity.getString(R.string.downloadtemplatefailedmessage1)) && message.endsWith("(A400)"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idles the main looper so the button's handling runs before the screen is checked for
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
