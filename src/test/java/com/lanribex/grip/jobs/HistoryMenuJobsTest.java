/*
 * Drives the app end to end under Robolectric against the stub server: the slide menu's user info,
 * version, privacy policy and licences entries, then the trip history screen down to a trip's
 * weighing details and a new note. Test trips are built through the app's own managers (deploy,
 * mutation, finish, abort, trip creation), and their finish dates are then rewritten in SQLite so
 * the history screen sees them on chosen days. Each test starts from a registered, synced device
 * through LoaderJobsTest.startAs. It moves between screens by taking the next intent from the
 * Robolectric shadow and building that activity, in the order a user would open them.
 */
package com.lanribex.grip.jobs;

import static com.lanribex.grip.jobs.LoaderJobsTest.click;
import static com.lanribex.grip.jobs.LoaderJobsTest.follow;
import static com.lanribex.grip.jobs.LoaderJobsTest.menu;
import static com.lanribex.grip.jobs.LoaderJobsTest.message;
import static com.lanribex.grip.jobs.LoaderJobsTest.startAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.lanribex.grip.Grip;
import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityTripHistory;
import com.lanribex.grip.ui.ActivityTripResultDetails;
import com.lanribex.grip.ui.ActivityNote;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.MySQLiteHelper;
import com.lanribex.grip.service.NoteService;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.UnitTypes;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class HistoryMenuJobsTest extends JobTest {

    @Test
    public void menuExtrasUserInfoAboutPrivacyPolicyAndLicences() throws Exception {
        // Menu numbers below are the SlideMenuItem tags matched by LoaderJobsTest.menu, not list
        // positions.
        ActivityTemplateList home = startAs("456789");
        menu(home, 1);
        // message() reads only a dialog that is showing, so an info dialog that failed to open
        // fails the prefix check.
        String info = message();
        assertTrue(info, info.startsWith("Kees Smit\n06-34567890\nVan Dijk Afvaltransport B.V.\nIndustrieweg 12\n3542 AD Utrecht"));
        menu(home, 8);
        // The version dialog must carry the name and code as " name (code)", with the leading
        // space.
        assertTrue(message(), message().contains(" " + Grip.getVersionName() + " (" + Grip.getVersionCode() + ")"));
        // the screen's version check has run (its update popup, if any, is not part of this job)
        waitFor(() -> PreferencesHelper.getInstance().getLastVersionCheckTimestamp() > 0);
        // Pending main-looper work runs first, then the loop drains every activity start queued so
        // far, for example by the version check. The assertNull after the first privacy tap then
        // sees only what that tap started.
        ShadowLooper.idleMainLooper();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // without a browser the privacy policy link opens nothing
        menu(home, 15);
        // No activity resolves the view intent yet, so the tap must start nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/"));
        // A fake activity is registered for ACTION_VIEW on exactly the policy document URI, so the
        // second tap finds a handler and starts it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/sites/default/files/privacypolicy-americas.pdf")), browser);
        menu(home, 15);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("privacypolicy-americas.pdf"));
        // The licences entry must open OssLicensesMenuActivity. It is built from the started
        // intent to check that its title is the app's own string resource.
        menu(home, 17);
        Intent licences = shadowOf(home).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        OssLicensesMenuActivity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals(home.getString(R.string.oss_title), screen.getTitle().toString());
    }

    /** Template details and a deploy on truck 101 through the app's TemplateManager, as ActivityTemplate does. */
    static Waybill deploy(String serial) {
        // Only the serial varies; the other template fields are empty strings. The test below
        // calls this twice with one serial and treats the results as two separate waybills.
        return deployTemplate(new ListTemplate(serial, "", "", ""), 101, ActivityTemplateList.Mode.DRIVER_TEMPLATES);
    }

    /**
     * Rewrites the finish date of every triphistory row with this waybill serial to now minus
     * daysAgo days, formatted by DateTimeUtils.stringFromDate.
     */
    static void setFinishDate(Context ctx, String waybillSerial, int daysAgo) {
        GregorianCalendar date = new GregorianCalendar();
        // Example: daysAgo 3 subtracts three from the DATE field, so a trip finished today is
        // stored as three days ago. Month and year roll over as GregorianCalendar handles them.
        date.add(Calendar.DATE, -daysAgo);
        // Opens its own helper connection, writes, and closes it before the screen reads the
        // table.
        SQLiteDatabase db = new MySQLiteHelper(ctx).getWritableDatabase();
        db.execSQL("UPDATE triphistory SET finishdate = ? WHERE weighbill_serial = ?",
                new Object[]{DateTimeUtils.stringFromDate(date), waybillSerial});
        db.close();
    }

    @Test
    public void tripHistoryOfTheKeptDaysWithDetailsAndANewNote() throws Exception {
        ActivityTemplateList home = startAs("123456");
        Context ctx = home.getApplicationContext();
        // yesterday: a trip with a mutation, finished; today: a trip aborted; three days ago: one beyond the kept 48 h
        Waybill old = deploy("T1001");
        TemplateManager.finishWeighbill(ctx, old.getSerial(), null);
        Trip.createTrip(old, ctx).tripAlreadyFinished();
        // Three days back puts this trip outside the kept range. The cleanup at the end removes
        // it, and the day picker then offers only two days.
        setFinishDate(ctx, old.getSerial(), 3);
        Waybill finished = deploy("T1001");
        // A 12500 kg mutation gives this trip exactly one weighing, which the details screen must
        // show.
        WeighingManager.createMutation(ctx, new BigDecimal("12500"), UnitTypes.UnitType.KILOGRAM, finished.getSerial(),
                finished.getKey(), "", "", "", "", null, false, false);
        TemplateManager.finishWeighbill(ctx, finished.getSerial(), null);
        Trip.createTrip(finished, ctx).tripAlreadyFinished();
        // One day back makes this the trip of yesterday.
        setFinishDate(ctx, finished.getSerial(), 1);
        Waybill aborted = deploy("T1002");
        // The aborted trip keeps today's date.
        TemplateManager.abortWeighbill(ctx, aborted.getSerial(), null);
        Trip.createTrip(aborted, ctx).tripAlreadyAborted();
        // The cleanup runs after all backdating. Running it earlier would leave the three-day-old
        // trip in the history.
        TripHistoryManager.cleanTripHistory(ctx);

        menu(home, 3);
        ActivityTripHistory history = follow(home, ActivityTripHistory.class);
        ListView trips = history.findViewById(R.id.triphistory_lvtriphistory);
        // The list fills asynchronously, so the test waits for more than one row before reading
        // it.
        waitFor(() -> trips.getAdapter().getCount() > 1);
        // today's day is shown first: the aborted trip
        assertEquals(2, trips.getAdapter().getCount());
        // The aborted trip is read from position 1 of the two rows.
        assertEquals(TripResult.STATUS_ABORTED, ((TripResult) trips.getAdapter().getItem(1)).getStatus());
        // the day picker offers the two kept days; yesterday holds the finished trip
        click(history.findViewById(R.id.triphistory_btdate));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        // Picker item 0 is yesterday here. The list then holds the finished trip at the same
        // position 1.
        shadowOf(picker).clickOnItem(0);
        TripResult result = (TripResult) trips.getAdapter().getItem(1);
        assertEquals(TripResult.STATUS_FINISHED, result.getStatus());
        assertEquals(finished.getSerial(), result.getWaybillSerial());
        // Tapping that row starts the details screen for the finished trip.
        shadowOf(trips).performItemClick(1);
        ActivityTripResultDetails details = follow(history, ActivityTripResultDetails.class);
        LinearLayout weighings = details.findViewById(R.id.tripresultdetails_lvweighingscontainer);
        LinearLayout notes = details.findViewById(R.id.tripresultdetails_lvnotescontainer);
        // One weighing from the mutation is expected and no notes yet.
        waitFor(() -> weighings.getChildCount() == 1);
        assertEquals(0, notes.getChildCount());
        // a weighing's details
        weighings.getChildAt(0).performClick();
        // Tapping the weighing opens a choice dialog, and its first item opens the details dialog.
        // The serial there must equal the one the stub server stored last, that is the mutation's
        // weighing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String lastWeighing = StubServer.store().weighings.get(StubServer.store().weighings.size() - 1).getString("serial");
        assertEquals(lastWeighing, ((TextView) shown.findViewById(R.id.weighingdetails_tvserialname)).getText().toString());
        // the waybill's public view needs a browser; without one a warning shows
        click(details.findViewById(R.id.tripresultdetails_btshowbgb));
        assertEquals(details.getString(R.string.cannotopenbgburl), message());
        // add a note from the details: stored, sent by NoteService, listed
        details.findViewById(R.id.tripresultdetails_header).findViewById(R.id.header_rightheaderbutton).performClick();
        ShadowActivity.IntentForResult forNote = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(2, forNote.intent.getIntExtra("notemode", -1));
        // The note screen is built by hand from the started intent, since Robolectric does not
        // launch it.
        ActivityNote note = Robolectric.buildActivity(ActivityNote.class, forNote.intent).setup().get();
        click(note.findViewById(R.id.note_btnext));
        assertTrue(message().length() > 0); // empty text refused
        // The refusal dialog is dismissed so that later message() calls do not read it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The EditText sits somewhere inside the note container, so it is found by type rather
        // than by id.
        EditText input = find(note.findViewById(R.id.note_etnote), EditText.class);
        input.setText("Container left at the gate");
        click(note.findViewById(R.id.note_btnext));
        // Submitting starts NoteService instead of sending directly. The service is created and
        // run by hand with start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NoteService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(NoteService.class, service).create().startCommand(0, 1);
        // The note counts as sent once the server's waybill holds exactly one note.
        waitFor(() -> StubServer.store().waybills.get(finished.getSerial()).optJSONArray("notes").length() == 1);
        // Advances the main looper one second per check until the note screen finishes itself.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return note.isFinishing();
        });
        // The note screen's result goes back to the details screen, which must then list the new
        // note.
        shadowOf(details).receiveResult(forNote.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        waitFor(() -> notes.getChildCount() == 1);
    }

    /**
     * Depth-first search that returns the first view of the given type, v itself included.
     * Children are visited in index order, and null comes back when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
