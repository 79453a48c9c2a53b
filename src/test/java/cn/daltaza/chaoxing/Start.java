package cn.daltaza.chaoxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: MainActivity under Robolectric against the stand-in server, started in
 * the same run. It prints what the first screen shows, then does the steps of -Dsteps (split by
 * ",") and prints the screen after each:
 * login:PHONE:PASSWORD, drawer:ID (a drawer item, as nav_log), menu:ID (a toolbar item, as
 * action_sign_start), tap:TEXT (the view or dialog item showing exactly TEXT, else the first
 * whose text holds it), type:TEXT (into the focused field), pick:FILE (the gallery's answer: that
 * picture), scan:PHONE (the stand-in's scan of the shown QR code by that account), restart (the
 * activity anew, data kept), wait:SECONDS, back (cancels the shown dialog, else presses back;
 * its screen is printed at once, within the app's 2 s window for a second press).
 * Before a step, a snackbar still on screen is let go (see waitForNoSnackbar); not between backs.
 * Run: mvn -q test -Dtest=Start -Dsteps=login:13800000000:123456
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        start();
        // Waits for any text, so the first print is not an empty screen.
        waitFor("first screen", () -> !screen().trim().isEmpty());
        print("first screen");
        screenshot(new java.io.File("target/start-screen.png"));
        String last = "";
        for (String step : System.getProperty("steps", "").split(",")) {
            // The -1 limit keeps empty trailing fields, so "login:138:" gives an empty password,
            // not a missing one.
            String[] s = step.split(":", -1);
            // Between two backs the snackbar wait is skipped so the second press stays within the
            // 2 s window.
            if (!(s[0].equals("back") && last.equals("back"))) {
                waitForNoSnackbar();
            }
            last = s[0];
            // Ids are looked up by name, as nav_log; an unknown name gives 0.
            int id = s[0].matches("drawer|menu") ? context().getResources().getIdentifier(s[1], "id", context().getPackageName()) : 0;
            switch (s[0]) {
                case "login":
                    ((EditText) controller.get().findViewById(R.id.et_phone)).setText(s[1]);
                    ((EditText) controller.get().findViewById(R.id.et_password)).setText(s[2]);
                    controller.get().findViewById(R.id.btn_login).performClick();
                    break;
                case "drawer":
                    ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
                    break;
                case "menu":
                    controller.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
                    break;
                case "tap":
                    tap(s[1]);
                    break;
                case "type":
                    // Takes everything after "type:", colons included; "pick:" below is also 5
                    // characters.
                    type(step.substring(5));
                    break;
                case "pick":
                    SettingTest.Gallery.path = step.substring(5);
                    Robolectric.setupContentProvider(SettingTest.Gallery.class, "media");
                    Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                    shadowOf(controller.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                            new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
                    break;
                case "scan":
                    // Scans every known code, so the shown one is scanned whatever its uuid.
                    for (String uuid : stub.qrCodes.keySet()) {
                        new java.net.URL(System.getProperty("chaoxing.server") + "/api/qr/scan?uuid=" + uuid + "&phone=" + s[1]).openStream().close();
                    }
                    break;
                case "restart":
                    // Only the activity is rebuilt; preferences and files stay.
                    controller.pause().stop().destroy();
                    start();
                    break;
                case "wait":
                    pause(Integer.parseInt(s[1]) * 1000L);
                    break;
                case "back":
                    if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                        ShadowDialog.getLatestDialog().cancel();
                    } else {
                        controller.get().getOnBackPressedDispatcher().onBackPressed();
                    }
                    idle();
                    print(step);
                    // Back prints at once, without the pauses below.
                    continue;
                default:
                    // Unknown steps, and the one empty step when -Dsteps is unset, are skipped
                    // unprinted.
                    continue;
            }
            pause(1000);
            // Services the step started or stopped are run between two pauses, so their effects
            // show in the print.
            runServices();
            pause(1000);
            print(step);
        }
        screenshot(new java.io.File("target/start-last.png"));
        // Services still running are destroyed so none outlive the run.
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }

    /** What Android does with the services that the app starts and stops. */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /**
     * Runs every recorded start: each service class is created once and then gets each of its
     * intents. A recorded stop destroys and forgets it; a stop of an unknown one is ignored.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        ShadowApplication app = shadowOf(controller.get().getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Lets the app run for that long; its clock runs at half speed, so messages stay to be read. */
    private void pause(long millis) throws InterruptedException {
        // Each turn moves the looper 10 ms and sleeps 20 ms, so pause(1000) moves the app's clock
        // at most 500 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /**
     * A showing dialog takes the taps and typing, else the activity window.
     */
    private View top() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : controller.get().getWindow().getDecorView();
    }

    private void type(String text) {
        // Falls back to android.R.id.edit, the field of an edit text preference dialog.
        View view = top().findFocus();
        ((EditText) (view instanceof EditText ? view : top().findViewById(android.R.id.edit))).setText(text);
    }

    private void tap(String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        top().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("nothing on screen shows " + text);
        }
        // An exact text match wins; otherwise the first view holding the text.
        View view = found.stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                .findFirst().orElse(found.get(0));
        // A list row is clicked through its AdapterView so the item listener fires.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
            return;
        }
        // Climbs to the nearest clickable ancestor, as a label inside a row.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void screenshot(java.io.File file) throws Exception {
        View root = controller.get().getWindow().getDecorView();
        // The window must be laid out; a zero width or height makes createBitmap throw.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot: " + file + "]");
    }

    private void print(String title) {
        // Prints the destination's entry name, as nav_course.
        String screen = controller.get().getResources().getResourceEntryName(currentDestination());
        System.out.println("== " + title + " (" + screen + ") ==");
        // Blank lines are collapsed so the print stays compact.
        System.out.println(screen().replaceAll("\n+", "\n").trim());
        TextView name = controller.get().findViewById(R.id.nav_header_name);
        System.out.println("[drawer header: " + name.getText() + "]");
        if (controller.get().isFinishing()) {
            System.out.println("[finishing]");
        }
    }
}
