/*
 * Robolectric tests for what a driver can do at the end of a trip: a manual mutation, waiting for
 * a weighing pushed or polled from a weighbridge, first, second and tarra weighings at a bridge,
 * recovery of a weighing whose reply was lost, a truck-and-trailer mutation, GPS bridge search and
 * a pushed weighing reaching the event screen. startTrip brings each test to a running trip, and
 * chooseOption then walks from the Continue button through the confirmation to the weighing
 * options dialog. The helpers wait on the wall clock and on a dialog other than the one seen
 * before, rather than on single looper steps. Results are checked twice: in the device's stored
 * weighings and in the records kept by the stub server. weighAtBridge acts as the weighbridge side
 * by calling the stub server's weighing request over HTTP.
 */
package com.lanribex.grip.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import com.lanribex.grip.service.LocationService;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import com.lanribex.grip.domain.Weighing;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import com.google.firebase.messaging.RemoteMessage;
import com.lanribex.grip.FirebaseService;
import com.lanribex.grip.models.Waybill;
import android.widget.TextView;


import com.lanribex.grip.JobTest;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.stubserver.StubServer;
import org.json.JSONObject;
import com.lanribex.grip.R;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityTemplate;
import com.lanribex.grip.ui.ActivityTrip;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.grip.ui.ActivityEvent;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.ActivityTrailer;
import com.lanribex.grip.domain.Trailer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class WeighingOptionsTest extends JobTest {

    /** Registers 123456, picks truck 101 on ActivityTruck, deploys the template on ActivityTemplate and opens the trip. */
    private static ActivityController<ActivityTrip> tripScreen;

    static ActivityTrip startTrip(String serial) {
        // The default driver registers with code 123456 and drives truck 101.
        return startTrip("123456", 101, serial);
    }

    static ActivityTrip startTrip(String code, int truckId, String serial) {
        Context ctx = RuntimeEnvironment.getApplication();
        register(code);
        // Configuration, trucks and templates are downloaded before any screen opens, so the truck
        // list and the template lookup below find data.
        UserManager.downloadConfiguration(ctx);
        MaterialManager.downloadTrucks(ctx);
        TemplateManager.downloadTemplates(ctx);
        ActivityTruck trucks = Robolectric.buildActivity(ActivityTruck.class).setup().get();
        ListView lv = trucks.findViewById(R.id.truck_lvtrucks);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Every row whose vehicle id matches is clicked; if none matches, the wait for the truck
        // id below times out.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Truck) lv.getItemAtPosition(i)).getVehicleID() == truckId) {
                shadowOf(lv).performItemClick(i);
            }
        }
        waitFor(() -> PreferencesHelper.getInstance().getTruckId() == truckId);
        ListTemplate template = null;
        // The last template with the serial wins; if none has it, template stays null.
        for (ListTemplate t : TemplateManager.getAllTemplates(ctx)) {
            if (serial.equals(t.getSerial())) template = t;
        }
        ActivityTemplate screen = Robolectric.buildActivity(ActivityTemplate.class,
                new Intent(ctx, ActivityTemplate.class).putExtra("template", template)).setup().get();
        // Deploying may show a progress dialog; the start button is pressed only after it is gone
        // or closed.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        // The current dialog is remembered so newAlert can tell a new confirmation apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen.findViewById(R.id.templatedetails_btstarttrip));
        // The relation's settings may ask to confirm the trip first.
        if (ConfigurationHelper.getInstance().getConfirmTrip()) {
            newAlert(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // "Trip started": the deploy has been handled (the stored waybill alone makes a trip active earlier).
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog
                && dialogText(ShadowDialog.getLatestDialog()).contains(ctx.getString(R.string.waybilldeployed)));
        // The controller is kept in tripScreen so a test can later pause and stop the trip screen,
        // as when another screen covers it.
        tripScreen = Robolectric.buildActivity(ActivityTrip.class).setup();
        ActivityTrip trip = tripScreen.get();
        // The start-up checks (the tracking-licence check, refused here) end before the driver acts.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        // A last half second of wall-clock time lets background start-up work finish before the
        // test acts.
        settle();
        return trip;
    }

    /** Clicks a view the way a tap does: the custom buttons hold their listener on an inner view. */
    private static long lastClick;

    static void click(View v) {
        // The buttons drop a tap that comes within 500 ms (wall clock) of the one before.
        long next = lastClick + 510;
        // The wait uses the wall clock because the buttons measure taps by it; 510 ms leaves a 10
        // ms margin over the 500 ms window.
        waitFor(() -> System.currentTimeMillis() > next);
        lastClick = System.currentTimeMillis();
        // A view with its own listener, or a leaf view, is clicked directly; otherwise the search
        // descends into the children.
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup)) {
            v.performClick();
            return;
        }
        ViewGroup g = (ViewGroup) v;
        // Only the first child whose subtree holds a listener is clicked; if none does, nothing is
        // clicked and no error is raised.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (hasListener(g.getChildAt(i))) {
                click(g.getChildAt(i));
                return;
            }
        }
    }

    private static boolean hasListener(View v) {
        // Depth-first search: true as soon as any view in the subtree has a click listener.
        if (v.hasOnClickListeners()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasListener(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Lets the main looper and the background work run for a moment. */
    static void settle() {
        // The condition becomes true after 500 ms, so the pause is measured in real time, not by
        // the looper's clock.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Texts of a dialog's views (FinishDialog has no title or message of its own). */
    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // Starting at the decor view collects texts from the title, the body and the buttons
        // alike.
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Each TextView, buttons included, adds its text followed by '|', in view-tree order; a
        // button labelled OK adds "OK|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static AlertDialog newAlert(Dialog before) {
        try {
            // A dialog counts as new only if it differs from before, is showing and is not a
            // ProgressDialog, so a spinner shown during a request is never returned.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } catch (AssertionError e) {
            // A timeout from waitFor arrives as an AssertionError and is replaced by one that
            // lists the texts of the latest dialog, which shows what appeared instead.
            throw new AssertionError("no new dialog; latest: " + dialogText(ShadowDialog.getLatestDialog()));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    /** Finish -> confirm -> the weighing options; picks the option with the given tag. */
    static void chooseOption(ActivityTrip trip, int tag) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(trip.findViewById(R.id.trip_btcontinue));
        settle();
        // The confirmation must differ from the dialog seen before the tap, and the options dialog
        // from the confirmation, so a stale dialog is never taken for the next step.
        AlertDialog confirm = newAlert(before);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // In these tests tag 1 opens the mutation form, 2 the wait-for-weighing screen, 3 the
        // weighing screen and 5 the combination mutation.
        pickOption(newAlert(confirm), tag);
    }

    /** Picks the option with the tag in the weighing options dialog. */
    static void pickOption(AlertDialog options, int tag) {
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item with the tag is clicked; if none has it, nothing happens apart from the
            // settle.
            if (((OptionsItem) list.getAdapter().getItem(i)).getTag() == tag) shadowOf(list).performItemClick(i);
        }
        settle();
    }

    static JSONObject serverWeighing(String waybillSerial, int type) {
        // Returns the first server record for the waybill with that type, or null; as the tests
        // use them, 2 is tarra, 3 a first weighing, 4 a second and 5 a mutation.
        for (JSONObject g : StubServer.store().weighings) {
            if (g.optString("waybill").equals(waybillSerial) && g.optInt("type") == type) return g;
        }
        return null;
    }

    @Test
    public void manualMutationIsSentAndStored() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        // The serial is read before the trip is finished, because the assertions look the weighing
        // up by it afterwards.
        String serial = Trip.getActiveTrip(trip).getWaybill().getSerial();
        chooseOption(trip, 1);
        InputView amount = trip.findViewById(R.id.mutation_ivamount);
        // A harmless mistake: a comma is no decimal separator here.
        amount.setText("8450,5");
        Dialog before = ShadowDialog.getLatestDialog();
        click(trip.findViewById(R.id.mutation_btexecute));
        AlertDialog invalid = newAlert(before);
        // The comma is refused on the device itself, so no type 5 record reaches the server.
        assertEquals(trip.getString(R.string.entervalidamount), shadowOf(invalid).getMessage().toString());
        invalid.dismiss();
        assertNull(serverWeighing(serial, 5));

        amount.setText("8450");
        // The settle gives the field time to take the new text before Execute is tapped.
        settle();
        click(trip.findViewById(R.id.mutation_btexecute));
        // The dismissed error dialog is the reference, so the earlier alert is not taken for the
        // confirmation.
        AlertDialog confirm = newAlert(invalid);
        // Only the digit 8 is checked, so the test does not depend on how the amount is formatted
        // in the message.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("8"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverWeighing(serial, 5) != null);
        assertEquals(8450, serverWeighing(serial, 5).getInt("netto"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(trip.getString(R.string.mutationexecuted)));
        // Besides the server record, the mutation must be stored once in the device's trip history
        // with the same netto weight.
        waitFor(() -> TripHistoryManager.getWeighingsForWeighbill(trip, serial).size() == 1);
        assertEquals(8450, TripHistoryManager.getWeighingsForWeighbill(trip, serial).get(0).getNettoWeight());
    }

    /** A weighbridge operator weighs the truck for the waybill (WN request_weighing, combination). */
    static String weighAtBridge(String params) throws Exception {
        // Path segments are key:value pairs; the weighing is made at bridge UTR001 with the
        // driver's own access token in the header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/wn/api2/request_weighing/locationcode:UTR001/"
                + params).openConnection();
        c.setRequestProperty("X-AccessToken", PreferencesHelper.getInstance().getAccessToken());
        // The whole body is read and the serial taken from success.weighing; an error reply
        // without those keys throws a JSONException.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("success").getJSONObject("weighing").getString("serial");
        }
    }

    @Test
    public void waitForWeighingTakesThePushedWeighing() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 2);
        // Before anything is weighed, the screen shows its pre-weighing layout.
        assertTrue(trip.findViewById(R.id.waitforweighing_layoutpreweighing).isShown());
        String weighingSerial = weighAtBridge("weighingtype:1/key:" + waybill.getKey() + "/");
        // This weighing is the first and only record in the store, so index 0 is it.
        JSONObject weighed = StubServer.store().weighings.get(0);

        // The push names the weighing and the waybill; the trip screen downloads that weighing.
        Map<String, String> data = new HashMap<>();
        // The push carries the message type, the weighing serial and the waybill serial; the
        // service is created and called directly, as the messaging library would do.
        data.put("type", "message_weighing");
        data.put("wgh_serial", weighingSerial);
        data.put("bgb_serial", waybill.getSerial());
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        waitFor(() -> trip.findViewById(R.id.waitforweighing_layoutpostweighing).isShown());
        String netto = ((TextView) trip.findViewById(R.id.waitforweighing_tvnettoweight)).getText().toString();
        // The netto weight is shown with German grouping and a kg suffix, e.g. 14500 becomes
        // "14.500 kg".
        assertEquals(NumberFormat.getNumberInstance(Locale.GERMAN).format(weighed.getInt("netto")) + " kg", netto);
        assertEquals(weighingSerial, TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).get(0).getWeighingSerial());
        // Once the weighing has arrived, the back button is disabled.
        assertFalse(trip.findViewById(R.id.waitforweighing_btback).isEnabled());
    }

    @Test
    public void waitForWeighingPollFindsNothingThenTheWeighing() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 2);
        // The poll asks as the 30 s timer does: no weighing number, only the waybill.
        trip.downloadWeighing(null, waybill.getSerial());
        // The skip button becomes enabled once the poll has been answered, here with no weighing,
        // so the screen stays on the pre-weighing layout.
        waitFor(() -> trip.findViewById(R.id.waitforweighing_btskip).isEnabled());
        assertTrue(trip.findViewById(R.id.waitforweighing_layoutpreweighing).isShown());

        weighAtBridge("weighingtype:1/key:" + waybill.getKey() + "/");
        // The same poll, asked again after the bridge has weighed, finds the weighing and stores
        // exactly one.
        trip.downloadWeighing(null, waybill.getSerial());
        waitFor(() -> trip.findViewById(R.id.waitforweighing_layoutpostweighing).isShown());
        assertEquals(1, TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).size());
    }

    /** Types the bridge code on the weighing screen, taps Execute and confirms; returns the confirmation. */
    static AlertDialog executeWeighing(ActivityTrip trip, String code) {
        ((InputView) trip.findViewById(R.id.weighing_etbridge)).setText(code);
        Dialog before = ShadowDialog.getLatestDialog();
        click(trip.findViewById(R.id.weighing_btexecute));
        AlertDialog confirm = newAlert(before);
        // An alert without a visible positive button is returned as it is; the tests read
        // validation messages from such alerts.
        if (confirm.getButton(AlertDialog.BUTTON_POSITIVE).isShown()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return confirm;
    }

    static void pickWeighingType(ActivityTrip trip, Weighing.WeighingType type) {
        Spinner spinner = trip.findViewById(R.id.weighing_spinnerweighingtypes);
        // The spinner lists the types in value order from 1, so a type whose value is 1 selects
        // position 0.
        spinner.setSelection(type.getValue() - 1);
        settle();
    }

    @Test
    public void firstWeighingIsKeptAndTheSecondCompletesIt() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 3);
        pickWeighingType(trip, Weighing.WeighingType.FirstWeighing);
        // Without a position the GPS bridge search only says so.
        Dialog before = ShadowDialog.getLatestDialog();
        // No location permission or fix exists in this test, so the GPS search only reports that
        // no position is available.
        click(trip.findViewById(R.id.weighing_btgpsbridges));
        AlertDialog noGps = newAlert(before);
        assertEquals(trip.getString(R.string.nogpsavailablemessage), shadowOf(noGps).getMessage().toString());
        noGps.dismiss();
        // A harmless mistake: a bridge code must be three letters and three digits.
        AlertDialog invalid = executeWeighing(trip, "UTR01");
        assertEquals(trip.getString(R.string.entervalidlocationcode), shadowOf(invalid).getMessage().toString());
        invalid.dismiss();
        // Neither refusal sends anything to the server.
        assertTrue(StubServer.store().weighings.isEmpty());

        executeWeighing(trip, "UTR001");
        waitFor(() -> trip.findViewById(R.id.weighing_layoutpostweighing).isShown());
        JSONObject first = serverWeighing(waybill.getSerial(), 3);
        // The first weighing is kept in preferences, by serial and gross weight, and not in the
        // trip history yet.
        assertEquals(first.getString("serial"), PreferencesHelper.getInstance().getFirstWeighingSerial());
        assertEquals(first.getInt("bruto"), PreferencesHelper.getInstance().getFirstWeighingBrutoWeight());
        assertTrue(TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).isEmpty());

        // Next returns to the form; the Execute button must be visible again for the second
        // weighing.
        click(trip.findViewById(R.id.weighing_btnext));
        assertTrue(trip.findViewById(R.id.weighing_btexecute).isShown());
        executeWeighing(trip, "UTR001");
        waitFor(() -> serverWeighing(waybill.getSerial(), 4) != null);
        JSONObject second = serverWeighing(waybill.getSerial(), 4);
        // The second weighing weighs the empty truck at 14500 kg, so netto is gross minus 14500; a
        // gross of 40000 would give 25500.
        assertEquals(first.getInt("bruto") - 14500, second.getInt("netto"));
        // the screen shows the second weighing's own reading, the empty truck
        TextView secondReading = trip.findViewById(R.id.weighing_tvtarraweight);
        // The screen shows the second weighing's own reading, the empty truck, with German
        // grouping.
        waitFor(() -> secondReading.getText().toString().equals("14.500 kg"));
        // Only the completed pair is stored in the history, as one weighing carrying the second
        // serial.
        waitFor(() -> TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).size() == 1);
        Weighing stored = TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).get(0);
        assertEquals(second.getString("serial"), stored.getWeighingSerial());
        assertEquals(second.getInt("netto"), stored.getNettoWeight());
    }

    @Test
    public void tarraWeighingTakesTheGivenEmptyWeight() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 3);
        pickWeighingType(trip, Weighing.WeighingType.TarraWeighing);
        // Choosing tarra shows the empty-weight field, which only this type uses.
        assertTrue(trip.findViewById(R.id.weighing_layoutemptyweight).isShown());
        // The empty weight is prefilled with the truck's own weight (101: 14500 kg).
        InputView emptyWeight = trip.findViewById(R.id.weighing_etemptyweight);
        // The prefill is 14500 as text, the truck's own weight.
        assertEquals("14500", emptyWeight.getText());
        // the field has the whole row's height, the unit (kg) beside it
        assertEquals(LayoutUtils.getRowHeight(trip), emptyWeight.findViewById(R.id.inputview_etinput).getHeight());
        // A harmless mistake: the empty weight is cleared.
        emptyWeight.setText("");
        // An empty weight is refused before any request is made.
        AlertDialog invalid = executeWeighing(trip, "UTR001");
        assertEquals(trip.getString(R.string.entervalidemptyweight), shadowOf(invalid).getMessage().toString());
        invalid.dismiss();

        emptyWeight.setText("15000");
        executeWeighing(trip, "UTR001");
        waitFor(() -> serverWeighing(waybill.getSerial(), 2) != null);
        JSONObject tarra = serverWeighing(waybill.getSerial(), 2);
        // The given 15000 is sent as the tarra, and the server's netto is gross minus that, e.g.
        // 40000 gross would give 25000.
        assertEquals(15000, tarra.getInt("tarra"));
        assertEquals(tarra.getInt("bruto") - 15000, tarra.getInt("netto"));
        waitFor(() -> trip.findViewById(R.id.weighing_layoutpostweighing).isShown());
        // The screen shows that netto with German grouping, and the history keeps the tarra
        // weighing's serial.
        assertEquals(NumberFormat.getNumberInstance(Locale.GERMAN).format(tarra.getInt("netto")) + " kg",
                ((TextView) trip.findViewById(R.id.weighing_tvnettoweight)).getText().toString());
        assertEquals(tarra.getString("serial"), TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).get(0).getWeighingSerial());
    }

    @Test
    public void retryOfAFirstWeighingFindsTheOneAlreadyMade() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 3);
        pickWeighingType(trip, Weighing.WeighingType.FirstWeighing);
        // The network refuses an unknown bridge; the driver chooses Retry.
        executeWeighing(trip, "XYZ999");
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("(W120)"));
        // The negative button is the Retry choice in this error dialog.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Meanwhile the first weighing under the app's description was made after all (its reply was lost).
        String made = weighAtBridge("weighingtype:3/key:" + waybill.getKey() + "/description:"
                + PreferencesHelper.getInstance().getLastWeighingDescription() + "/");

        ((InputView) trip.findViewById(R.id.weighing_etbridge)).setText("UTR001");
        // The retry is tapped without a confirmation dialog; it must find the weighing that was
        // already made.
        click(trip.findViewById(R.id.weighing_btexecute));
        waitFor(() -> trip.findViewById(R.id.weighing_layoutpostweighing).isShown());
        // The serial of the weighing made at the bridge is taken over, and the store still holds
        // one record, so the retry did not weigh again.
        assertEquals(made, PreferencesHelper.getInstance().getFirstWeighingSerial());
        assertEquals(1, StubServer.store().weighings.size());
    }

    @Test
    public void secondWeighingAlreadyMadeIsFoundByTheFirstWeighingsTime() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        chooseOption(trip, 3);
        pickWeighingType(trip, Weighing.WeighingType.FirstWeighing);
        executeWeighing(trip, "UTR001");
        waitFor(() -> trip.findViewById(R.id.weighing_layoutpostweighing).isShown());
        // The second weighing was made, but its reply was lost: the network answers 133.
        String made = weighAtBridge("weighingtype:4/key:" + PreferencesHelper.getInstance().getFirstWeighingSerial() + "/");

        click(trip.findViewById(R.id.weighing_btnext));
        // The device's second weighing meets the one already made (answer 133 per the comment
        // above) and looks it up instead.
        executeWeighing(trip, "UTR001");
        waitFor(() -> TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).size() == 1);
        assertEquals(made, TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).get(0).getWeighingSerial());
        // Two records remain: the first weighing and the one made at the bridge; no third was
        // created.
        assertEquals(2, StubServer.store().weighings.size());
    }

    @Test
    public void combinationMutationUsesTruckAndTrailerCapacity() throws Exception {
        ActivityTrip trip = startTrip("T1001");
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        // Trailer 111 (27 t) is hitched on the trailer screen.
        MaterialManager.downloadTrailers(trip);
        // The trailer screen is opened by hand and trailer 111 is clicked; its id is stored on the
        // device immediately.
        ActivityTrailer trailers = Robolectric.buildActivity(ActivityTrailer.class).setup().get();
        ListView lv = trailers.findViewById(R.id.trailer_lvtrailers);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Trailer) lv.getItemAtPosition(i)).getVehicleID() == 111) shadowOf(lv).performItemClick(i);
        }
        assertEquals(111, PreferencesHelper.getInstance().getTrailerId());

        Dialog before = ShadowDialog.getLatestDialog();
        // The combination option shows its own confirmation after the options dialog, which the
        // newAlert below waits for.
        chooseOption(trip, 5);
        AlertDialog confirm = newAlert(before);
        String message = shadowOf(confirm).getMessage().toString();
        // 45.5 t is truck plus trailer capacity; with the trailer at 27 t, truck 101 contributes
        // 18.5 t.
        assertTrue(message, message.contains("45.5 " + trip.getString(R.string.amounttype_t)));
        // Cancel first: nothing is sent.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertNull(serverWeighing(waybill.getSerial(), 5));

        chooseOption(trip, 5);
        // The cancelled confirmation is the reference, so only the new one is pressed.
        press(newAlert(confirm), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> serverWeighing(waybill.getSerial(), 5) != null);
        JSONObject mutation = serverWeighing(waybill.getSerial(), 5);
        // w2 holds the capacity in tonnes, netto the same amount in kilograms (45.5 × 1000 =
        // 45500), and unit_type is 3.
        assertEquals(45.5, mutation.getDouble("w2"), 1e-9);
        assertEquals(45500, mutation.getInt("netto"));
        assertEquals(3, mutation.getInt("unit_type"));
        waitFor(() -> TripHistoryManager.getWeighingsForWeighbill(trip, waybill.getSerial()).size() == 1);
    }

    @Test
    public void gpsBridgeSearchOffersTheNearestBridges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The driver allows location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location service is built by hand and registered as the binder for its component, so
        // a bind to LocationService reaches this instance.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(new Intent()));
        // The binding is set up before startTrip so that the trip screen's start-up already finds
        // it.
        ActivityTrip trip = startTrip("T1001");
        // A fix near the depot in Utrecht, 1 km from bridge UTR001.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1012);
        here.setLongitude(5.0575);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The fix is fed to the location manager; the service must report it as its last known
        // location before the search runs.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> service.getLastKnownLocation() != null);
        // The trip start asks for the estimated amount first (estimate_weight).
        ((InputView) trip.findViewById(R.id.mutation_ivamount)).setText("12000");
        // This trip starts by asking for an estimated amount, which must be entered and sent
        // before the weighing options can be reached.
        click(trip.findViewById(R.id.mutation_btexecute));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FinishDialog && ShadowDialog.getLatestDialog().isShowing());
        // Advancing the main looper by 3 s lets the finish dialog's delayed work run out before
        // the next step.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Dialog before = ShadowDialog.getLatestDialog();
        chooseOption(trip, 3);
        // The weighing screen searches by GPS on opening (gps_bridge/) and offers the bridges, nearest first.
        AlertDialog bridges = newAlert(before);
        assertEquals(trip.getString(R.string.selectbridge), shadowOf(bridges).getTitle().toString());
        OptionsItem nearest = (OptionsItem) bridges.getListView().getAdapter().getItem(0);
        assertEquals("UTR001", nearest.getTitle());
        // Picking the first bridge writes its code into the bridge field.
        shadowOf(bridges.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("UTR001", ((InputView) trip.findViewById(R.id.weighing_etbridge)).getText());
    }

    @Test
    public void pushedWeighingReachesTheLoadEvent() throws Exception {
        // Day tracking (234567, relation 2): a work period is open, the driver starts loading.
        ActivityTrip trip = startTrip("234567", 201, "T2001");
        // The waybill is read before loading starts, because the push below names it.
        Waybill waybill = Trip.getActiveTrip(trip).getWaybill();
        WorkPeriod.startWorkPeriod(trip, null);
        // A work period id above -1 means a period is open.
        assertTrue(PreferencesHelper.getInstance().getWorkPeriodId() > -1);
        click(trip.findViewById(R.id.trip_btload));
        // The load button starts ActivityEvent instead of changing the trip screen.
        Intent load = shadowOf(trip).getNextStartedActivity();
        assertEquals(ActivityEvent.class.getName(), load.getComponent().getClassName());
        // The event screen covers the trip screen, which stops.
        tripScreen.pause().stop();
        ActivityEvent event = Robolectric.buildActivity(ActivityEvent.class, load).setup().get();
        settle();

        String weighingSerial = weighAtBridge("weighingtype:1/key:" + waybill.getKey() + "/");
        Map<String, String> data = new HashMap<>();
        data.put("type", "message_weighing");
        data.put("wgh_serial", weighingSerial);
        data.put("bgb_serial", waybill.getSerial());
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The event screen may not have the waiting layout yet, so the wait also checks that it
        // exists before asking whether it is shown.
        waitFor(() -> event.findViewById(R.id.waitforweighing_layoutpostweighing) != null
                && event.findViewById(R.id.waitforweighing_layoutpostweighing).isShown());
        // The pushed weighing is stored for the waybill even though the trip screen is stopped and
        // the event screen is in front.
        assertEquals(weighingSerial, TripHistoryManager.getWeighingsForWeighbill(event, waybill.getSerial()).get(0).getWeighingSerial());
    }
}
