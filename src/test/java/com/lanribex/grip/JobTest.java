package com.lanribex.grip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.models.User;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Base of the job tests: the replacement server on its seed data, and waiting for background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * A test class with another Robolectric configuration runs in its own sandbox, with its own copy
     * of the server class: each class frees the port for the next.
     */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Screens left open by the test; their timers (the loader's freight polls, the weighing poll) stop in onPause. */
    private final List<Activity> resumed = new ArrayList<>();

    @Before
    public void resetServer() {
        StubServer.reset();
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The app's singletons outlive a test in Robolectric's sandbox; each test starts a new app. */
    @After
    public void forgetSingletons() throws Exception {
        // This test's screens pause and its background tasks end first: one still running would
        // call the next test's server with this test's session, and its 202 would log the next
        // test's app out.
        for (Activity activity : new ArrayList<>(resumed)) {
            if (!activity.isDestroyed()) {
                new Instrumentation().callActivityOnPause(activity);
            }
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        String[][] fields = {
                {"com.lanribex.grip.persistence.PreferencesHelper", "instance"},
                {"com.lanribex.grip.settings.ConfigurationHelper", "instance"},
                {"com.lanribex.grip.network.AMv3HttpClient", "sInstance"},
                {"com.lanribex.grip.network.AMv2HttpClient", "sInstance"},
                {"com.lanribex.grip.network.WNHttpClient", "sInstance"},
                {"com.lanribex.lib.freetrack.network.FTHttpClient", "instance"},
                {"com.lanribex.lib.freetrack.models.Config", "sInstance"},
                {"com.lanribex.grip.domain.trip.Trip", "sActiveTrip"}};
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // JobIntentService keeps the job scheduler of the app that first queued work
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // screens of earlier tests would still hear the waybill check
        Field listeners = WaybillService.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((Set<?>) listeners.get(null)).clear();
    }

    /** Registers the device with a seeded code through the app's own User.register, as ActivityRegister does. */
    public static void register(String code) {
        final boolean[] registered = {false};
        User.register(RuntimeEnvironment.getApplication(), code, new User.RegistrationCallbackListener() {
            @Override
            public void onSuccess() {
                registered[0] = true;
            }

            @Override
            public void onError(Error error) {
                fail("registration refused: " + error.getCode());
            }
        });
        assertTrue(registered[0]);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fetches the template's details and deploys it on the truck through the app's TemplateManager, as ActivityTemplate does. */
    public static Waybill deployTemplate(ListTemplate listed, int truckId, ActivityTemplateList.Mode mode) {
        Template[] template = {null};
        TemplateManager.getTemplateDetails(app(), listed, new TemplateManager.TemplateDetailsListener() {
            @Override
            public void onSuccess(Template details) {
                template[0] = details;
            }

            @Override
            public void onError(Error error) {
                fail("details refused: " + error.getCode());
            }
        });
        Waybill[] waybill = {null};
        TemplateManager.deployTemplate(app(), truckId, template[0], null, mode, new TemplateManager.DeployTemplateListener() {
            @Override
            public void onSuccess(Waybill deployed) {
                waybill[0] = deployed;
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                fail("deploy refused: " + errorCode + " " + errorMessage);
            }
        });
        assertNotNull(waybill[0]);
        return waybill[0];
    }

    /** Presses a dialog's button and lets its listener run. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The app's background tasks run one at a time: the next ones wait until the returned latch is counted down. */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch turn = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                turn.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return turn;
    }

    /** The user leaves the screen for good: it pauses, stops and is destroyed. */
    public static void leave(Activity screen) {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
    }

    /** Runs the main looper until the condition holds, while background tasks and the server work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in time");
    }
}
