/*
 * Tests the main screen's shell and what the app asks the backend at start. This covers tab
 * highlighting by tap and by swipe, the unread badge, exit by a double back, and stations and
 * zones stored from the server or from bundled data when the server is down. It also covers the
 * emergency notice and sending push ids. Most tests go through startInLanguage, so each passes the
 * intro and the language chooser first. The station tests launch only the intro and wait on the
 * database. assertSelected depends on TABS being in the pager's page order.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;

import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.Zone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main shell, and the start-up requests against the backend stand-in. */
public class MainShellTest extends AppTestBase {
    /**
     * Index i here is the pager page i, from 0 to 3.
     */
    private static final int[] TABS = {R.id.tabSaraksts, R.id.tabFavs, R.id.tabTickets, R.id.tabKontakti};

    @Test
    public void tabsByTapAndSwipeHighlightTheSelectedOne() throws Exception {
        MainActivity main = startInLanguage("en");
        ViewPager pager = main.findViewById(R.id.pager);
        assertSelected(main, 0);

        // The drag distance is a share of the pager's width, so the pager must already be laid
        // out.
        assertTrue(pager.getWidth() > 0);
        // Ten steps of 7% of the width drag 70% of a page to the left, which settles on page 1.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            idleFor(16);
            pager.fakeDragBy(-pager.getWidth() * 0.07f);
        }
        pager.endFakeDrag();
        // Gives the settle scroll and the tab update time to finish before the checks.
        idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        assertSelected(main, 1);

        main.findViewById(R.id.tabTickets).performClick();
        idleFor(500);
        assertEquals(2, pager.getCurrentItem());
        assertSelected(main, 2);
    }

    private void assertSelected(MainActivity main, int selected) {
        int red = ContextCompat.getColor(main, R.color.tabs_red_selected);
        for (int i = 0; i < TABS.length; i++) {
            Drawable background = main.findViewById(TABS[i]).getBackground();
            // A tab counts as highlighted only when its background is a ColorDrawable of the
            // selected red; any other drawable counts as plain.
            boolean highlighted = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == red;
            // Exactly the selected tab may be red, and the message names the tab that fails.
            assertEquals("tab " + i, i == selected, highlighted);
        }
    }

    @Test
    public void unreadBadgeCountsUnreadPurchases() throws Exception {
        // The purchase is written before the app starts, so the main screen finds it when it
        // builds the badge.
        Realm realm = app().getDatabase();
        realm.beginTransaction();
        Purchase purchase = new Purchase();
        purchase.setId(7);
        purchase.setGuid("abc");
        purchase.setUnread(true);
        realm.copyToRealmOrUpdate(purchase);
        realm.commitTransaction();

        TextView badge = startInLanguage("lv").findViewById(R.id.undread_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One unread Purchase gives the badge text "1".
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void doubleBackExits() throws Exception {
        MainActivity main = startInLanguage("en");
        // The first back only shows the hint toast, and a second press right after it finishes the
        // activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void doubleBackExitsFromTheTicketsTab() throws Exception {
        MainActivity main = startInLanguage("en");
        main.findViewById(R.id.tabTickets).performClick();
        idleFor(500);
        // On page 2 the first back still gives the exit hint instead of moving to another tab.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void stationsTheServerDeletesAreNotStored() throws Exception {
        // Only the intro is launched, and the station download starts from it.
        launch(launcherIntent());
        Realm realm = app().getDatabase();
        idleUntil(() -> realm.where(Station.class).findAll().size() > 0);
        // The server's stations marked as deleted must be left out, which leaves 16.
        assertEquals(16, realm.where(Station.class).findAll().size());
    }

    @Test
    public void introStoresStationsAndZonesFromTheServer() throws Exception {
        launch(launcherIntent());
        Realm realm = app().getDatabase();
        idleUntil(() -> realm.where(Station.class).findAll().size() > 0 && realm.where(Zone.class).findAll().size() > 0);
        assertTrue(backend.servedPaths().contains("/api/stations"));
        assertTrue(backend.servedPaths().contains("/api/zones"));
        // Station id 1 keeps its name with the diacritic intact after the JSON and database round.
        assertEquals("Rīga", realm.where(Station.class).equalTo("id", 1).findFirst().getName());
    }

    @Test
    public void introFallsBackToBundledStationsWhenTheServerIsDown() throws Exception {
        // With the backend stopped, every start-up request fails.
        backend.stop();
        launch(launcherIntent());
        Realm realm = app().getDatabase();
        idleUntil(() -> realm.where(Station.class).findAll().size() > 0 && realm.where(Zone.class).findAll().size() > 0);
        // The bundled data gives the same 16 stations, with zone id 1 named A.
        assertEquals(16, realm.where(Station.class).findAll().size());
        assertEquals("A", realm.where(Zone.class).equalTo("id", 1).findFirst().getName());
    }

    @Test
    public void emergencyNoticeIsShownOnlyWhileSet() throws Exception {
        startInLanguage("en");
        // The emergency request must have been answered before the absence of a dialog means
        // anything.
        idleUntil(() -> backend.servedPaths().contains("/api/emergency"));
        settle();
        // With no emergency set, no dialog at all is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        backend.setEmergency("Works on the line", "Buses replace trains");
        // A second start in the same test picks up the notice now set on the backend.
        startInLanguage("en");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog's message is the second string given to setEmergency.
        assertEquals("Buses replace trains", message.getText().toString());
    }

    @Test
    public void pushIdsAreSentOnceKnown() throws Exception {
        startInLanguage("lv");
        // The subscription reaches the backend once the push token and user id are known, so the
        // test waits on the backend side.
        idleUntil(() -> !backend.subscriptions().isEmpty());
        java.util.Map<String, String> sent = backend.subscriptions().values().iterator().next();
        assertEquals(app().getSettings().getPushToken(), sent.get("token"));
        assertEquals(app().getSettings().getUserId(), sent.get("user"));
        // The user id must be filled in, since an empty id on both sides would still match.
        assertNotEquals("", sent.get("user"));
    }
}
