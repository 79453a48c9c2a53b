package cn.daltaza.chaoxing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.ChaoxingStub;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the app pointed at it, and
 * helpers that wait for the app's background work and read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ChaoxingStub stub;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startStub() throws Exception {
        // commit is synchronous, so the preferences are empty before the app reads them; apply
        // could land later.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        context().deleteFile("log");
        stub = new ChaoxingStub();
        // Port 0 picks a free port. The returned address ends in ":port".
        String address = stub.start(0);
        // MyHttp reads this on every request, so all app calls reach the stub.
        System.setProperty("chaoxing.server", address);
        // Clients that honour the JVM proxy properties reach the stub too.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", address.substring(address.lastIndexOf(':') + 1));
    }

    /**
     * The snackbar queue, the view models' factory and Glide are singletons that would keep one
     * test's looper or application into the next.
     */
    @After
    public void stopStub() throws Exception {
        // Null when a test never started the activity.
        if (controller != null) {
            // The activity is torn down before its server goes away.
            controller.pause().stop().destroy();
        }
        stub.stop();
        // Loaded by name because SnackbarManager is not public.
        forget(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        forget(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        com.bumptech.glide.Glide.tearDown();
    }

    private static void forget(Class<?> type, String field) throws Exception {
        // Static fields, so the instance passed to set is null.
        java.lang.reflect.Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A saved session, as a login leaves it. */
    protected static void saveSession(String uid, String phone) {
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("cookie", "_uid=" + uid + "; vc3=x;").putString("phone", phone)
                .putString("name", "张三").putString("schoolname", "示例大学").putString("pic", "").apply();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the navigation host has become the primary fragment.
        waitFor("first screen", () -> controller.get().getSupportFragmentManager().getPrimaryNavigationFragment() != null);
        idle();
        return controller.get();
    }

    /** Runs the main looper 50 ms on, so that frames are drawn and pending transactions run. */
    protected static void idle() {
        // Moves the looper clock forward, so delayed messages due within 50 ms also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline; the looper clock advanced by idle does not count toward it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                // Gives the app's worker threads and the stub real time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text that the activity's window and the latest dialog show. */
    protected String screen() {
        StringBuilder texts = new StringBuilder();
        collect(controller.get().getWindow().getDecorView(), texts);
        // Only the latest dialog, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden subtrees are skipped, so text that is not visible never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits for the text, then for its snackbar, if any, to leave (see waitForNoSnackbar). */
    protected void waitForText(String text) {
        waitFor("\"" + text + "\" on screen", () -> screen().contains(text));
        waitForNoSnackbar();
    }

    /**
     * Material holds a snackbar that waits behind another only weakly, so a garbage collection
     * can drop it unseen: a test asks for the next one only when none is on screen.
     */
    protected void waitForNoSnackbar() {
        // The snackbar_text view exists only while a snackbar is attached.
        waitFor("no snackbar", () -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) == null);
    }

    protected int currentDestination() {
        return androidx.navigation.Navigation.findNavController(controller.get(), R.id.nav_host_fragment).getCurrentDestination().getId();
    }
}
