/*
 * Checks the course list and the double-back exit on MainActivity. The list shows the student's
 * two courses from the stub and leaves out the one titled 教学示范课, and clicking a row opens the
 * action dialog. One back press shows a hint, and a second press finishes the activity.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** The course list, and back twice to exit. */
public class CourseTest extends AppTest {

    @Test
    public void listsStudentCoursesAndOpensDialog() {
        saveSession("10000001", "13800000000");
        start();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview_course);
        waitFor("courses", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        String screen = screen();
        assertTrue(screen.contains("高等数学") && screen.contains("大学英语"));
        assertFalse(screen.contains("教学示范课"));
        // Gives the list an exact 800 by 1200 size and lays it out before its first child is
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        list.getChildAt(0).performClick();
        idle();
        assertTrue(screen().contains("极速抢答") && screen().contains("添加到云签"));
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws Exception {
        saveSession("10000001", "13800000000");
        start();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        // After the first press only the hint shows; the activity must still be running.
        assertTrue(screen().contains("再按一次退出程序"));
        assertFalse(controller.get().isFinishing());
        // No idle runs between the two presses, so the second one lands well inside the two-second
        // window, and isFinishing is checked right after it.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
