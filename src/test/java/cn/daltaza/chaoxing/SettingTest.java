/*
 * Opens the settings screen and drives its preferences through their change listeners and clicks.
 * The QQ number and cloud address are checked for format and length, are refused or not applied
 * when logged out, and are sent to the stub's cloudInfo once valid. Cloud and sign pictures are
 * chosen through a faked gallery picker, uploaded to the stub's files and remembered in the "user"
 * preferences. A rejected upload and a stopped server are also covered.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;

/** The settings, and what SettingViewModel checks before it calls the cloud server. */
public class SettingTest extends AppTest {

    /** The gallery: one picture, whose DATA column names a file. */
    public static class Gallery extends ContentProvider {
        /**
         * Every query returns this as the DATA value of its single row; set to null, the row
         * carries no file path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection and selection, and builds a fresh one-row cursor on each
            // call.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts the app, lets the start snackbar go, opens settings from the drawer and returns the
     * fragment inside the nav host; the cast requires that screen to be a
     * PreferenceFragmentCompat.
     */
    private PreferenceFragmentCompat openSettings() {
        start();
        waitForNoSnackbar();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        idle();
        Fragment host = controller.get().getSupportFragmentManager().getPrimaryNavigationFragment();
        return (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private boolean change(PreferenceFragmentCompat settings, String key, String value) {
        // callChangeListener runs only the listener's check and returns whether it accepts the
        // value; idle then lets posted work and snackbars run.
        boolean accepted = settings.findPreference(key).callChangeListener(value);
        idle();
        return accepted;
    }

    @Test
    public void qqAndAddressAreCheckedThenSent() {
        saveSession("10000001", "13800000000");
        PreferenceFragmentCompat settings = openSettings();
        assertFalse(change(settings, "qq", "12a45"));
        waitForText("请输入正确的QQ号");
        // The address has 21 characters, ten twice plus one, which is one over the 20-character
        // limit.
        assertFalse(change(settings, "cloud_address", "一二三四五六七八九十一二三四五六七八九十一"));
        waitForText("修改失败，最大长度不能超过20");
        // Refused input must send nothing to the stub.
        assertTrue(stub.cloudInfo.isEmpty());

        assertTrue(change(settings, "qq", "123456789"));
        waitForText("QQ绑定成功，五秒内生效");
        assertTrue(change(settings, "cloud_address", "第一教学楼"));
        waitForText("修改成功，五分钟内生效");
        // The stub keys cloudInfo by phone, and both accepted values arrive under qq and address.
        assertEquals(Map.of("qq", "123456789", "address", "第一教学楼"), stub.cloudInfo.get("13800000000"));
    }

    @Test
    public void loggedOutSettingsAreRefused() {
        PreferenceFragmentCompat settings = openSettings();
        assertFalse(change(settings, "qq", "123456789"));
        waitForText("请先登录后再执行此项操作");
        // Logged out, qq is refused outright, while the address is accepted but reported as having
        // no effect.
        assertTrue(change(settings, "cloud_address", "第一教学楼"));
        waitForText("未登录状态设置不生效");
        settings.findPreference("sign_pic").performClick();
        idle();
        waitForText("请先登录");
        assertTrue(stub.cloudInfo.isEmpty());
    }

    /**
     * Its authority, media, is the one the Gallery provider is registered under, so resolving it
     * reaches that provider.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/1");

    /** The gallery's one picture, a copy of qq.png. */
    private static File gallery() throws Exception {
        // Copies the app's qq.png drawable into a temp file, points Gallery.path at it and
        // registers the provider; the file is returned so the test can compare sizes.
        File picture = File.createTempFile("sign", ".png");
        Files.write(picture.toPath(), Files.readAllBytes(new File("src/main/res/drawable/qq.png").toPath()));
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        return picture;
    }

    /** Taps a picture setting and answers its gallery picker with the picture. */
    private void pick(PreferenceFragmentCompat settings, String key) {
        settings.findPreference(key).performClick();
        idle();
        // The setting launches a pick for a result; the test answers with RESULT_OK and PICKED as
        // the data.
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    @Test
    public void picturesAreUploadedThenShown() throws Exception {
        saveSession("10000001", "13800000000");
        File picture = gallery();
        PreferenceFragmentCompat settings = openSettings();
        SharedPreferences user = context().getSharedPreferences("user", Context.MODE_PRIVATE);

        for (String key : new String[]{"cloud_pic", "sign_pic"}) {
            if (key.equals("sign_pic")) {
                // A picker without a path in DATA: the picked content itself is uploaded.
                Gallery.path = null;
                // Makes openInputStream on PICKED return the file's bytes, since DATA now gives no
                // path.
                shadowOf(context().getContentResolver()).registerInputStream(PICKED, new FileInputStream(picture));
            }
            pick(settings, key);
            // The cloud picture is saved under cloud_pic, and the sign picture under objectId.
            String saved = key.equals("cloud_pic") ? "cloud_pic" : "objectId";
            waitFor(key + " upload", () -> !user.getString(saved, "").isEmpty());
        }
        String cloudPic = user.getString("cloud_pic", "");
        // Guards against an empty file, which would make the size checks below pass trivially.
        assertTrue(Files.readAllBytes(picture.toPath()).length > 0);
        assertEquals(Files.readAllBytes(picture.toPath()).length, stub.files.get(cloudPic).length);
        assertEquals(Files.readAllBytes(picture.toPath()).length, stub.files.get(user.getString("objectId", "")).length);
        // The uploaded cloud picture's id must also reach cloudInfo for this phone under pic.
        waitFor("cloud picture sent", () -> cloudPic.equals(stub.cloudInfo.get("13800000000").get("pic")));

        settings.findPreference("sign_pic").performClick();
        // With a sign picture already stored, tapping it again asks whether to change it.
        waitForText("当前已有图片，是否修改");
        assertTrue(screen().contains("更改"));
    }

    @Test
    public void rejectedUploadSaysSo() throws Exception {
        // With uid 99999999 in the session, the stub refuses the upload.
        saveSession("99999999", "13800000000");
        gallery();
        pick(openSettings(), "sign_pic");
        waitForText("上传失败");
        assertFalse(screen().contains("图片上传成功"));
    }

    @Test
    public void cloudSettingsWithoutServerDoNotCrash() throws Exception {
        saveSession("10000001", "13800000000");
        PreferenceFragmentCompat settings = openSettings();
        Throwable[] crash = {null};
        // Records an exception thrown on any thread that has no handler of its own, so a crash on
        // a background request thread is seen here and not lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // With the server stopped, every cloud request fails, yet both changes are still accepted
        // locally.
        stub.stop();
        assertTrue(change(settings, "qq", "123456789"));
        assertTrue(change(settings, "cloud_address", "第一教学楼"));
        // Gives the failing background requests a second to finish before the handler is reset.
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }
}
