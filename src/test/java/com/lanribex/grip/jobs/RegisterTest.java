/*
 * Robolectric tests of registration and session handling against the stub server. They cover codes
 * and PINs typed into the register screens, the slide menu's switch-driver and logout entries, and
 * a server-side session end reached through several APIs. Local state is read from
 * PreferencesHelper, and server state is read by reflection from the stub store's sessions map,
 * keyed by the device's access token, so checks can compare both sides. Each test registers with a
 * code first and syncs before anything that needs master data. Launcher hand-offs are checked by
 * building the launcher from the intent nextActivity returns, then asking nextActivity which
 * screen follows.
 */
package com.lanribex.grip.jobs;

import static com.lanribex.grip.LauncherTest.launch;
import static com.lanribex.grip.LauncherTest.nextActivity;
import static com.lanribex.grip.LauncherTest.shownDialog;
import static com.lanribex.grip.jobs.TemplateJobsTest.storedTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import com.lanribex.grip.Grip;
import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.layout.view.CodeInputView;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.slidemenu.SlideMenuItem;
import com.lanribex.grip.slidemenu.SlideMenuManager;
import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityRegister;
import com.lanribex.grip.ui.ActivityRegisterUser;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Map;

/** A2 register with a code, A3 driver PIN, A4 switch driver, A5 log out, A6 forced re-registration. */
public class RegisterTest extends JobTest {

    /**
     * Each character is appended on its own, so the input gets the code one keystroke at a time
     * rather than as one paste. Every EditText child receives the whole code and other children
     * are skipped, so an input with no EditText child is left unchanged.
     */
    static void typeCode(Activity activity, int inputId, String code) {
        CodeInputView input = activity.findViewById(inputId);
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                for (char c : code.toCharArray()) {
                    ((EditText) input.getChildAt(i)).append(String.valueOf(c));
                }
            }
        }
    }

    /** Taps the slide menu entry with the tag, as the user does. */
    public static void clickMenu(Activity activity, int tag) {
        // Only SlideMenuItem entries are compared, so other adapter items are passed over. The
        // first entry with the tag is clicked with a null view and its position as both position
        // and id, and the method returns at once; no match fails with the tag in the message.
        ListView list = activity.findViewById(R.id.slidemenu_lvItems);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SlideMenuItem && ((SlideMenuItem) item).getTag() == tag) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu entry " + tag);
    }

    /** The server's sessions by access token (the replacement server keeps them in its store). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serverSessions() throws Exception {
        // The field is read reflectively, and setAccessible lets this work when it is not public.
        // The map returned is the store's own object, so clearing it, as
        // endedSessionOnAnyApiForcesReRegistration does, ends every session on the server.
        Field field = StubServer.store().getClass().getDeclaredField("sessions");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(StubServer.store());
    }

    /**
     * Looks up the session stored under the device's current token; if none matches, session is
     * null and getClass throws NullPointerException.
     */
    static Object serverSessionField(String name) throws Exception {
        Object session = serverSessions().get(PreferencesHelper.getInstance().getAccessToken());
        Field field = session.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(session);
    }

    /**
     * Logs the driver in through User.registerDriver, skipping the PIN screen. A refusal fails
     * with the server's error code; success needs no action because callers read the outcome from
     * the preferences.
     */
    static void loginDriver(String pin) {
        User.registerDriver(RuntimeEnvironment.getApplication(), pin, new User.RegisterDriverCallbackListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Error error) {
                fail("PIN refused: " + error.getCode());
            }
        });
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    /** Listens for the app's broadcast: the holder gets the last intent heard. */
    public static Intent[] listen(String action) {
        // The one-element array is a slot the anonymous receiver can write to. The receiver stays
        // registered, so each later broadcast of the action replaces the intent in it, and
        // heard[0] stays null until the first one.
        Intent[] heard = {null};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = intent;
            }
        }, new IntentFilter(action));
        return heard;
    }

    /** Runs the master data sync service to its end (Robolectric destroys no stopped service itself). */
    public static void sync() {
        // Listening starts before the service, so the finish broadcast cannot go unheard. The
        // service is started with flags 0 and start id 1, and it is destroyed only after the
        // broadcast lands.
        Intent[] finished = listen("com.lanribex.grip.syncfinished");
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitFor(() -> finished[0] != null);
        service.destroy();
    }

    /** Deploys template T1001 on truck 101 and makes it the active trip, as ActivityTemplate does. */
    public static Waybill startTrip() {
        Context context = RuntimeEnvironment.getApplication();
        Waybill waybill = deployTemplate(storedTemplate("T1001"), 101, ActivityTemplateList.Mode.DRIVER_TEMPLATES);
        // setActiveTrip stores the created trip as the active one, which
        // logoutIsRefusedDuringATrip relies on.
        Trip.setActiveTrip(context, Trip.createTrip(waybill, context));
        return waybill;
    }

    @Test
    public void personalCodeWelcomesTheUser() {
        // The name, token, app type and user type are checked while the welcome dialog is still
        // open, so registration is stored before the user confirms. The neutral button then
        // finishes the screen with RESULT_OK.
        ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        typeCode(activity, R.id.register_code_input_view, "123456");
        AlertDialog dialog = shownDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Jan de Vries"));
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        assertNotNull(prefs.getAccessToken());
        assertEquals(Grip.AppType.User, prefs.getAppType());
        assertEquals(User.UserType.Driver, prefs.getUserType());

        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void vehicleCodeNamesTheTruckAndWrongCodeShowsTheServerError() {
        ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // A wrong code shows the server's error number 203 and stores no token; once that dialog
        // is dismissed, the same screen accepts a new code.
        typeCode(activity, R.id.register_code_input_view, "999999");
        AlertDialog error = shownDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains("203"));
        assertNull(PreferencesHelper.getInstance().getAccessToken());
        press(error, DialogInterface.BUTTON_NEUTRAL);

        // The vehicle code's result is awaited by polling for a token; it stores the Vehicle app
        // type and truck 101, and the message names that truck's plate.
        typeCode(activity, R.id.register_code_input_view, "345678");
        waitFor(() -> PreferencesHelper.getInstance().getAccessToken() != null);
        String message = shadowOf(shownDialog()).getMessage().toString();
        assertTrue(message, message.contains("12-ABC-3"));
        assertEquals(Grip.AppType.Vehicle, PreferencesHelper.getInstance().getAppType());
        assertEquals(101, PreferencesHelper.getInstance().getTruckId());
    }

    @Test
    public void driverLogsInWithPinAndWrongPinIsRefused() throws Exception {
        // The PIN screen follows a vehicle registration. A wrong PIN shows error 204 and leaves
        // the user id at 0, meaning no driver is logged in.
        register("345678");
        ActivityRegisterUser activity = Robolectric.buildActivity(ActivityRegisterUser.class).setup().get();
        typeCode(activity, R.id.register_user_code_input_view, "0000");
        AlertDialog error = shownDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains("204"));
        assertEquals(0, PreferencesHelper.getInstance().getUserId());
        press(error, DialogInterface.BUTTON_NEUTRAL);

        typeCode(activity, R.id.register_user_code_input_view, "1234");
        waitFor(() -> PreferencesHelper.getInstance().getUserId() > 0);
        AlertDialog welcome = shownDialog();
        assertTrue(shadowOf(welcome).getMessage().toString().contains("Jan de Vries"));
        // The server session for this token must hold the same user id the device stored, which
        // ties the PIN login to the session on both sides.
        assertEquals(PreferencesHelper.getInstance().getUserId(), serverSessionField("userId"));
        press(welcome, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void switchDriverGoesBackToPinEntry() throws Exception {
        register("345678");
        loginDriver("1234");
        ActivityTemplateList list = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        // "No" keeps the driver; "Yes" logs the driver off the vehicle.
        clickMenu(list, SlideMenuManager.MENU_OPTION_SWITCH_USER);
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(11, PreferencesHelper.getInstance().getUserId());
        clickMenu(list, SlideMenuManager.MENU_OPTION_SWITCH_USER);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the driver locally and in the server session but keeps the access
        // token, so the device stays registered and only PIN entry repeats.
        waitFor(() -> PreferencesHelper.getInstance().getUserId() == 0);
        assertEquals(0, serverSessionField("userId"));
        assertNotNull(PreferencesHelper.getInstance().getAccessToken());

        // With a token but no driver, the launcher must go on to the PIN screen rather than to
        // code registration.
        Robolectric.buildActivity(ActivityLauncher.class, nextActivity(ActivityLauncher.class)).setup();
        nextActivity(ActivityRegisterUser.class);
    }

    @Test
    public void logoutClearsLocalDataAndReturnsToRegistration() throws Exception {
        // Syncing first puts trucks in local storage, so an empty truck list afterwards shows that
        // logout cleared local data. The token is saved so the test can check the server dropped
        // that exact session.
        register("123456");
        sync();
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(MaterialManager.getAllTrucks(context).isEmpty());
        String token = PreferencesHelper.getInstance().getAccessToken();

        ActivityTemplateList list = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        clickMenu(list, SlideMenuManager.MENU_OPTION_LOGOUT);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> PreferencesHelper.getInstance().getAccessToken() == null);
        assertFalse(serverSessions().containsKey(token));
        assertTrue(MaterialManager.getAllTrucks(context).isEmpty());

        Robolectric.buildActivity(ActivityLauncher.class, nextActivity(ActivityLauncher.class)).setup();
        nextActivity(ActivityRegister.class);
    }

    @Test
    public void logoutIsRefusedDuringATrip() throws Exception {
        // With an active trip, the logout entry shows the refusal text instead of a confirmation,
        // and the server keeps the session.
        register("123456");
        sync();
        startTrip();
        ActivityTemplateList list = Robolectric.buildActivity(ActivityTemplateList.class).setup().get();
        clickMenu(list, SlideMenuManager.MENU_OPTION_LOGOUT);
        assertEquals(list.getString(R.string.logoutnotavailableduringtrip), shadowOf(shownDialog()).getMessage().toString());
        assertTrue(serverSessions().containsKey(PreferencesHelper.getInstance().getAccessToken()));
    }

    @Test
    public void endedSessionOnAnyApiForcesReRegistration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Runnable[] calls = {
                // AM v3: the launcher's session/update
                () -> launch(),
                // AM v2: current_version/
                () -> UserManager.checkVersion(context),
                // WN: gps_bridge/
                () -> {
                    Location here = new Location("gps");
                    here.setLatitude(52.09);
                    here.setLongitude(5.12);
                    WeighingManager.getNearbyBridges(context, here);
                }};
        Intent restart = null;
        // Each call gets a fresh registration, and then the server forgets every session, so the
        // call carries an unknown token. Every API must then clear the token and restart the
        // launcher with the session-invalidated flag. restart keeps the last such intent for the
        // hand-off check below.
        for (Runnable call : calls) {
            register("123456");
            serverSessions().clear();
            call.run();
            restart = nextActivity(ActivityLauncher.class);
            assertTrue(restart.getBooleanExtra(ActivityLauncher.INTENT_KEY_SESSION_INVALIDATED, false));
            assertNull(PreferencesHelper.getInstance().getAccessToken());
        }

        // The restarted launcher hands the notice on to the registration screen, which shows it.
        Robolectric.buildActivity(ActivityLauncher.class, restart).setup();
        // The flag is read under ActivityRegister's own key before that screen is built from the
        // same intent.
        Intent register = nextActivity(ActivityRegister.class);
        assertTrue(register.getBooleanExtra(ActivityRegister.INTENT_KEY_SESSION_INVALIDATED, false));
        Robolectric.buildActivity(ActivityRegister.class, register).setup();
        assertEquals(context.getString(R.string.warning_session_invalidated),
                shadowOf(shownDialog()).getMessage().toString());
    }
}
