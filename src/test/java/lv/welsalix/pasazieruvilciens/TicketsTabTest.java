/*
 * Tests the tickets tab, the single-use ticket screen and adding a subscription by link, driving
 * screens under Robolectric against the test backend from AppTestBase. Tickets are made in three
 * steps: pay posts a buy form and returns the payment-success redirect; store hands that redirect
 * to TicketUtil and waits for the Realm row; link builds the receipt link that the add-ticket
 * screen and the launcher accept. The tests then open screens with startMain or an intent, tap
 * views, and wait on view state or the database with idleUntil and idleFor.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;
import io.realm.RealmObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import lv.welsalix.pasazieruvilciens.activities.InAppTicketAcquisitionActivity;
import lv.welsalix.pasazieruvilciens.activities.IntroActivity;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.activities.TicketViewActivity;
import lv.welsalix.pasazieruvilciens.database.*;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tickets tab, the single-use ticket screen, adding a subscription ticket by link. */
public class TicketsTabTest extends AppTestBase {

    @Test
    public void ticketsTabListsPurchasesNewestFirstAndRefreshesSubscriptions() throws Exception {
        store(pay("kind", "single"));
        // The pause puts at least a second between the two purchases, so the second purchase's
        // stored time is later even at one-second resolution and newest-first has an order to
        // show.
        Thread.sleep(1100);
        String newer = store(pay("kind", "single", "to", "4", "count", "2"));
        store(pay("kind", "subscription"));
        MainActivity main = startMain().get();
        // Each of the three stored purchases counts as unread on the badge.
        assertEquals("3", text(main.findViewById(R.id.undread_count)));
        main.findViewById(R.id.tabTickets).performClick();

        RecyclerView single = main.findViewById(R.id.rvPurchasesTicketTypeSingleUse);
        ViewGroup lines = single.getChildAt(0).findViewById(R.id.rlDestinations);
        // The first row is the newer purchase, and its destination block has three lines: the
        // route first and the purchase time last.
        assertEquals(3, lines.getChildCount());
        assertTrue(text(lines.getChildAt(0)).startsWith("Rīga — Jelgava / "));
        String bought = app().getDatabase().where(Purchase.class).equalTo("guid", newer).findFirst().getPurchaseDateTime();
        assertEquals("Bought: " + bought, text(lines.getChildAt(2)));
        assertEquals(View.GONE, main.findViewById(R.id.rlTicketTypeSingleUseNoTickets).getVisibility());

        // Stations are stored in the background after start, so the test waits for them before
        // refreshing subscriptions.
        idleUntil(() -> app().getDatabase().where(Station.class).findFirst() != null);
        // The count of requests served so far lets the next assertion pick out the request that
        // the tap caused.
        int served = backend.servedPaths().size();
        main.findViewById(R.id.wrapperTicketTypeMonthly).performClick();
        View progress = main.findViewById(R.id.blockProgressbarTicketTypeMonthly);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals("/api/ticket/subscription", backend.servedPaths().get(served));
        RecyclerView monthly = main.findViewById(R.id.rvPurchasesTicketTypeMonthly);
        idleUntil(() -> monthly.getChildCount() == 1);
        assertEquals("Rīga — Olaine", text(monthly.getChildAt(0).findViewById(R.id.stations)));
        main.findViewById(R.id.wrapperTicketTypeDaily).performClick();
        // pay defaults to duration 1, which files the subscription under monthly, so the daily
        // section is empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlTicketTypeDailyNoTickets).getVisibility());
    }

    @Test
    public void singleUseTicketShowsMessageWithoutFileIsMarkedReadAndDeletedOnConfirmation() throws Exception {
        String guid = store(pay("kind", "single"));
        MainActivity main = startMain().get();
        main.findViewById(R.id.tabTickets).performClick();
        ((RecyclerView) main.findViewById(R.id.rvPurchasesTicketTypeSingleUse)).getChildAt(0).performClick();
        TicketViewActivity view = next(main);
        // Only the purchase has been loaded and no ticket file exists yet, so the screen shows its
        // file error.
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvPdfError).getVisibility());
        Realm realm = app().getDatabase();
        assertFalse(realm.where(Purchase.class).findFirst().isUnread());

        // The file is downloaded only now, so that the deletion below also has to remove it.
        TicketUtil.downloadTicket(app(), guid);
        idleUntil(() -> TicketUtil.getTicketFile(app(), guid).exists());
        // The cancel button runs first and must leave the purchase, which the count check at the
        // top of the next pass confirms; the confirm button runs second and deletes.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals(1, realm.where(Purchase.class).findAll().size());
            view.findViewById(R.id.tvDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idleFor(10);
        }
        assertTrue(view.isFinishing());
        // Confirming removes both the purchase and its ticket rows.
        assertEquals(0, realm.where(Purchase.class).findAll().size() + realm.where(Ticket.class).findAll().size());
        assertFalse(TicketUtil.getTicketFile(app(), guid).exists());
    }

    @Test
    public void addingTicketByLinkDownloadsItAndPreopensItsTab() throws Exception {
        // Duration 0 files the subscription under daily, the section this test expects to open.
        String link = link(pay("kind", "subscription", "duration", "0"));
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.tabTickets).performClick();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rlTicketTypeSingleUseNoTickets).getVisibility());
        main.get().findViewById(R.id.buttonTicketHelper).performClick();
        InAppTicketAcquisitionActivity add = next(main.get());
        View button = add.findViewById(R.id.buttonDownloadTicket);
        // The download button stays disabled until a link is entered.
        assertFalse(button.isEnabled());
        ((EditText) add.findViewById(R.id.editTextTicketUrl)).setText(link);
        button.performClick();
        idleUntil(add::isFinishing);

        // Pausing and resuming makes the main screen pick up the ticket added meanwhile and open
        // its daily section.
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.wrapperContentTicketTypeDaily).getVisibility());
        RecyclerView daily = main.get().findViewById(R.id.rvPurchasesTicketTypeDaily);
        idleUntil(() -> daily.getAdapter().getItemCount() == 1);
        // A refresh that fails still ends the progress and keeps the stored ticket.
        backend.stop();
        main.get().findViewById(R.id.wrapperTicketTypeDaily).performClick();
        idleUntil(() -> main.get().findViewById(R.id.blockProgressbarTicketTypeDaily).getVisibility() == View.GONE);
        assertEquals(1, daily.getAdapter().getItemCount());
    }

    @Test
    public void addTicketScreenRejectsBadDuplicateAndUnknownLinks() throws Exception {
        String link = link(pay("kind", "subscription"));
        InAppTicketAcquisitionActivity add = Robolectric.buildActivity(InAppTicketAcquisitionActivity.class).setup().get();
        // A made-up p value is refused as a bad link format.
        assertEquals(app().getString(R.string.bad_link_format), submit(add, backend.url() + "/ticket?p=abc"));
        // A 0 before the real guid names a purchase the backend does not know, so the download
        // fails.
        assertEquals(app().getString(R.string.ticket_download_failed_etc), submit(add, link.replace("p=", "p=0")));
        // After a failure the button stays, so the link can be tried again.
        assertEquals(View.VISIBLE, add.findViewById(R.id.buttonDownloadTicket).getVisibility());
        assertEquals(app().getString(R.string.ticket_download_successful), submit(add, link));
        // A fresh screen is used so that the duplicate check runs against the ticket stored by the
        // previous submit.
        add = Robolectric.buildActivity(InAppTicketAcquisitionActivity.class).setup().get();
        assertEquals(app().getString(R.string.ticket_already_exists_in_this_device), submit(add, link));
        assertFalse(add.isFinishing());
    }

    @Test
    public void ticketLinkIntoTheLauncherImportsTheTicketAndOpensItsTab() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link(pay("kind", "subscription"))));
        // The browsable VIEW intent is resolved through the package manager, so the test checks
        // which activity the manifest routes ticket links to.
        intent.setComponent(app().getPackageManager().resolveActivity(intent.addCategory(Intent.CATEGORY_BROWSABLE), 0).getComponentInfo().getComponentName());
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        // A language already set makes this a later start rather than a first run.
        app().getSettings().setLanguage("en");
        Activity intro = launch(intent).get();
        idleUntil(() -> app().getDatabase().where(SubscriptionTicket.class).findFirst() != null);
        // 2100 ms waits out the intro before it starts the next screen, as in startMain.
        idleFor(2100);
        MainActivity main = next(intro);
        // Page 2 of the pager is the tickets tab.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapperContentTicketTypeMonthly).getVisibility());

        // A second launch with the same link finds the ticket already stored and answers with a
        // toast.
        intro = launch(intent).get();
        assertEquals(app().getString(R.string.ticket_already_exists_in_this_device), ShadowToast.getTextOfLatestToast());
        idleFor(2100);
        assertTrue(intro.isFinishing());
    }

    /** The toast the add-ticket screen answers the link with. */
    private String submit(InAppTicketAcquisitionActivity add, String link) {
        // Clearing old toasts makes the wait below see only the answer to this link.
        ShadowToast.reset();
        ((EditText) add.findViewById(R.id.editTextTicketUrl)).setText(link);
        add.findViewById(R.id.buttonDownloadTicket).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A later start from the launcher to the main screen. */
    private ActivityController<MainActivity> startMain() throws Exception {
        app().getSettings().setLanguage("en");
        // After the intro's 2100 ms wait, the activity it started is launched in its place.
        Activity intro = launch(launcherIntent()).get();
        idleFor(2100);
        return launch(shadowOf(intro).getNextStartedActivity());
    }

    /** Pays at the stand-in's billing with its buy pages' form fields; the payment-success redirect. */
    private Uri pay(String... fields) {
        // Today is taken in Riga time, so the date and start fields match the service's day near
        // midnight.
        String today = LocalDate.now(java.time.ZoneId.of("Europe/Riga")).toString();
        Map<String, String> form = new HashMap<>(Map.of("lang", "en", "type", "1", "count", "1", "train", "6101", "from", "1",
                "to", "3", "date", today, "start", today, "duration", "1", "code", "5"));
        // fields are name/value pairs that override the defaults; for example pay("kind",
        // "single", "to", "4") changes only kind and to.
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        // Payment is accepted on each call, so every pay ends in a success redirect.
        backend.setPaymentAccepted(true);
        return Uri.parse(backend.pay(form));
    }

    /** Stores what the redirect names, with the calls WebActivity makes on it; the purchase guid. */
    private String store(Uri redirect) {
        String guid = redirect.getQueryParameter("_merchantRef");
        // The redirect has no contains_subscription_tickets parameter for a single-use purchase,
        // which picks the branch below.
        String id = redirect.getQueryParameter("contains_subscription_tickets");
        Realm realm = app().getDatabase();
        if (id == null) TicketUtil.loadPurchase(app(), guid, new Handler(), () -> { }, null);
        else TicketUtil.getTicketData(app(), guid, id, false, new Handler(), new GeneralUtils.RunnableWithData(), null);
        // Single-use purchases are stored as Ticket rows and subscriptions as SubscriptionTicket
        // rows, both keyed by purchaseGuid, so the wait looks in the matching class.
        Class<? extends RealmObject> stored = id == null ? Ticket.class : SubscriptionTicket.class;
        idleUntil(() -> realm.where(stored).equalTo("purchaseGuid", guid).findFirst() != null);
        return guid;
    }

    /** The ticket's link as the stand-in's receipt shows it. */
    private String link(Uri redirect) {
        // p carries the purchase guid and t carries the subscription ticket id, so this link is
        // only used for subscription redirects.
        return backend.url() + "/ticket?p=" + redirect.getQueryParameter("_merchantRef") + "&t="
                + redirect.getQueryParameter("contains_subscription_tickets");
    }
}
