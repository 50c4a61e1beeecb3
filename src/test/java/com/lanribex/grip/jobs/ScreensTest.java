/*
 * Smoke tests that open the app's screens, trip overlays, adapter rows, custom views, layouts and
 * map info windows against stub server data. They check only that each builds, shows the views it
 * is given and shows some text. Most steps run inside open or check, which catch any Throwable and
 * add a line to failures. A test therefore goes on past a broken screen, and assertNoFailures
 * reports every break together at the end. Setup helpers share app state: a registration code,
 * sync for local master data, useTruck and deploy for the truck and active trip, and bindServices
 * for real service binders. One further test compares the standardization library's R ids with the
 * app's.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.*;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.dialogfragments.FinishFreightDialogFragment;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.layout.view.FreightInfoWindow;
import com.lanribex.grip.layout.view.LocationInfoWindow;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Vehicle;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.slidemenu.SlideMenuAdapter;
import com.lanribex.grip.slidemenu.SlideMenuManager;
import com.lanribex.grip.ui.*;
import com.lanribex.lib.standardization.view.LicenseView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/** Each screen, row and custom view opens and shows its views; the standardization R ids are the app's. */
public class ScreensTest extends JobTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test
     * and collects only that test's breaks.
     */
    private final List<String> failures = new ArrayList<>();

    /** A listener of any of the app's callback interfaces: keeps onSuccess's argument, fails on onError. */
    @SuppressWarnings("unchecked")
    static <T> T callback(Class<T> type, Object[] result) {
        // onError fails the test with its arguments. onSuccess stores its first argument, or
        // Boolean.TRUE when it has none (a is null). Every other method, including equals and
        // hashCode, returns false, 0 or null by return type, so primitive returns never unbox a
        // null. The caller reads result[0] right after the manager call, so it relies on the
        // listener having run by then.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("onError")) fail(type.getSimpleName() + " refused: " + Arrays.toString(a));
            if (m.getName().equals("onSuccess")) result[0] = a == null ? Boolean.TRUE : a[0];
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
        });
    }

    /** The master data a day's first start syncs, through the managers SyncService calls. */
    static void sync() {
        // The managers are called directly, unlike RegisterTest.sync, so nothing waits for a
        // broadcast. Configuration comes first and locations last.
        UserManager.downloadConfiguration(app());
        TemplateManager.downloadTemplates(app());
        MaterialManager.downloadTrucks(app());
        MaterialManager.downloadTrailers(app());
        LocationManager.downloadLocations(app());
    }

    /** The synced template; waits while a screen's own template download rewrites the table. */
    static ListTemplate listTemplate(String serial) {
        // Each pass scans the whole table and keeps the last template with the serial; waitFor
        // repeats the scan until one is found, which covers a table that is briefly empty while
        // being rewritten.
        ListTemplate[] found = {null};
        waitFor(() -> {
            for (ListTemplate t : TemplateManager.getAllTemplates(app())) if (t.getSerial().equals(serial)) found[0] = t;
            return found[0] != null;
        });
        return found[0];
    }

    static Template template(String serial) {
        Object[] t = {null};
        // The details arrive through the proxy listener; the cast yields whatever onSuccess
        // passed, or null if it has not run.
        TemplateManager.getTemplateDetails(app(), listTemplate(serial), callback(TemplateManager.TemplateDetailsListener.class, t));
        return (Template) t[0];
    }

    /** Deploys the template on the session's truck as ActivityTemplate does and makes it the active trip. */
    static Waybill deploy(String serial) {
        // The truck id comes from the preferences, so a vehicle registration or useTruck must have
        // set it first.
        Waybill waybill = deployTemplate(listTemplate(serial), PreferencesHelper.getInstance().getTruckId(), ActivityTemplateList.Mode.DRIVER_TEMPLATES);
        Trip.setActiveTrip(app(), Trip.createTrip(waybill, app()));
        return waybill;
    }

    /** Some TextView under the view, visible down from it, shows text. */
    /** Picks the truck as ActivityTruck does: session/register_vehicle, then the truck kept in the preferences. */
    static void useTruck(int id) {
        // The truck is registered on the server first, and then the matching synced truck's fields
        // are copied into the preferences. sync must have run before: with no matching truck, the
        // preferences keep their old truck values.
        Truck.registerTruck(app(), id, callback(Truck.RegisterTruckCallbackListener.class, new Object[1]));
        for (Truck t : MaterialManager.getAllTrucks(app())) {
            if (t.getVehicleID() == id) {
                PreferencesHelper p = PreferencesHelper.getInstance();
                p.setTruckId(id);
                p.setTruckLicense(t.getLicense());
                p.setTruckVolume(t.getVolume());
                p.setTruckTonnage(t.getTonnage());
                p.setTruckWeight(t.getTarra());
                p.setTruckReference(t.getReference());
                p.setTruckCountryCode(t.getCountryCode());
            }
        }
    }

    /** Robolectric binds a service to a null binder unless told the service's own one. */
    static void bindServices() {
        // Each service is really created, and its onBind binder is given to the shadow application
        // for an explicit intent naming that service. A screen binding with an equal intent then
        // receives that binder instead of null.
        for (Class<? extends Service> type : Arrays.asList(TrackingService.class, LocationService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app(), type);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), type), service.onBind(intent));
        }
    }

    /**
     * A view that is not VISIBLE stops its whole branch, so text under a GONE or INVISIBLE parent
     * does not count. The search is depth-first and stops at the first TextView with non-empty
     * text. For example, a visible layout holding a GONE TextView with text "x" and an empty
     * visible TextView returns false.
     */
    static boolean showsText(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** Starts the screen with its extras; it must show the given views and some text, else the screen is named. */
    private Activity open(Class<? extends Activity> type, Intent extras, int... viewIds) {
        try {
            Intent intent = new Intent(app(), type);
            if (extras != null) intent.putExtras(extras);
            // setup drives the activity through create, start and resume. The extras are copied
            // into an explicit intent first, so null extras simply mean none.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int viewId : viewIds) {
                try {
                    // Each requested view is polled until it exists and is shown, which covers
                    // screens that fill in after a download.
                    waitFor(() -> activity.findViewById(viewId) != null && activity.findViewById(viewId).isShown());
                } catch (AssertionError e) {
                    // fail throws a new AssertionError naming the resource entry. The outer catch
                    // records it, giving a line such as "ActivityTrip: java.lang.AssertionError:
                    // view trip_btback not shown".
                    fail("view " + app().getResources().getResourceEntryName(viewId) + " not shown");
                }
            }
            assertTrue("no text shown", showsText(activity.getWindow().getDecorView()));
            return activity;
        } catch (Throwable t) {
            t.printStackTrace();
            failures.add(type.getSimpleName() + ": " + t);
            return null;
        }
    }

    /**
     * Records a named block's failure the same way open does, so the test continues with its next
     * block.
     */
    private void check(String name, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            t.printStackTrace();
            failures.add(name + ": " + t);
        }
    }

    private void assertNoFailures() {
        // All recorded lines are joined one per line into a single message; the test passes only
        // when none were recorded.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void standardizationIdsAreTheAppsOwn() throws Exception {
        // Pairs each nested class of the library's R with the app's class of the same simple name;
        // a missing class or field throws and fails this test at once. int[] fields are compared
        // element by element. Other fields must hold equal ints, and their resource entry must
        // carry the field's name. styleable ints are skipped for that name check, since they are
        // positions in an array, not resource ids.
        for (Class<?> type : com.lanribex.lib.standardization.R.class.getDeclaredClasses()) {
            Class<?> app = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == int[].class) {
                    assertArrayEquals(f.getName(), (int[]) f.get(null), (int[]) app.getField(f.getName()).get(null));
                } else {
                    int id = f.getInt(null);
                    assertEquals(type.getSimpleName() + "." + f.getName(), app.getField(f.getName()).getInt(null), id);
                    if (!type.getSimpleName().equals("styleable")) assertEquals(f.getName(), app().getResources().getResourceEntryName(id));
                }
            }
        }
        // LicenseView styles a Dutch plate through the standardization ids: yellow plate, blue EU bar, "NL".
        Context themed = new ContextThemeWrapper(app(), R.style.AppTheme);
        // The plate and country code reach LicenseView only through the attribute set, so the
        // text, colours and country label read below come from its attribute handling.
        LicenseView plate = new LicenseView(themed, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.license, "12-ABC-3").addAttribute(R.attr.countryCode, "NL").build());
        TextView license = plate.findViewById(R.id.licenseview_tv_license);
        assertEquals("12-ABC-3", license.getText().toString());
        assertEquals(themed.getColor(R.color.black), license.getCurrentTextColor());
        assertEquals(themed.getColor(R.color.license_yellow), fill(plate, R.id.licenseview_licenselayout));
        assertEquals(themed.getColor(R.color.country_bar_blue), fill(plate, R.id.licenseview_countrycodelayout));
        assertEquals(themed.getString(R.string.license_code_netherlands),
                ((TextView) plate.findViewById(R.id.licenseview_tvcountrycode)).getText().toString());
        // A country code with a state part must show a non-empty state name and switch the plate
        // fill to white.
        plate.setLicense("7ABC123", "US-CA");
        TextView state = plate.findViewById(R.id.licenseview_tv_state_name);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(state.getText().length() > 0);
        assertEquals(themed.getColor(R.color.white), fill(plate, R.id.licenseview_licenselayout));
    }

    private static int fill(View parent, int id) {
        // Assumes the background is a StateListDrawable whose first state is a ShapeDrawable; any
        // other drawable throws ClassCastException. It returns that shape's paint colour.
        StateListDrawable background = (StateListDrawable) parent.findViewById(id).getBackground();
        return ((ShapeDrawable) background.getStateDrawable(0)).getPaint().getColor();
    }

    /** Vehicle device, driver Jan with a deployed waybill: the start, template, trip and history screens. */
    @Test
    public void driverScreensOpen() throws Exception {
        // Order matters here. The vehicle code gives the truck id deploy reads. Binders are set
        // before any screen binds. The PIN screen opens before the driver logs in. sync fills the
        // templates, trucks and locations the list screens show.
        register("345678");
        bindServices();
        open(ActivityRegisterUser.class, null, R.id.register_user_code_input_view);
        User.registerDriver(app(), "1234", callback(User.RegisterDriverCallbackListener.class, new Object[1]));
        sync();
        open(ActivityLauncher.class, null, R.id.launcher_progressview);
        open(ActivityLauncherBase.class, null, R.id.launcher_progressview);
        Intent extras = new Intent();
        open(ActivityRegister.class, extras.putExtra(ActivityLauncherBase.INTENT_KEY_SESSION_INVALIDATED, true), R.id.register_code_input_view);
        open(ActivityPopup.class, new Intent().putExtra("title", "Update").putExtra("text", "A new version").putExtra("button_mode", ActivityPopup.BUTTON_MODE_CONFIRM), R.id.popup_button);
        open(ActivityTemplateList.class, null, R.id.template_lvtemplates);
        open(ActivityTemplate.class, new Intent().putExtra("template", listTemplate("T1001")), R.id.templatedetails_btstarttrip);
        open(ActivityTruck.class, new Intent().putExtra("mode", ActivityTruck.MODE_PICKER), R.id.truck_lvtrucks);
        open(ActivityTrailer.class, new Intent().putExtra("mode", ActivityTrailer.MODE_DEFAULT), R.id.trailer_lvtrailers);
        open(ActivityTruckList.class, new Intent().putExtra("template", template("T1003")), R.id.trucks_lvtrucks);
        ArrayList<TBLocation> locations = LocationManager.getAllLocations(app());
        open(ActivityLocation.class, new Intent().putExtra("mode", 4).putParcelableArrayListExtra("locations", locations), R.id.location_lvlocations);
        open(ActivityAddLocation.class, new Intent().putExtra("mode", ActivityLocation.LOAD), R.id.addlocation_btaddlocation);
        // The map intent takes the first two synced locations, so the sync must yield at least
        // two; get(1) throws otherwise and fails the whole test outside the failures list.
        Intent map = ActivityMap.createIntent(app(), locations.get(0), locations.get(1));
        open(ActivityMap.class, map, R.id.map_header);

        Waybill waybill = deploy("T1001");
        // A manual mutation (a weighing row) and a note, as the trip screen's own paths store them.
        WeighingManager.createMutation(app(), new BigDecimal(12000), waybill.getTemplateUnitType(), waybill.getSerial(),
                waybill.getKey(), "", "", "", "", null, false, false);
        NoteManager.saveNote(app(), new Note("Gate closed, waited", waybill.getSerial(), 52.09, 5.12, 0, new GregorianCalendar(), Note.STATUS_NOTE));
        // Lets work the saves posted to the main looper run before ActivityTrip reads its rows.
        ShadowLooper.idleMainLooper();
        // Passing both row ids to open makes the trip screen prove it lists the weighing row and
        // the note row.
        int[] rows = {R.id.weighingrow_tvweight, R.id.noterow_tvnotetext};
        Activity trip = open(ActivityTrip.class, null, R.id.trip_btback, rows[0], rows[1]);
        if (trip != null) {
            String[] overlays = {"startFragmentLocationWithMode", "startFragmentAddLocationWithMode",
                    "startFragmentManualMutationWithMode", "startFragmentWaitForWeighing", "startFragmentWeighing"};
            for (String overlay : overlays) {
                check(overlay, () -> {
                    try {
                        // Each overlay is a private ActivityTrip method found by name; the first
                        // declared method with that name is used. A name with no method makes
                        // get() throw NoSuchElementException, which check records.
                        Method m = Arrays.stream(ActivityTrip.class.getDeclaredMethods()).filter(x -> x.getName().equals(overlay)).findFirst().get();
                        m.setAccessible(true);
                        List<Fragment> before = new ArrayList<>(((FragmentActivity) trip).getSupportFragmentManager().getFragments());
                        // A one-parameter method receives 0 as its argument. The fragment list
                        // taken beforehand lets the loop below pick out only the fragment this
                        // call added in the trip's fragment container.
                        if (m.getParameterCount() == 1) m.invoke(trip, 0); else m.invoke(trip);
                        // Idling the main looper lets the fragment transaction commit, so the new
                        // fragment has a view to search.
                        ShadowLooper.idleMainLooper();
                        Fragment added = null;
                        for (Fragment f : ((FragmentActivity) trip).getSupportFragmentManager().getFragments()) {
                            if (!before.contains(f) && f.getId() == R.id.tripmanager_fragment_framelayout) added = f;
                        }
                        assertTrue("no fragment added", added != null && added.getView() != null);
                        assertTrue("fragment shows no text", showsText(added.getView()));
                    } catch (ReflectiveOperationException e) {
                        // Wrapping in RuntimeException lets reflective failures leave the
                        // Runnable, whose run declares no checked exceptions.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        // The screens after the trip read the same deployed waybill, so the summary must show the
        // same weighing and note rows.
        open(ActivityTripSummary.class, new Intent().putExtra("signature_index", 4), R.id.tripsummary_btconfirm, rows[0], rows[1]);
        open(ActivitySignWaybill.class, new Intent().putExtra("signature_index", 2), R.id.signwaybill_btnext);
        open(ActivitySign.class, new Intent().putExtra("signature_index", 4), R.id.sign_dvsignature);
        open(ActivityNote.class, new Intent().putExtra("notemode", ActivityNote.ADD_NOTE_TRIP).putExtra("weighbillSerial", waybill.getSerial()), R.id.note_etnote);

        TripHistoryManager.createTripResult(app(), waybill, 2);
        // The trip result created above gives the history list a row; the details screen receives
        // the first stored result.
        open(ActivityTripHistory.class, null, R.id.triphistory_header);
        open(ActivityTripResultDetails.class, new Intent().putExtra("tripresult", TripHistoryManager.getAllTripResults(app()).get(0)), R.id.tripresultdetails_btback, rows[0], rows[1]);
        assertNoFailures();
    }

    /** Personal device with day tracking (Piet): work period, trip in the day-tracking look, events, work history. */
    @Test
    public void dayTrackingScreensOpen() {
        // A personal code without a vehicle. The work-period screen is opened before the period
        // starts. The truck is picked after sync so useTruck finds truck 201. Binders are set
        // before the template list, which must show the pause button.
        register("234567");
        sync();
        open(ActivityStartWorkPeriod.class, null, R.id.start_startbutton);
        WorkPeriod.startWorkPeriod(app(), callback(WorkPeriod.StartWorkPeriodListener.class, new Object[1]));
        useTruck(201);
        bindServices();
        open(ActivityTemplateList.class, null, R.id.template_btpause);
        deploy("T2001");
        open(ActivityTrip.class, null, R.id.trip_btbreak);
        open(ActivityEvent.class, new Intent().putExtra(ActivityEvent.INTENT_KEY_EVENT_TYPE, 7), R.id.event_stopbtn);
        open(ActivityEvent.class, new Intent().putExtra(ActivityEvent.INTENT_KEY_EVENT_TYPE, 5).putExtra(ActivityEvent.INTENT_KEY_PRODUCT_NAME, "Restafval")
                .putExtra(ActivityEvent.INTENT_KEY_LOCATION, LocationManager.getAllLocations(app()).get(0)), R.id.event_descriptionlabel);
        open(ActivityEventNote.class, new Intent().putExtra(ActivityEventNote.INTENT_KEY_NOTE, "Waited at the gate"), R.id.eventnote_etnote);
        open(ActivityWorkHistory.class, null, R.id.workhistory_lvworkhistory);
        assertNoFailures();
    }

    /** Loader (Kees): wastes list, the freights of a waste stream, the finish dialog, the vehicle list. */
    @Test
    public void loaderScreensOpen() {
        register("456789");
        sync();
        bindServices();
        open(ActivityTemplateList.class, null, R.id.template_lvtemplates);
        Template t = template("T1001");
        // The tabs screen gets the template's serial, waste code and reference as extras. It must
        // show its tab layout and the freights list.
        FragmentActivity tabs = (FragmentActivity) open(ActivityShovelTabs.class, new Intent().putExtra(ActivityShovelTabs.INTENT_KEY_TEMPLATE_SERIAL, t.getSerial())
                .putExtra(ActivityShovelTabs.INTENT_KEY_TEMPLATE_WASTECODE, t.getWasteCode())
                .putExtra(ActivityShovelTabs.INTENT_KEY_TEMPLATE_REFERENCE, t.getReference()), R.id.base_tabs_layout, R.id.shovel_freights_lvfreights);
        if (tabs != null) {
            // The map tab only has to provide its container; nothing about the map itself is
            // checked.
            check("FragmentShovelMap", () -> assertTrue(tabs.findViewById(R.id.shovel_map_mapcontainer) != null));
            check("FinishFreightDialogFragment", () -> {
                Object[] freights = {null};
                // The first freight of the template feeds the dialog; an empty list makes get(0)
                // throw and check records it.
                Freight.downloadFreightList(app(), t.getSerial(), callback(Freight.DownloadListCallbackListener.class, freights));
                FinishFreightDialogFragment.newInstance(((List<Freight>) freights[0]).get(0)).show(tabs.getSupportFragmentManager(), "finish");
                // Idling lets the show transaction commit, so findFragmentByTag finds the dialog
                // and its window exists.
                ShadowLooper.idleMainLooper();
                Fragment dialog = tabs.getSupportFragmentManager().findFragmentByTag("finish");
                assertTrue(showsText(((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView()));
            });
        }
        open(ActivityVehicleList.class, new Intent().putExtra("template", t), R.id.vehicles_lvvehicles);
        assertNoFailures();
    }

    /** With trip confirmation on and no template given, tapping a truck says the template is missing. */
    @Test
    public void truckListWithoutATemplateSaysSo() {
        register("123456");
        sync();
        // The trip-confirmation setting from the synced configuration must be on, because the
        // missing-template message depends on it.
        assertTrue(ConfigurationHelper.getInstance().getConfirmTrip());
        ActivityTruckList list = Robolectric.buildActivity(ActivityTruckList.class).setup().get();
        ListView trucks = list.findViewById(R.id.trucks_lvtrucks);
        // The truck list fills after the screen opens, so the first row is clicked only once the
        // adapter has rows; idling then lets the dialog appear.
        waitFor(() -> trucks.getAdapter() != null && trucks.getAdapter().getCount() > 0);
        shadowOf(trucks).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.templatenotavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Each adapter's rows, bound to synced data (trip history and work period rows included). */
    @Test
    public void rowsInflateAndBind() {
        // Registration, sync, truck, deployed trip, trip result, work period, vehicles and
        // freights give every adapter below at least one row of data.
        register("234567");
        sync();
        useTruck(201);
        Waybill waybill = deploy("T2001");
        TripHistoryManager.createTripResult(app(), waybill, 2);
        WorkPeriod.startWorkPeriod(app(), callback(WorkPeriod.StartWorkPeriodListener.class, new Object[1]));
        Context c = new ContextThemeWrapper(app(), R.style.AppTheme);
        Object[] vehicles = {null};
        Vehicle.listVehicles(app(), "", callback(Vehicle.ListVehiclesCallbackListener.class, vehicles));
        Object[] freights = {null};
        Freight.downloadFreightList(app(), "T2001", callback(Freight.DownloadListCallbackListener.class, freights));
        ArrayList<OptionsItem> options = new ArrayList<>();
        options.add(new OptionsItem(c.getDrawable(R.drawable.icon_truck), "Today", 0));
        TripResultAdapter history = new TripResultAdapter(c);
        history.setTripResults(TripHistoryManager.getAllTripResults(c));
        EventAdapter events = new EventAdapter(c);
        events.setWorkPeriods(WorkPeriod.retrieveAllWorkPeriods(c));
        Adapter[] adapters = {
                new CustomSpinnerAdapter(c, R.layout.row_listview, Arrays.asList(c.getResources().getStringArray(R.array.weighingtypenames)), false),
                events, history,
                new FreightAdapter(c, R.layout.row_template, (ArrayList<Freight>) freights[0], null),
                new LocationAdapter(c, R.layout.row_location, LocationManager.getAllLocations(c)),
                new OptionsItemAdapter(c, R.layout.row_optionsitem, options),
                new TemplateAdapter(c, R.layout.row_template, TemplateManager.getAllTemplates(c)),
                new TrailerAdapter(c, R.layout.row_trailer, MaterialManager.getAllTrailers(c)),
                new TruckAdapter(c, R.layout.row_truck, MaterialManager.getAllTrucks(c)),
                new VehicleAdapter(c, R.layout.row_vehicle, (ArrayList<Vehicle>) vehicles[0]),
                new SlideMenuAdapter(c, R.layout.row_slidemenu, SlideMenuManager.prepareSlideMenu(c))};
        // Each adapter must have at least one row. Every row is built against a fresh FrameLayout
        // parent and then attached to it. A row counts when it shows text or is not a ViewGroup,
        // so a bare ImageView row passes but a layout with only empty TextViews fails.
        for (Adapter adapter : adapters) {
            check(adapter.getClass().getSimpleName(), () -> {
                assertTrue("no rows", adapter.getCount() > 0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    FrameLayout parent = new FrameLayout(c);
                    View row = adapter.getView(i, null, parent);
                    parent.addView(row);
                    assertTrue("row " + i + " shows no text", showsText(row) || !(row instanceof ViewGroup));
                }
            });
        }
        assertNoFailures();
    }

    /** Each custom view inflates on its own with a themed context, each layout inflates, and the map info windows. */
    @Test
    public void customViewsInflate() {
        Context c = new ContextThemeWrapper(app(), R.style.AppTheme);
        String[] views = {"grip.ui.views.CircularTimerView", "grip.ui.views.HorizontalImageSliderLayout",
                "grip.layout.view.SwipableViewPager", "grip.layout.view.CodeInputView", "grip.layout.widget.WaybillBoldTextView",
                "grip.layout.widget.WaybillRegularTextView", "lib.layout.viewgroup.BoundedLinearLayout", "lib.layout.view.HeaderView",
                "lib.layout.view.SearchView", "lib.layout.view.InputView", "lib.layout.view.PinnedSectionListView",
                "lib.layout.view.ReferenceView", "lib.layout.view.PageIndicatorView", "lib.layout.view.TimePickerView",
                "lib.layout.view.InterceptLayout", "lib.layout.view.TimerView", "lib.layout.view.TimeProgressView",
                "lib.layout.view.LoginView", "lib.layout.view.HeaderButton", "lib.layout.view.SectionHeader",
                "lib.layout.view.ProgressView", "lib.layout.view.TouchableWrapper", "lib.layout.view.DrawView",
                "lib.layout.widget.PasscodeInputView", "lib.layout.widget.RoundButton", "lib.layout.widget.TimePickerButton",
                "lib.layout.widget.LargeButton", "lib.layout.widget.AdditionalButton", "lib.layout.widget.AutoScaleTextView",
                "lib.layout.widget.AutoScrollingTextView", "lib.layout.widget.IconButton", "lib.layout.widget.BoldTextView",
                "lib.layout.widget.RegularTextView", "lib.standardization.view.LicenseView"};
        for (String name : views) {
            check(name, () -> {
                try {
                    // Class names are relative to the com.lanribex package. Each view is built
                    // with the (Context, AttributeSet) constructor and an empty attribute set, so
                    // it must work with its defaults alone.
                    View view = (View) Class.forName("com.lanribex." + name).getConstructor(Context.class, android.util.AttributeSet.class)
                            .newInstance(c, Robolectric.buildAttributeSet().build());
                    FrameLayout parent = new FrameLayout(c);
                    parent.addView(view);
                    // The parent is measured at exactly 480 wide and at most 800 high, then laid
                    // out, so each view's measure and layout code runs.
                    parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                    parent.layout(0, 0, 480, 800);
                } catch (ReflectiveOperationException e) {
                    // The exception thrown inside the constructor is unwrapped from
                    // InvocationTargetException, so the recorded line names the view's own error.
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
        // Every layout of the app inflates with its views' attributes (a <merge> root into a parent); those
        // holding a <fragment> need their activity and open with the trip screens.
        for (java.io.File file : new java.io.File("src/main/res/layout").listFiles()) {
            // The directory is read from a path relative to the working directory. Each file name
            // minus ".xml" must match an R.layout field, or getField throws and check records it.
            String layout = file.getName().replace(".xml", "");
            check(layout, () -> {
                try {
                    if (java.nio.file.Files.readString(file.toPath()).contains("<fragment")) return;
                    // Inflating into a FrameLayout with attachToRoot true gives a <merge> root the
                    // parent it requires.
                    android.view.LayoutInflater.from(c).inflate(R.layout.class.getField(layout).getInt(null), new FrameLayout(c), true);
                } catch (ReflectiveOperationException | java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        check("info windows", () -> {
            MapView mapView = new MapView(c);
            LocationInfoWindow location = new LocationInfoWindow(mapView, "Overslag Utrecht", "Kanaalweg 12", "3526 KL", "Utrecht");
            // onOpen receives null as its argument and must fill the window's view from the
            // strings given to the constructor.
            location.onOpen(null);
            assertTrue(showsText(location.getView()));
            Object[] freights = {null};
            // The views checked above run without a session, so the loader code is registered
            // here, before the freights are downloaded.
            register("456789");
            Freight.downloadFreightList(app(), "T1001", callback(Freight.DownloadListCallbackListener.class, freights));
            FreightInfoWindow freight = new FreightInfoWindow(mapView, ((List<Freight>) freights[0]).get(0));
            freight.onOpen(null);
            assertTrue(showsText(freight.getView()));
        });
        assertNoFailures();
    }
}
