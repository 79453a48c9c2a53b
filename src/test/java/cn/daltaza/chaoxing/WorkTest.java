/*
 * Tests the work screen from the navigation drawer down to a course's task list, using the helpers
 * inherited from AppTest to start the activity, save a session, idle, wait and read the screen.
 * Each test opens the work destination through the drawer menu and then waits for the asynchronous
 * loads before asserting. The assertions check the visible text, the "courses" string in the
 * "user" preferences, the task fragment's grouped adapter, and how back presses are handled.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

/** The work screen, its course cache, and a course's tasks. */
public class WorkTest extends AppTest {

    /**
     * The session has to be saved before this is called, because start() runs here and the screen
     * loads on start.
     */
    private RecyclerView openWork() {
        start();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_work, 0);
        idle();
        return controller.get().findViewById(R.id.rectcle_work);
    }

    /**
     * Returns an empty string when no cache exists, so the contains checks on it simply fail.
     */
    private String cache() {
        return context().getSharedPreferences("user", Context.MODE_PRIVATE).getString("courses", "");
    }

    @Test
    public void listsCoursesCachesThemAndOpensGroupedTasks() {
        saveSession("10000001", "13800000000");
        RecyclerView list = openWork();
        waitFor("work courses", () -> list.getChildCount() == 2);
        assertTrue(screen().contains("高等数学") && screen().contains("大学英语"));
        waitFor("cache", () -> cache().contains("高等数学"));
        // The cached list is expected to leave out this course, although the list above is also
        // limited to two rows.
        assertFalse(cache().contains("教学示范课"));

        // Clicking a course row should move to the task fragment for that course.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(R.id.taskFragment, currentDestination());
        ExpandableListView tasks = controller.get().findViewById(R.id.task_list);
        waitFor("task groups", () -> tasks.getExpandableListAdapter() != null);
        // The tasks are grouped: two groups holding two and one child.
        assertEquals(2, tasks.getExpandableListAdapter().getGroupCount());
        assertEquals(2, tasks.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, tasks.getExpandableListAdapter().getChildrenCount(1));
        // The children's text is only drawn once their group is expanded, so the check below needs
        // this and the idle that follows.
        tasks.expandGroup(0);
        idle();
        assertTrue(screen().contains("第一章") && screen().contains("函数与极限练习") && screen().contains("已完成"));
    }

    @Test
    public void cachedCoursesShowWhenTheServerFails() {
        // This user id is expected to make the course request fail, so the single course shown
        // must come from the cache written below.
        saveSession("99999999", "13800000000");
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("courses", "[{\"classId\":\"3009\",\"id\":\"2009\",\"name\":\"旧课程\",\"cpi\":\"1\"}]").commit();
        RecyclerView list = openWork();
        waitForText("加载失败，请尝试重新登录");
        waitFor("cached course", () -> list.getChildCount() == 1);
        assertTrue(screen().contains("旧课程"));
    }

    @Test
    public void loggedOutWorkAndTasksSaySo() {
        // No session is saved here, so both the work list and a task fragment opened directly with
        // a classId report the login state.
        openWork();
        waitForText("请先登录");
        Bundle course = new Bundle();
        course.putString("classId", "3001");
        Navigation.findNavController(controller.get(), R.id.nav_host_fragment).navigate(R.id.taskFragment, course);
        idle();
        waitForText("加载失败，请尝试重新登录");
    }

    @Test
    public void backTwiceOnWorkFinishes() {
        saveSession("10000001", "13800000000");
        openWork();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The first back press on the work screen must not finish the activity; only the second
        // one does.
        assertFalse(controller.get().isFinishing());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
