/*
 * Drives whole trips in ActivityTrip against the stub server. A template is deployed on the
 * template screen and the trip screen opens with a bound LocationService. The tests then walk
 * through the estimate, signatures, notes, partial loads and unloads, finishing and aborting. They
 * check the waybill JSON held by the server, the local trip history and the preferences. deploy
 * stores the trip controller and the location service in static fields that later helpers and
 * lifecycle steps reuse, so every test deploys before using them. Helpers wait for fragments by
 * tag and dialogs by text, and advance the main looper where the app shows timed messages. Server
 * records are edited mid-test through StubServer.store() so that chosen calls are refused.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import com.lanribex.grip.service.LocationService;
import android.view.MotionEvent;
import android.widget.CheckBox;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.grip.service.NoteService;
import com.lanribex.grip.ui.ActivityMap;
import com.lanribex.grip.ui.ActivityNote;
import com.lanribex.grip.ui.ActivitySign;
import com.lanribex.grip.ui.ActivitySignWaybill;
import com.lanribex.grip.ui.ActivityTripSummary;
import com.lanribex.lib.layout.view.HeaderView;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import android.app.AlertDialog;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.ui.tripfragments.DayTrackingFragmentTrip;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import com.lanribex.grip.Grip;
import org.robolectric.shadows.ShadowNotificationManager;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.models.Waybill;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import org.osmdroid.views.MapView;
import com.lanribex.grip.domain.trip.MultipleOrginTrip;
import com.lanribex.grip.domain.trip.MultipleDestinationTrip;
import java.math.BigDecimal;
import java.util.Map;
import com.lanribex.grip.domain.DatePickerItem;
import com.lanribex.library.DateTimeUtils;
import java.util.GregorianCalendar;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityTemplate;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityTrip;
import com.lanribex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Jobs C9-C17: during and ending a trip in ActivityTrip with a waybill deployed through the template screen. */
public class TripJobsTest extends JobTest {

    /** The location service the trip screen binds (the app's own, created as Android would). */
    static LocationService location;
    /**
     * The controller of the trip screen opened by the latest deploy, kept so tests can recreate
     * the screen or step its lifecycle.
     */
    static ActivityController<ActivityTrip> tripController;

    /** Registers 123456 (Jan), takes truck 101, deploys the template on the template screen and opens the trip. */
    static ActivityTrip deploy(String serial) {
        // Every single-argument deploy uses this user and truck 101.
        register("123456");
        return deploy(101, "12-ABC-3", serial);
    }

    static ActivityTrip deploy(int truck, String license, String serial) {
        Application app = RuntimeEnvironment.getApplication();
        // The user's configuration is downloaded and the truck registered before the template
        // screen opens, as after a login on a device.
        UserManager.downloadConfiguration(app);
        Truck.registerTruck(app, truck, new Truck.RegisterTruckCallbackListener() {
            @Override
            public void onSuccess() {
                // On success the truck's id and plate are saved in preferences.
                PreferencesHelper.getInstance().setTruckId(truck);
                PreferencesHelper.getInstance().setTruckLicense(license);
            }

            @Override
            public void onError(Error error) {
                // Any registration error fails the test with the error's code.
                throw new AssertionError(error.getCode());
            }
        });
        // Only the serial is filled in; the screen downloads the rest of the template.
        Intent intent = new Intent(app, ActivityTemplate.class).putExtra("template", new ListTemplate(serial, "", "", ""));
        ActivityTemplate template = Robolectric.buildActivity(ActivityTemplate.class, intent).setup().get();
        TextView origin = template.findViewById(R.id.templatedetails_tvoriginname);
        // A non-empty origin name marks the details as loaded, and only then is the start button
        // pressed.
        waitFor(() -> origin.getText().length() > 0);
        click(template.findViewById(R.id.templatedetails_btstarttrip));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the start confirmation deploys the waybill.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Waybill deployed" shows for 2.5 s, then the trip screen opens.
        Intent[] started = {null};
        waitPassing(() -> {
            // Drains every started intent, because the template screen may start others; the last
            // one aimed at ActivityTrip is kept.
            for (Intent i = shadowOf(template).getNextStartedActivity(); i != null; i = shadowOf(template).getNextStartedActivity()) {
                if (i.getComponent() != null && ActivityTrip.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        Intent next = started[0];
        // The trip screen binds LocationService. This exact intent is answered with the binder of
        // a service created here, and that service is kept in the static field for fix and the
        // assertions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        location = Robolectric.buildService(LocationService.class).create().get();
        Intent bind = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, LocationService.class), location.onBind(bind));
        // Opens the trip screen with the intent the template screen produced, so it starts with
        // the deployed waybill.
        tripController = Robolectric.buildActivity(ActivityTrip.class, next).setup();
        return tripController.get();
    }

    /** Clicks a view, or for a compound button (LargeButton) the inner view that holds its listener. */
    static void click(View v) {
        // For a group without its own listener, searches the children depth-first and clicks the
        // first subtree that holds a listener. Otherwise the view itself is clicked and must
        // report the click as handled.
        if (!v.hasOnClickListeners() && v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickable(g.getChildAt(i))) {
                    click(g.getChildAt(i));
                    return;
                }
            }
        }
        assertTrue(v.performClick());
    }

    /**
     * Returns true if this view or any descendant has a click listener.
     */
    private static boolean clickable(View v) {
        if (v.hasOnClickListeners()) return true;
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickable(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    static JSONObject waybill(ActivityTrip trip) {
        // The server keeps the waybill JSON under the active trip's serial. Edits made by the test
        // or by the app's calls show in this object directly.
        return StubServer.store().waybills.get(Trip.getActiveTrip(trip).getWaybill().getSerial());
    }

    static AlertDialog alert() {
        // Returns the latest dialog Robolectric recorded, which may already be dismissed or may be
        // a progress dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a shown alert (not a progress dialog) whose title or message holds the text. */
    static AlertDialog waitAlert(String text) {
        try {
            waitFor(() -> {
            AlertDialog d = alert();
            // A ProgressDialog is an AlertDialog too, so it is excluded explicitly. The title and
            // message are joined, so the text may match either one.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && (String.valueOf(shadowOf(d).getTitle()) + " " + shadowOf(d).getMessage()).contains(text);
            });
        } catch (AssertionError e) {
            // Replaces the plain wait failure with one that names the title and message of the
            // last dialog seen.
            AlertDialog d = alert();
            throw new AssertionError("no dialog with '" + text + "'; last: " + (d == null ? null : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()));
        }
        // Returns the latest dialog, normally the one that just matched.
        return alert();
    }

    /** Waits while the clock runs on, for what follows a "done" dialog. */
    static void waitPassing(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll advances the main looper clock by 0.5 s, so a message shown for 2.5 s is
            // over within about five polls.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** C9 through the trip start: the estimate screen opens by itself; types the amount and confirms. */
    static void estimate(ActivityTrip trip, String amount) {
        // Waits until the mutation fragment is attached and no progress dialog is showing, so the
        // typed amount is not overtaken by a load still running.
        waitFor(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") != null
                && !(alert() instanceof ProgressDialog && alert().isShowing()));
        View view = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView();
        ((InputView) view.findViewById(R.id.mutation_ivamount)).setText(amount);
        // The execute button is a compound view, so the helper finds its inner listener.
        click(view.findViewById(R.id.mutation_btexecute));
    }

    /** Starts T1001 and enters the estimate; the trip then asks for the disposer's signature. */
    static ActivityTrip startedTrip(String serial) {
        ActivityTrip trip = deploy(serial);
        // The estimate is 8000; the trip start then goes on to the disposer signature.
        estimate(trip, "8000");
        // Returns only once the estimate screen has closed.
        waitPassing(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") == null);
        return trip;
    }

    /** Waits for the activity started for the class (other starts, e.g. a settings screen, are passed over). */
    static Intent nextStarted(Activity a, Class<?> cls) {
        Intent[] found = {null};
        waitFor(() -> {
            // Consumes started intents until one for the class turns up; the skipped intents are
            // used up and cannot be found by a later lookup.
            for (Intent next = shadowOf(a).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(a).getNextStartedActivity()) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next browser (ACTION_VIEW) intent the activity started. */
    static Intent nextView(Activity a) {
        // Consumes started intents until the first ACTION_VIEW one. If none is found, the test
        // fails.
        for (Intent next = shadowOf(a).getNextStartedActivity(); next != null; next = shadowOf(a).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next;
        }
        throw new AssertionError("no browser opened");
    }

    /** The app's buttons take one tap per half second (SingleOnClickListener); waits that out. */
    static void pastClickGuard() {
        // Waits 600 ms of wall-clock time, just past the half-second guard, instead of advancing
        // the looper.
        long until = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    static String text(int id) {
        // Returns the resource string, for matching dialog text whatever the language.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static View tripView(ActivityTrip trip, int id) {
        return trip.findViewById(id);
    }

    @Test
    public void estimatedAmountIsSentAndShown() throws Exception {
        ActivityTrip trip = deploy("T1001");
        estimate(trip, "8000");
        // The server stores the estimate as the text "8000.0", while the local waybill holds the
        // double 8000.0.
        waitFor(() -> "8000.0".equals(waybill(trip).optString("estimated_weight")));
        waitFor(() -> Trip.getActiveTrip(trip).getWaybill().getEstimatedAmount() == 8000.0);
        waitPassing(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") == null);
        // Then the trip start goes on: the disposer signature (signature 2) is asked for.
        waitAlert(text(R.string.ontdoener_signature_required));
        // The estimate row opens the estimate screen again; a comma is no valid amount.
        click(tripView(trip, R.id.trip_btestimatedamount));
        ShadowLooper.idleMainLooper();
        // "12,5" uses a comma, which the screen refuses with the valid-amount alert; the server's
        // estimate stays at 8000.0.
        estimate(trip, "12,5");
        waitAlert(text(R.string.entervalidamount));
        assertEquals("8000.0", waybill(trip).optString("estimated_weight"));
    }

    @Test
    public void estimateScreenKeepsItsModeAndAmountWhenRecreated() throws Exception {
        ActivityTrip trip = deploy("T1001");
        // The estimate screen opens by itself once the start's progress dialog is gone.
        waitFor(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") != null
                && !(alert() instanceof ProgressDialog && alert().isShowing()));
        ((InputView) trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView()
                .findViewById(R.id.mutation_ivamount)).setText("8000");
        // Turning the device rebuilds the screen; the typed amount stays and is sent as the estimate.
        ActivityTrip turned = tripController.recreate().get();
        // The rebuilt screen has a new view tree, so the fragment and its views are looked up
        // again.
        View view = turned.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView();
        assertEquals("8000", ((InputView) view.findViewById(R.id.mutation_ivamount)).getText());
        // The button still reads confirm after the rebuild, which shows that the screen kept its
        // estimate mode.
        assertEquals(text(R.string.confirm_btn_title), ((LargeButton) view.findViewById(R.id.mutation_btexecute)).getText());
        click(view.findViewById(R.id.mutation_btexecute));
        waitFor(() -> "8000.0".equals(waybill(turned).optString("estimated_weight")));
    }

    @Test
    public void summaryListsANoteOnceAfterReturningToIt() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        press(waitAlert(text(R.string.ontdoener_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        Intent summaryIntent = nextStarted(trip, ActivityTripSummary.class);
        // The note is saved for the active waybill before the summary first loads, so that load
        // picks it up.
        NoteManager.saveNote(trip, new Note("Gate closed, waited", Trip.getActiveTrip(trip).getWaybill().getSerial(),
                52.09, 5.12, 0, new GregorianCalendar(), Note.STATUS_NOTE));
        ActivityController<ActivityTripSummary> summary = Robolectric.buildActivity(ActivityTripSummary.class, summaryIntent).setup();
        ViewGroup notes = summary.get().findViewById(R.id.tripsummary_lvnotescontainer);
        // The load task fragment being gone marks the summary as loaded.
        waitFor(() -> summary.get().getSupportFragmentManager().findFragmentByTag("load_trip_summary_task_fragment") == null);
        assertNotNull(notes.findViewById(R.id.noterow_mainlayout));
        // The child count after the first load is the reference; a reload on resume must not add
        // the note again.
        int shown = notes.getChildCount();
        // Back from the signing screen the summary loads again, and still lists the note once.
        summary.pause().resume();
        waitFor(() -> summary.get().getSupportFragmentManager().findFragmentByTag("load_trip_summary_task_fragment") == null);
        assertEquals(shown, notes.getChildCount());
    }

    @Test
    public void disposerSignsTheWaybill() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        press(waitAlert(text(R.string.ontdoener_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        Intent summaryIntent = nextStarted(trip, ActivityTripSummary.class);
        // The summary is opened to collect signature 2.
        assertEquals(2, summaryIntent.getIntExtra("signature_index", 0));
        ActivityTripSummary summary = Robolectric.buildActivity(ActivityTripSummary.class, summaryIntent).setup().get();
        click(summary.findViewById(R.id.tripsummary_btconfirm));
        Intent signWaybillIntent = nextStarted(summary, ActivitySignWaybill.class);
        ActivitySignWaybill signWaybill = Robolectric.buildActivity(ActivitySignWaybill.class, signWaybillIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // Tapping the signature box starts the drawing screen.
        click(signWaybill.findViewById(R.id.signwaybill_signaturebox));
        Intent signIntent = nextStarted(signWaybill, ActivitySign.class);
        ActivitySign sign = Robolectric.buildActivity(ActivitySign.class, signIntent).setup().get();
        View pad = sign.findViewById(R.id.sign_dvsignature);
        // Down, move and up events draw one stroke, so the pad has something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 20, 0));
        // The next button saves the drawing to preferences and finishes the drawing screen.
        click(sign.findViewById(R.id.sign_btnext));
        waitFor(() -> sign.isFinishing());
        assertNotNull(PreferencesHelper.getInstance().getSignature());
        // Results are not passed back on their own here, so each one is delivered by hand to the
        // screen that started the child.
        shadowOf(signWaybill).receiveResult(signIntent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        ((InputView) signWaybill.findViewById(R.id.signwaybill_ivname)).setText("Piet Smit");
        ((InputView) signWaybill.findViewById(R.id.signwaybill_ivemail)).setText("piet@");
        click(signWaybill.findViewById(R.id.signwaybill_btnext));
        // An address with nothing after the at sign is refused with the valid-email alert.
        waitAlert(text(R.string.entervalidemail));
        ((InputView) signWaybill.findViewById(R.id.signwaybill_ivemail)).setText("piet@milieustraat.example");
        ((CheckBox) signWaybill.findViewById(R.id.signwaybill_cbsaveemail)).setChecked(true);
        click(signWaybill.findViewById(R.id.signwaybill_btnext));
        JSONObject w = waybill(trip);
        // The server records signature 2 under the signer's name with the image size in bytes.
        waitFor(() -> w.optJSONObject("signed").has("2"));
        assertEquals("Piet Smit", w.optJSONObject("signed").optJSONObject("2").optString("name"));
        assertTrue(w.optJSONObject("signed").optJSONObject("2").optInt("png_bytes") > 0);
        waitPassing(signWaybill::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signWaybill).getResultCode());
        shadowOf(summary).receiveResult(signWaybillIntent, Activity.RESULT_OK, new Intent());
        assertTrue(summary.isFinishing());
        // The summary's result and intent are forwarded to the trip, which then marks signature 2
        // as asked.
        shadowOf(trip).receiveResult(summaryIntent, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        assertTrue(PreferencesHelper.getInstance().getCurrentWeighbillSignature2Asked());
    }

    @Test
    public void deliveryDateIsChanged() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        press(waitAlert(text(R.string.ontdoener_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        // A cancelled summary takes the trip back to its own screen without a signature.
        shadowOf(trip).receiveResult(nextStarted(trip, ActivityTripSummary.class), Activity.RESULT_CANCELED, null);
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        // Refused first: the waybill has ended on the server (error 55).
        StubServer.store().waybills.get(serial).put("status", 2);
        click(tripView(trip, R.id.trip_btdeliverydate));
        // Picks item 0 of the date list; with status 2 the server refuses the update and the error
        // alert follows.
        shadowOf(alert()).clickOnItem(0);
        press(waitAlert(text(R.string.updatedeliverydateerror)), DialogInterface.BUTTON_NEUTRAL);
        StubServer.store().waybills.get(serial).put("status", 1);
        // Waits out the click guard so the second tap on the same button is accepted.
        pastClickGuard();
        click(tripView(trip, R.id.trip_btdeliverydate));
        AlertDialog picker = alert();
        // Picks the last date in the list. Its inverted date form is what the server's end_date
        // and the local waybill must both hold afterwards.
        int last = picker.getListView().getAdapter().getCount() - 1;
        GregorianCalendar chosen = ((DatePickerItem) picker.getListView().getAdapter().getItem(last)).getDate();
        shadowOf(picker).clickOnItem(last);
        String expected = DateTimeUtils.invertedDateStringFromDate(chosen);
        waitFor(() -> expected.equals(waybill(trip).optString("end_date")));
        waitFor(() -> expected.equals(DateTimeUtils.invertedDateStringFromDate(Trip.getActiveTrip(trip).getWaybill().getDeliveryDate())));
    }

    @Test
    public void waybillIsAborted() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        press(waitAlert(text(R.string.ontdoener_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        shadowOf(trip).receiveResult(nextStarted(trip, ActivityTripSummary.class), Activity.RESULT_CANCELED, null);
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        // Refused first: the waybill was finished elsewhere (error 55, the status lookup says finished).
        StubServer.store().waybills.get(serial).put("status", 2);
        click(tripView(trip, R.id.trip_btback));
        press(waitAlert(text(R.string.trip_abortweighbill)), DialogInterface.BUTTON_POSITIVE);
        // The negative button closes the already-finished alert without ending the trip, so the
        // abort can be tried again.
        press(waitAlert(text(R.string.weighbillalreadyfinished)), DialogInterface.BUTTON_NEGATIVE);
        StubServer.store().waybills.get(serial).put("status", 1);
        pastClickGuard();
        click(tripView(trip, R.id.trip_btback));
        press(waitAlert(text(R.string.trip_abortweighbill)), DialogInterface.BUTTON_POSITIVE);
        // The server stores status 6 for the aborted waybill.
        waitFor(() -> StubServer.store().waybills.get(serial).optInt("status") == 6);
        // Locally the trip is either cleared or flagged as aborted, and both are accepted.
        waitFor(() -> Trip.getActiveTrip(trip) == null || Trip.getActiveTrip(trip).isTripAborted());
        java.util.List<TripResult> history = TripHistoryManager.getAllTripResults(trip);
        // The abort leaves exactly one history entry, with aborted status and this serial.
        assertEquals(1, history.size());
        assertEquals(TripResult.STATUS_ABORTED, history.get(0).getStatus());
        assertEquals(serial, history.get(0).getWaybillSerial());
        waitPassing(trip::isFinishing);
    }

    @Test
    public void noteIsStoredAndSent() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        HeaderView header = trip.findViewById(R.id.tripmanager_header);
        // The header's right button opens the note screen for the active waybill's serial.
        assertTrue(header.findViewById(com.lanribex.lib.layout.R.id.header_rightheaderbutton).performClick());
        Intent noteIntent = nextStarted(trip, ActivityNote.class);
        assertEquals(serial, noteIntent.getStringExtra("weighbillSerial"));
        ActivityNote note = Robolectric.buildActivity(ActivityNote.class, noteIntent).setup().get();
        // Next without any text is refused with the no-text alert.
        click(note.findViewById(R.id.note_btnext));
        waitAlert(text(R.string.notextvalueentered));
        ((InputView) note.findViewById(R.id.note_etnote)).setText("Container staat achter het hek");
        click(note.findViewById(R.id.note_btnext));
        // The note is stored locally before any upload.
        assertTrue(NoteManager.getAllNotesForWeighbill(note, serial).stream().anyMatch(n -> n.getNoteText().equals("Container staat achter het hek")));
        // Saving starts NoteService; the test then runs that service itself to send the note.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NoteService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(NoteService.class, service).create().startCommand(0, 1);
        waitFor(() -> waybill(trip).optJSONArray("notes").toString().contains("Container staat achter het hek"));
        // After the upload no unsynced note remains.
        waitFor(() -> NoteManager.getAllUnsyncedNotes(note).isEmpty());
        waitPassing(note::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
    }

    @Test
    public void waybillAndMapAreShown() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        // Registers a handler for the waybill's public-view address, so the view intent can be
        // started. The address holds the serial.
        shadowOf(trip.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://localhost:8089/am/begeleidingsbrieven/publicView/" + serial + "?layout=false")),
                new android.content.pm.ResolveInfo());
        click(tripView(trip, R.id.trip_btshowbgb));
        Intent view = nextView(trip);
        assertEquals("http://localhost:8089/am/begeleidingsbrieven/publicView/" + serial + "?layout=false", view.getDataString());
        // The map screen gets the destination as a bundle and must not finish right away.
        click(tripView(trip, R.id.trip_btmapdestination));
        Intent map = nextStarted(trip, ActivityMap.class);
        assertNotNull(map.getBundleExtra("destination"));
        ActivityMap mapScreen = Robolectric.buildActivity(ActivityMap.class, map).setup().get();
        assertFalse(mapScreen.isFinishing());
    }


    /** Skips the disposer signature at the start (back on the summary), as a driver may. */
    static void skipDisposerSignature(ActivityTrip trip) {
        press(waitAlert(text(R.string.ontdoener_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        // Cancelling the summary takes the driver back to the trip unsigned.
        shadowOf(trip).receiveResult(nextStarted(trip, ActivityTripSummary.class), Activity.RESULT_CANCELED, null);
    }

    /** Finish button, confirmation, then the weighing option "manual mutation" with an amount. */
    static void finishWithMutation(ActivityTrip trip, String amount) {
        // The continue button asks for confirmation before the weighing options.
        click(tripView(trip, R.id.trip_btcontinue));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog options = waitAlert(text(R.string.chooseweighingtypetitle));
        // Item 0 of the weighing options is the manual mutation.
        shadowOf(options).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        mutate(trip, amount);
    }

    /** On the open manual mutation screen: the amount, execute, confirm, and on once it is registered. */
    static void mutate(ActivityTrip trip, String amount) {
        View view = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView();
        ((InputView) view.findViewById(R.id.mutation_ivamount)).setText(amount);
        click(view.findViewById(R.id.mutation_btexecute));
        // The amount is confirmed in a warning dialog; the next button shows once the mutation is
        // registered.
        press(waitAlert(text(R.string.executemutationwarning1)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> view.findViewById(R.id.mutation_btnext).getVisibility() == View.VISIBLE);
        click(view.findViewById(R.id.mutation_btnext));
    }

    /** The recipient signature (4) is asked for; the driver goes to the summary and skips signing there. */
    static void skipRecipientSignature(ActivityTrip trip) {
        press(waitAlert(text(R.string.ontvanger_signature_required)), DialogInterface.BUTTON_NEUTRAL);
        Intent summary = nextStarted(trip, ActivityTripSummary.class);
        // Signature index 4 is the one asked for here.
        assertEquals(4, summary.getIntExtra("signature_index", 0));
        shadowOf(trip).receiveResult(summary, Activity.RESULT_CANCELED, null);
    }

    /** A copy of T1001 under another serial, next to the seeded templates on the server. */
    static JSONObject variant(String serial) throws Exception {
        Map<String, JSONObject> templates = TripStartJobsTest.serverTemplates();
        // Copies T1001 through its JSON text, so edits to the copy leave T1001 unchanged. The copy
        // is stored under the new serial and returned for further changes.
        JSONObject t = new JSONObject(templates.get("T1001").toString()).put("serial", serial);
        templates.put(serial, t);
        return t;
    }

    @Test
    public void plainWaybillFinishesLocally() throws Exception {
        ActivityTrip trip = startedTrip("T1001");
        skipDisposerSignature(trip);
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        finishWithMutation(trip, "7500");
        skipRecipientSignature(trip);
        // Finishing is recorded in the local history with finished status.
        waitFor(() -> TripHistoryManager.getAllTripResults(trip).size() == 1);
        assertEquals(TripResult.STATUS_FINISHED, TripHistoryManager.getAllTripResults(trip).get(0).getStatus());
        // No finish call: the mutation that completes the plain waybill ends it at the back office.
        assertTrue(StubServer.store().weighings.toString().contains(serial));
        assertEquals(2, waybill(trip).optInt("status"));
        waitPassing(trip::isFinishing);
        // No active trip remains once the screen has finished.
        assertNull(Trip.getActiveTrip(null));
        // so a new trip on the same truck is accepted
        TemplateManager.downloadTemplates(trip);
        deployTemplate(TemplateJobsTest.storedTemplate("T1001"), 101, ActivityTemplateList.Mode.DRIVER_TEMPLATES);
    }

    @Test
    public void repeatingWaybillRepeatsThenFinishesOnServer() throws Exception {
        // A repeating variant of T1001 (kg, no overridable locations) next to the seeded templates.
        variant("T1004").put("repetitive", 1);
        ActivityTrip trip = startedTrip("T1004");
        skipDisposerSignature(trip);
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        finishWithMutation(trip, "7500");
        AlertDialog options = waitAlert(text(R.string.finishoptionstitle));
        // The first finish option repeats the trip, so the trip counter goes to 2.
        shadowOf(options).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, PreferencesHelper.getInstance().getTripCount());
        // The weighing of the first trip is listed; its page at the weighing network opens in the browser.
        ViewGroup weighings = (ViewGroup) tripView(trip, R.id.trip_lvweighingscontainer);
        // Waits until the weighing of the first trip is listed.
        waitFor(() -> weighings.getChildCount() > 0);
        String url = Trip.getActiveTrip(trip).getWaybill().getWeighings().get(0).getUrl();
        // A relative weighing URL is appended to the weighing network's base address; an absolute
        // one is used as it is.
        String page = url.startsWith("http") ? url : "http://localhost:8089/wn/" + url;
        shadowOf(trip.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(page)), new android.content.pm.ResolveInfo());
        weighings.getChildAt(0).performClick();
        // Item 1 of the weighing menu opens the page in the browser.
        shadowOf(waitAlert(text(R.string.weighing))).clickOnItem(1);
        assertEquals(page, nextView(trip).getDataString());
        assertTrue(page.startsWith("http://localhost:8089/wn/"));
        // With a trip done, the abort button offers finishing (and signing) instead of aborting.
        click(tripView(trip, R.id.trip_btfinishrepetitive));
        // Confirming finishes the repeating waybill. After the skipped recipient signature the
        // server records status 2.
        press(waitAlert(text(R.string.trip_finishrepetitivetripandsign)), DialogInterface.BUTTON_POSITIVE);
        skipRecipientSignature(trip);
        waitFor(() -> StubServer.store().waybills.get(serial).optInt("status") == 2);
        waitFor(() -> TripHistoryManager.getAllTripResults(trip).size() == 1);
        assertEquals(TripResult.STATUS_FINISHED, TripHistoryManager.getAllTripResults(trip).get(0).getStatus());
        waitPassing(trip::isFinishing);
    }

    /** Load or Unload on a multi-location waybill: pick the location, enter the partial amount, confirm the dialog that holds the text (if any). */
    static TBLocation partial(ActivityTrip trip, int button, String amount, String dialog) {
        pastClickGuard();
        click(tripView(trip, button));
        // Waits for the location list; its first entry is picked and returned so callers can check
        // the location id that is sent.
        waitFor(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_locations") != null);
        ListView list = trip.getSupportFragmentManager().findFragmentByTag("fragment_locations").getView().findViewById(R.id.location_lvlocations);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TBLocation location = (TBLocation) list.getAdapter().getItem(0);
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        View view = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView();
        ((InputView) view.findViewById(R.id.mutation_ivamount)).setText(amount);
        click(view.findViewById(R.id.mutation_btexecute));
        // A null dialog text confirms nothing and leaves any dialog to the caller.
        if (dialog != null) press(waitAlert(dialog), DialogInterface.BUTTON_POSITIVE);
        return location;
    }

    @Test
    public void multiLocationWaybillLoadsUnloadsAndFinishesOnServer() throws Exception {
        ActivityTrip trip = deploy("T1002");
        // The location sync (as SyncService runs it) fills the pick lists.
        LocationManager.downloadLocations(trip);
        assertTrue(Trip.getActiveTrip(trip) instanceof MultipleOrginTrip);
        // The estimate for this waybill is 30.
        estimate(trip, "30");
        waitPassing(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") == null);
        JSONObject w = waybill(trip);
        // A load of nothing is refused on the device.
        partial(trip, R.id.trip_btload, "0", null);
        waitAlert(text(R.string.entervalidamount));
        // The zero load was refused before anything was sent, so no estimated weight is stored.
        assertEquals(0, w.optJSONArray("estimated_weights").length());
        pastClickGuard();
        // The mutation screen stays open after the refusal, so the amount is corrected in place.
        View mutation = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView();
        ((InputView) mutation.findViewById(R.id.mutation_ivamount)).setText("12");
        click(mutation.findViewById(R.id.mutation_btexecute));
        // Both locations are overridable: a load above the amount in transport (0) is warned about.
        press(waitAlert(text(R.string.amountexceedstotalamount)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> w.optJSONArray("estimated_weights").length() == 1);
        // The loaded location is the one saved as the last load location.
        assertEquals(PreferencesHelper.getInstance().getLastLoadLocation().getLocationId(), w.optJSONArray("estimated_weights").optJSONObject(0).optInt("location_id"));
        // After the load either the screen has closed or its next button shows; next is clicked
        // only in the second case.
        waitPassing(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") == null
                || trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView().findViewById(R.id.mutation_btnext).getVisibility() == View.VISIBLE);
        Fragment open = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation");
        if (open != null) click(open.getView().findViewById(R.id.mutation_btnext));
        ShadowLooper.idleMainLooper();
        // The 12 unloaded is also above the amount in transport, so the same warning is confirmed.
        TBLocation unload = partial(trip, R.id.trip_btunload, "12", text(R.string.amountexceedstotalamount));
        waitFor(() -> w.optJSONArray("estimated_weights").length() == 2);
        assertEquals(unload.getLocationId(), w.optJSONArray("estimated_weights").optJSONObject(1).optInt("location_id"));
        waitFor(() -> Trip.getActiveTrip(trip).getWaybill().getEstimatedWeights().size() == 2);
        waitPassing(() -> trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation") == null
                || trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation").getView().findViewById(R.id.mutation_btnext).getVisibility() == View.VISIBLE);
        open = trip.getSupportFragmentManager().findFragmentByTag("fragment_mutation");
        if (open != null) click(open.getView().findViewById(R.id.mutation_btnext));
        ShadowLooper.idleMainLooper();
        // Finishing an overridable-location waybill: the amount, the recipient's signature, then finish_begeleidingsbrief/.
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        pastClickGuard();
        // The final amount is 9.6; continue only offers the GPS-and-sign finish once a weighing
        // has been recorded.
        finishWithMutation(trip, "9.6");
        waitFor(() -> Trip.getActiveTrip(trip).getWaybill().getWeighings().size() > 0);
        pastClickGuard();
        click(tripView(trip, R.id.trip_btcontinue));
        press(waitAlert(text(R.string.manualfinishgpsandsign)), DialogInterface.BUTTON_POSITIVE);
        skipRecipientSignature(trip);
        waitFor(() -> StubServer.store().waybills.get(serial).optInt("status") == 2);
    }

    /** T1007 (m³, density 0.8): only the destination is overridable; the manual amount is its one weighing option. Loads 20 at the origin. */
    static ActivityTrip loadedDestinationChoiceTrip() {
        ActivityTrip trip = deploy("T1007");
        LocationManager.downloadLocations(trip);
        pastClickGuard();
        // For this template the load button opens the mutation screen without a choice, as the
        // manual amount is its one option.
        click(tripView(trip, R.id.trip_btload));
        ShadowLooper.idleMainLooper();
        mutate(trip, "20");
        // One weighing records the load of 20.
        waitFor(() -> Trip.getActiveTrip(trip).getWaybill().getWeighings().size() == 1);
        ShadowLooper.idleMainLooper();
        return trip;
    }

    @Test
    public void destinationChoiceWaybillLoadsAtTheOriginAndUnloadsPart() throws Exception {
        ActivityTrip trip = loadedDestinationChoiceTrip();
        assertTrue(Trip.getActiveTrip(trip) instanceof MultipleDestinationTrip);
        JSONObject w = waybill(trip);
        // Trailing zeros are stripped, so a stored 20.00 still compares as "20".
        assertEquals("20", PreferencesHelper.getInstance().getTotalAmountInTransport().stripTrailingZeros().toPlainString());
        // The confirmation, not the warning that the amount is more than what is in transport.
        partial(trip, R.id.trip_btunload, "12.5", text(R.string.executemutationwarning1));
        waitFor(() -> w.optJSONArray("estimated_weights").length() == 1);
        // Unloading 12.5 of 20 leaves 7.5; compareTo checks the value regardless of scale.
        waitFor(() -> new BigDecimal("7.5").compareTo(PreferencesHelper.getInstance().getTotalAmountInTransport()) == 0);
    }

    @Test
    public void partialUnloadConfirmedRightBeforeLeavingTheTripIsSent() throws Exception {
        ActivityTrip trip = loadedDestinationChoiceTrip();
        JSONObject w = waybill(trip);
        // No dialog is confirmed inside the helper, so the confirmation can be timed against the
        // hold below.
        partial(trip, R.id.trip_btunload, "12.5", null);
        // The unload waits its turn while the driver leaves the trip screen.
        CountDownLatch turn = holdBackgroundTasks();
        press(waitAlert(text(R.string.executemutationwarning1)), DialogInterface.BUTTON_POSITIVE);
        leave(trip);
        turn.countDown();
        // The unload must still reach the server after the screen is gone.
        waitFor(() -> w.optJSONArray("estimated_weights") != null && w.optJSONArray("estimated_weights").length() == 1);
    }

    @Test
    public void destinationChoiceWeighingShowsTheAmountInTransport() throws Exception {
        // Turns on waiting for a weighing in T1007's finish type on the server before the deploy
        // downloads it.
        TripStartJobsTest.serverTemplates().get("T1007").getJSONObject("settings")
                .getJSONObject("finishtype").put("waitforweighing", 1);
        ActivityTrip trip = deploy("T1007");
        LocationManager.downloadLocations(trip);
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        pastClickGuard();
        click(tripView(trip, R.id.trip_btload));
        // Picks option 2 from the weighing options.
        WeighingOptionsTest.pickOption(waitAlert(text(R.string.chooseweighingtypetitle)), 2);
        // Delivers the bridge weighing to the trip directly, with a key built from the waybill's
        // key.
        trip.downloadWeighing(WeighingOptionsTest.weighAtBridge("weighingtype:1/key:" + waybill.getKey() + "/"), waybill.getSerial());
        waitFor(() -> trip.findViewById(R.id.waitforweighing_layoutpostweighing).isShown());
        TextView subtitle = trip.findViewById(R.id.tripmanager_header).findViewById(R.id.header_tvSubtitle);
        assertTrue(subtitle.isShown());
        // While the weighing is shown, the header subtitle begins with the amount-in-transport
        // label.
        assertTrue(subtitle.getText().toString(), subtitle.getText().toString().startsWith(text(R.string.amountintransport)));
    }

    @Test
    public void mapOfADestinationWithoutCoordinatesShowsTheOrigin() {
        register("123456");
        LocationManager.downloadLocations(RuntimeEnvironment.getApplication());
        ArrayList<TBLocation> locations = LocationManager.getAllLocations(RuntimeEnvironment.getApplication());
        // The first two downloaded locations serve as origin and destination.
        TBLocation origin = locations.get(0);
        TBLocation destination = locations.get(1);
        // a location added on site before the phone had a fix
        destination.setLatitude(-1000);
        destination.setLongitude(-1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
                ActivityMap.createIntent(RuntimeEnvironment.getApplication(), origin, destination)).setup().get();
        ShadowLooper.idleMainLooper();
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.map_mapcontainer)).getChildAt(0);
        // With no usable destination the map centres on the origin, to within 0.01 degrees.
        assertEquals(origin.getLatitude(), mapView.getMapCenter().getLatitude(), 0.01);
        assertEquals(origin.getLongitude(), mapView.getMapCenter().getLongitude(), 0.01);
    }

    @Test
    public void finishRefusedAfterAbortElsewhereIsLookedUp() throws Exception {
        variant("T1004").put("repetitive", 1);
        ActivityTrip trip = startedTrip("T1004");
        skipDisposerSignature(trip);
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        finishWithMutation(trip, "7500");
        // Item 1 of the finish options goes on to finishing the repeating waybill.
        shadowOf(waitAlert(text(R.string.finishoptionstitle))).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // Meanwhile the office aborted the waybill: finishing gets error 55, the status lookup says aborted.
        StubServer.store().waybills.get(serial).put("status", 6);
        skipRecipientSignature(trip);
        // "Skip" ends the trip on the device.
        press(waitAlert(text(R.string.weighbillalreadyaborted)), DialogInterface.BUTTON_POSITIVE);
        waitPassing(trip::isFinishing);
        assertNull(Trip.getActiveTrip(null));
        // Skipping ends the trip only on the device; the server status stays 6.
        assertEquals(6, StubServer.store().waybills.get(serial).optInt("status"));
    }

    @Test
    public void dayTrackingTripFinishes() throws Exception {
        // Piet (relation 2) tracks his day: a work period runs, the trip screen has the day-tracking look.
        register("234567");
        UserManager.downloadConfiguration(RuntimeEnvironment.getApplication());
        WorkPeriod.startWorkPeriod(RuntimeEnvironment.getApplication(), null);
        // A work period id above -1 means a period is running.
        assertTrue(PreferencesHelper.getInstance().getWorkPeriodId() > -1);
        ActivityTrip trip = deploy(201, "78-KLM-9", "T2001");
        // The trip fragment is the day-tracking variant.
        assertTrue(trip.getSupportFragmentManager().findFragmentById(R.id.tripmanager_fragment_trip) instanceof DayTrackingFragmentTrip);
        pastClickGuard();
        click(tripView(trip, R.id.trip_btfinish));
        // The finish confirmation leads to the recipient signature, which is skipped.
        press(waitAlert(text(R.string.trip_finishtrip)), DialogInterface.BUTTON_POSITIVE);
        skipRecipientSignature(trip);
        waitFor(() -> TripHistoryManager.getAllTripResults(trip).size() == 1);
        assertEquals(TripResult.STATUS_FINISHED, TripHistoryManager.getAllTripResults(trip).get(0).getStatus());
        waitPassing(trip::isFinishing);
    }

    static void fix(double lat, double lng) {
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The accuracy is 10 m.
        l.setAccuracy(10);
        // The service asks for one fix per 30 s: let that time pass first.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        l.setTime(System.currentTimeMillis());
        // The time and elapsed realtime are set after the clock advance, so the fix counts as
        // current.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void arrivalAtDestinationOffersFinishing() throws Exception {
        // T1001 with a weighing before the end of the trip (weighing moment 2); it finishes on GPS arrival (250 m).
        variant("T1005").getJSONObject("settings").put("originweighing", 2);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are enabled so the service receives the simulated fixes.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        ActivityTrip trip = startedTrip("T1005");
        skipDisposerSignature(trip);
        click(tripView(trip, R.id.trip_btweigh));
        AlertDialog options = waitAlert(text(R.string.chooseweighingtypetitle));
        shadowOf(options).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        mutate(trip, "7500");
        // The manual mutation counts as the weighing before the trip end.
        assertTrue(PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd());
        // A fix at the origin first, so the later fix is a move to the destination.
        fix(52.0852, 5.1676);
        assertEquals(52.0852, location.getLastKnownLocation().getLatitude(), 1e-6);
        // In the background the arrival (AVR Duiven, 302, 100 m off) shows the notification.
        // The weighing screen held notifications back until the trip screen resumes (e.g. after the
        // phone's screen was off); then the app goes to the background.
        tripController.pause().resume().pause().stop();
        int started = 0;
        // Reports stopped activities until the app says it is in the background, counting them so
        // the same number can be started again later.
        for (; Grip.isApplicationOnForeground(); started++) Grip.activityStopped();
        fix(51.9545, 6.0250);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The arrival in the background posts notification 4; the fix back at the origin removes
        // it.
        assertNotNull(notifications.getNotification(4));
        fix(52.0852, 5.1676);
        assertNull(notifications.getNotification(4));
        // Restores the foreground count before the trip screen returns.
        for (; started > 0; started--) Grip.activityStarted();
        tripController.start().resume();
        ShadowLooper.idleMainLooper();
        // In the trip screen the arrival shows the dialog; finishing goes on to the recipient's signature.
        fix(51.9545, 6.0250);
        // With the trip screen in front, the arrival shows a dialog instead; its positive button
        // starts finishing, which asks for the recipient signature.
        press(waitAlert(text(R.string.trip_destinationreached)), DialogInterface.BUTTON_POSITIVE);
        waitAlert(text(R.string.ontvanger_signature_required));
    }
}
