/*
 * Opens the log screen from the drawer with a saved session and checks what it shows. An empty log
 * shows its message, LogViewModel's logData posts only once, and the screen lets go of that
 * LiveData when the user navigates away. A log file written beforehand is shown line by line. The
 * delete button then clears it both on screen and in the file that ServiceTest.log reads.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import cn.daltaza.chaoxing.viewmodel.LogViewModel;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The log screen shows what the services wrote, and deletes it. */
public class LogTest extends AppTest {

    /**
     * Saves a session, starts the app and opens the log screen, returning its text view; any log
     * file must be written before this call.
     */
    private TextView openLog() {
        saveSession("10000001", "13800000000");
        start();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_log, 0);
        idle();
        return controller.get().findViewById(R.id.log_text);
    }

    @Test
    public void emptyLogSaysSoOnceAndLetsGoOfTheScreen() throws Exception {
        TextView text = openLog();
        waitFor("empty log message", () -> "日志为空".contentEquals(text.getText()));
        Fragment host = controller.get().getSupportFragmentManager().getPrimaryNavigationFragment();
        // Reaches the log fragment's view model through the nav host's primary navigation
        // fragment, so the test watches the same LiveData the screen observes.
        LiveData<String> logData = ViewModelProviders.of(host.getChildFragmentManager().getPrimaryNavigationFragment()).get(LogViewModel.class).logData;
        List<String> posts = new ArrayList<>();
        Observer<String> counter = posts::add;
        logData.observeForever(counter);
        // observeForever delivers the current value at once; the 300 ms sleep and idle give any
        // further post time to arrive, so exactly one entry means no repeat.
        Thread.sleep(300);
        idle();
        assertEquals(1, posts.size());
        logData.removeObserver(counter);
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_course, 0);
        idle();
        assertFalse(logData.hasObservers());
    }

    @Test
    public void showsLogLinesAndDeletes() throws Exception {
        try (FileOutputStream out = context().openFileOutput("log", Context.MODE_PRIVATE)) {
            out.write("2026-01-01 服务已启动\\n课程《高等数学》课堂签到  签到成功\\n".getBytes(StandardCharsets.UTF_8));
        }
        TextView text = openLog();
        waitFor("log lines", () -> text.getText().toString().equals("2026-01-01 服务已启动\n课程《高等数学》课堂签到  签到成功\n"));
        controller.get().findViewById(R.id.log_delete).performClick();
        // No idle runs between the click and these checks, so delete clears the text at once;
        // ServiceTest.log() returns "" for an empty file and a missing one alike.
        assertEquals("", text.getText().toString());
        assertEquals("", ServiceTest.log());
    }
}
