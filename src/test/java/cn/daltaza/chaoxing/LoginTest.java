/*
 * Covers the login screen. Starting without a session lands on login. Password login rejects an
 * empty phone, an empty password and a wrong password, then saves the cookie, phone and school to
 * the "user" preferences and fills the drawer header. QR login keeps polling until its code is
 * scanned, and cancelling a dialog stops that dialog's poll. A saved session sends any navigation
 * to login back to the course list.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

/** The start, password login, QR login and auto login. */
public class LoginTest extends AppTest {

    /**
     * Fills both fields and clicks login without idling; callers then wait on the resulting
     * message or destination.
     */
    private void type(String phone, String password) {
        ((EditText) controller.get().findViewById(R.id.et_phone)).setText(phone);
        ((EditText) controller.get().findViewById(R.id.et_password)).setText(password);
        controller.get().findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void startWithoutSessionShowsLogin() {
        start();
        waitForText("请先登录");
        assertEquals(R.id.loginFragment, currentDestination());
    }

    @Test
    public void passwordLoginChecksInputAndSavesSession() {
        start();
        waitForNoSnackbar();
        type("", "123456");
        waitForText("手机号不能为空");
        type("13800000000", "");
        waitForText("密码不能为空");
        type("13800000000", "wrong");
        waitForText("密码错误");
        // A wrong password must leave the app on the login destination.
        assertEquals(R.id.loginFragment, currentDestination());

        type("13800000000", "123456");
        waitFor("course screen", () -> currentDestination() == R.id.nav_course);
        SharedPreferences user = context().getSharedPreferences("user", Context.MODE_PRIVATE);
        assertTrue(user.getString("cookie", "").contains("_uid=10000001"));
        assertEquals("13800000000", user.getString("phone", ""));
        assertEquals("示例大学", user.getString("schoolname", ""));
        waitForText("高等数学");
        assertEquals("张三", ((TextView) controller.get().findViewById(R.id.nav_header_name)).getText().toString());
        assertEquals("示例大学", ((TextView) controller.get().findViewById(R.id.nav_header_school)).getText().toString());
    }

    @Test
    public void qrLoginPollsUntilScannedAndCancelStops() throws Exception {
        start();
        controller.get().findViewById(R.id.btn_login_qr).performClick();
        waitFor("QR dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog first = ShadowDialog.getLatestDialog();
        // Only one QR code exists at this point, so the first key of the stub's qrCodes is the
        // uuid behind the first dialog.
        String cancelled = stub.qrCodes.keySet().iterator().next();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Scans the cancelled code after its dialog is closed; still being on login 1.5 s later
        // shows that its polling stopped.
        scan(cancelled);
        Thread.sleep(1500);
        idle();
        assertEquals(R.id.loginFragment, currentDestination());

        controller.get().findViewById(R.id.btn_login_qr).performClick();
        waitFor("second QR dialog", () -> ShadowDialog.getLatestDialog() != first);
        // The second dialog's uuid is the key that differs from the cancelled one; get() fails the
        // test if no second code was made.
        String uuid = stub.qrCodes.keySet().stream().filter(k -> !k.equals(cancelled)).findFirst().get();
        scan(uuid);
        waitFor("course screen", () -> currentDestination() == R.id.nav_course);
        // The phone of the scanning account, 13900000000 rather than the password test's, proves
        // the session came from the QR scan.
        assertEquals("13900000000", context().getSharedPreferences("user", Context.MODE_PRIVATE).getString("phone", ""));
        assertFalse(first.isShowing());
    }

    /**
     * Calls the stub server's scan endpoint for this uuid as account 13900000000, taking the base
     * address from the chaoxing.server property; opening and closing the stream sends the GET.
     */
    private void scan(String uuid) throws Exception {
        String address = System.getProperty("chaoxing.server");
        new URL(address + "/api/qr/scan?uuid=" + uuid + "&phone=13900000000").openStream().close();
    }

    @Test
    public void savedSessionSendsLoginScreenToCourses() {
        saveSession("10000001", "13800000000");
        start();
        assertEquals(R.id.nav_course, currentDestination());
        // With a session, navigating to login must bounce straight back to the course list.
        Navigation.findNavController(controller.get(), R.id.nav_host_fragment).navigate(R.id.loginFragment);
        idle();
        assertEquals(R.id.nav_course, currentDestination());
        waitForText("大学英语");
    }
}
