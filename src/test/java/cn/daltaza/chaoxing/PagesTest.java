/*
 * Opens pages from the drawer and checks them. The theme and juan pages show their string
 * resources. The feedback page's QQ button starts an activity with an mqqwpa-scheme link. When no
 * activity can take that link, the same button shows a prompt to install QQ instead.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

/** The feedback, theme and juan pages, opened from the drawer. */
public class PagesTest extends AppTest {

    /**
     * Asserts that the destination equals the item id, so each drawer item used here must share
     * its id with its destination.
     */
    private void open(int item) {
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
        assertEquals(item, currentDestination());
    }

    @Test
    public void themeAndJuanPagesOpen() {
        saveSession("10000001", "13800000000");
        start();
        open(R.id.nav_theme);
        assertTrue(screen().contains(context().getString(R.string.theme_text)));
        open(R.id.nav_juan);
        assertTrue(screen().contains(context().getString(R.string.juan_text)));
    }

    @Test
    public void feedbackOpensQqChatOrAsksToInstallQq() {
        saveSession("10000001", "13800000000");
        start();
        open(R.id.nav_fankui);
        controller.get().findViewById(R.id.fankui_qq).performClick();
        Intent chat = shadowOf(controller.get()).getNextStartedActivity();
        // With no resolution checks, Robolectric records the started intent, so its link can be
        // inspected.
        assertEquals("mqqwpa", chat.getData().getScheme());

        // From here startActivity throws when no activity resolves the intent, which is how the
        // page reaches its install-QQ message.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        controller.get().findViewById(R.id.fankui_qq).performClick();
        idle();
        assertTrue(screen().contains("请先安装QQ"));
    }
}
