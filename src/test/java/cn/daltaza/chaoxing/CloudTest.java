/*
 * Drives the cloud-sign flow through the UI against the stub server. A course's dialog adds that
 * course to the user's cloud list, the cloud screen then shows it, and its own dialog removes it.
 * Each step is checked both on screen and in the stub's cloudCourses for the phone. Two shorter
 * tests cover an empty cloud list and a logged-out user being sent to login.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Adding a course to cloud sign, the cloud list and removing from it. */
public class CloudTest extends AppTest {

    private void openCloud() {
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cloud, 0);
        idle();
    }

    /**
     * Clicks a row of the latest dialog's list by its position, so 1 is the second entry and 0 the
     * first, then idles so the choice takes effect.
     */
    private void chooseInDialog(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        idle();
    }

    @Test
    public void addedCourseShowsOnCloudScreenAndIsRemoved() {
        saveSession("10000001", "13800000000");
        start();
        RecyclerView courses = controller.get().findViewById(R.id.recyclerview_course);
        // Waits for more than one child because the second row, index 1, is clicked next; the
        // assertion below ties it to course 2002.
        waitFor("courses", () -> courses.getChildCount() > 1);
        courses.getChildAt(1).performClick();
        idle();
        chooseInDialog(1);
        waitForText("添加成功");
        assertEquals(List.of("2002"), stub.cloudCourses.get("13800000000"));

        openCloud();
        RecyclerView cloud = controller.get().findViewById(R.id.recyclerview_course);
        waitFor("cloud courses", () -> cloud.getChildCount() == 1);
        assertTrue(screen().contains("大学英语"));
        waitForNoSnackbar();
        cloud.getChildAt(0).performClick();
        idle();
        chooseInDialog(0);
        waitForText("删除成功");
        // Removal must empty both the stub's list for this phone and the on-screen adapter.
        assertTrue(stub.cloudCourses.get("13800000000").isEmpty());
        assertEquals(0, cloud.getAdapter().getItemCount());
    }

    @Test
    public void noCloudCourseSaysSo() {
        saveSession("10000001", "13800000000");
        start();
        openCloud();
        waitForText("你还没有添加课程到云签，请先到课程页面添加");
    }

    @Test
    public void loggedOutCloudGoesToLogin() {
        start();
        openCloud();
        waitFor("login screen", () -> currentDestination() == R.id.loginFragment);
    }
}
