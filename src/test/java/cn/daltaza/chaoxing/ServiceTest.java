/*
 * Starts the fast-answer and sign services the way the app does, from a course dialog or the
 * toolbar menu. It captures the started-service intent from the shadow application and runs it
 * with Robolectric's ServiceController against the stub server. Results are checked in the "log"
 * file the services write, in the stub's answers and signs, and in posted notifications. Each
 * service is stopped from the menu, and its controller is then destroyed by hand.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.service.SignIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** The fast answer and the sign service, started and stopped from the app. */
public class ServiceTest extends AppTest {

    /**
     * Reads the whole "log" file from app storage as UTF-8; a missing file gives "", so callers
     * can poll it before a service has written anything.
     */
    static String log() {
        try (FileInputStream in = context().openFileInput("log")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * The stop item is expected to stop two services, and the given type may be either; the first
     * match short-circuits, so the second intent is only read when the first does not match. Under
     * Robolectric a stop is only recorded, so the controller is destroyed here to run the
     * service's shutdown.
     */
    private void stopFromMenu(ServiceController<?> service, Class<?> type) {
        shadowOf(controller.get()).clickMenuItem(R.id.action_service_stop);
        Intent first = shadowOf(controller.get().getApplication()).getNextStoppedService();
        Intent second = shadowOf(controller.get().getApplication()).getNextStoppedService();
        assertTrue(type.getName().equals(first.getComponent().getClassName()) || type.getName().equals(second.getComponent().getClassName()));
        service.destroy();
    }

    @Test
    public void fastAnswerAnswersEachRoundOnceAndStops() throws Exception {
        saveSession("10000001", "13800000000");
        start();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview_course);
        waitFor("courses", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(screen().contains("已开启极速抢答服务"));
        Intent intent = shadowOf(controller.get().getApplication()).getNextStartedService();
        // The url extra must carry the first course's courseId 2001 and class 3001.
        assertTrue(intent.getStringExtra("url").contains("courseId=2001&jclassId=3001"));

        // Creates the service from the captured intent and delivers one start with flags 0 and
        // start id 1.
        ServiceController<AnsIntentService> service = Robolectric.buildService(AnsIntentService.class, intent).create().startCommand(0, 1);
        waitFor("rank in the log", () -> log().contains("课程《高等数学》发现抢答 我的排名：1"));
        // The 2.5 s gives the service time to poll again. Splitting on the marker and subtracting
        // one counts its matches, e.g. one match gives two parts, so the round was answered only
        // once.
        Thread.sleep(2500);
        assertEquals(1, log().split("发现抢答").length - 1);
        assertEquals(1, stub.answers.get("40002").size());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        stopFromMenu(service, AnsIntentService.class);
        assertTrue(log().contains("课程《高等数学》极速抢答已关闭"));
    }

    private ServiceController<SignIntentService> startSignService(boolean ans) {
        saveSession("10000001", "13800000000");
        // Stores the picture objectId that the sign request must carry.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("objectId", "obj1").commit();
        // ans decides whether the sign service also answers rounds; address is sent with each
        // sign.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("ans", ans).putString("address", "教学楼").commit();
        start();
        shadowOf(controller.get()).clickMenuItem(R.id.action_sign_start);
        Intent intent = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertEquals(SignIntentService.class.getName(), intent.getComponent().getClassName());
        // The service is run the same way as the fast-answer one: create, then one start command.
        return Robolectric.buildService(SignIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void signServiceSignsOnceAnswersRoundsAndStops() {
        ServiceController<SignIntentService> service = startSignService(true);
        waitFor("sign-in in the log", () -> log().contains("课程《高等数学》课堂签到  签到成功"));
        // The stub keys signs by "active uid", here 40001 and the saved uid 10000001, and stores
        // the address and the objectId joined by "|".
        assertEquals("教学楼|obj1", stub.signs.get("40001 10000001"));
        assertTrue(log().contains("课程《高等数学》 课堂抢答 我的排名：1"));
        assertFalse(stub.signs.containsKey("40003 10000001"));
        stopFromMenu(service, SignIntentService.class);
        assertTrue(log().contains("服务已关闭"));
    }

    @Test
    public void signServiceLeavesRoundsAloneWhenAnsIsOff() {
        startSignService(false);
        waitFor("sign-in in the log", () -> log().contains("签到成功"));
        // With ans off, round 40002 gets no answer at all.
        assertFalse(stub.answers.containsKey("40002"));
    }

    @Test
    public void signServiceScansOnAfterAFailedScan() throws Exception {
        // Set before the service starts, so the service reads this signtime value.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("signtime", "1").commit();
        ServiceController<SignIntentService> service = startSignService(false);
        waitFor("sign-in in the log", () -> log().contains("签到成功"));
        String address = System.getProperty("chaoxing.server");
        // Stopping the stub makes the next scan fail; the 1.5 s wait lets at least one failing
        // scan happen.
        stub.stop();
        Thread.sleep(1500);
        // Adds a new active row, 40004, split into its fields on "|".
        stub.actives.add("active|40004|2001|3001|2|第二次签到|1".split("\\|"));
        // Restarts the stub on the same port, parsed after the last colon of the address, e.g. an
        // address ending ":8080" gives 8080.
        stub.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        // A sign for 40004 shows that the service kept scanning after the failed scan.
        waitFor("the next sign-in", () -> stub.signs.containsKey("40004 10000001"));
        service.destroy();
    }
}
