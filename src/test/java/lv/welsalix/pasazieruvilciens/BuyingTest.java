/*
 * Tests buying end to end against BackendStub on loopback. The buy page opens in WebActivity, and
 * pay submits a form built from the page's query plus the test's own fields. The redirect it
 * returns is fed to the page's WebViewClient as if the browser followed it. After that the app
 * must store the Purchase, its Tickets and the PDF, or, for subscriptions, only the
 * SubscriptionTickets and no PDF. A failed save shows a retry dialog, and a download started on
 * the page becomes a DownloadManager request. pay reads the loaded page's URL, so it runs only
 * after the page is open.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.activities.WebActivity;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.database.Ticket;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Buying on the web page, its payment-success redirect, the save retry and file downloads. */
public class BuyingTest extends AppTestBase {

    @Test
    public void buyButtonOpensPageAndPaymentRedirectStoresPurchaseTicketsAndPdf() throws Exception {
        MainActivity main = startInLanguage("en");
        // Stations must be stored before the timetable list can be tapped, and settle lets the
        // remaining start-up answers arrive first.
        idleUntil(() -> app().getDatabase().where(Station.class).findAll().size() > 0);
        settle();
        tapStation(main, "Rīga");
        tapStation(main, "Jelgava");
        View loader = main.findViewById(R.id.rlLoader);
        // The loader hides once the Rīga to Jelgava search has answered. The right arrow starts
        // another load, which is waited out the same way.
        idleUntil(() -> loader.getVisibility() == View.GONE);
        main.findViewById(R.id.ivArrowRight).performClick();
        idleUntil(() -> loader.getVisibility() == View.GONE);
        RecyclerView list = main.findViewById(R.id.resultList);
        idleFor(100);
        // The first result row must offer a visible buy button.
        View buy = list.getChildAt(0).findViewById(R.id.bBuy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        WebView wv = this.<WebActivity>next(main).findViewById(R.id.wv);
        Uri page = Uri.parse(shadowOf(wv).getLastLoadedUrl());
        // The page URL carries this install's client_app_id, which pay copies into the paid form.
        assertEquals(app().getSettings().getClientAppId(), page.getQueryParameter("client_app_id"));

        String redirect = pay(page, "kind", "single", "count", "2");
        // Calling shouldOverrideUrlLoading directly plays the browser following the
        // payment-success redirect.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, redirect);
        // The client still loads the redirect in the view as well as acting on it.
        assertEquals(redirect, shadowOf(wv).getLastLoadedUrl());
        // The first GUID the backend recorded names both the ticket file and the Ticket rows'
        // purchaseGuid.
        String guid = backend.purchaseGuids().get(0);
        // Both the PDF bytes on disk and the Purchase row must exist before the tickets are
        // counted, and either may come first.
        idleUntil(() -> TicketUtil.getTicketFile(app(), guid).length() > 0 && app().getDatabase().where(Purchase.class).findFirst() != null);
        // A count of 2 in the paid form gives two Ticket rows under that GUID.
        assertEquals(2, app().getDatabase().where(Ticket.class).equalTo("purchaseGuid", guid).findAll().size());
        // Every PDF file starts with %PDF, so the bytes saved are the document itself.
        assertTrue(new String(Files.readAllBytes(TicketUtil.getTicketFile(app(), guid).toPath())).startsWith("%PDF"));
    }

    @Test
    public void subscriptionRedirectFetchesEachBoughtTicketOnly() throws Exception {
        // Opens the buy page directly, with no station search first.
        WebView wv = openPage("/buy/subscription?from=1&to=4&lang=en");
        String redirect = pay(Uri.parse(shadowOf(wv).getLastLoadedUrl()), "kind", "subscription", "duration", "1",
                "code", "5", "start", "2025-03-01", "count", "2");
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, redirect);
        idleUntil(() -> app().getDatabase().where(SubscriptionTicket.class).findAll().size() == 2);
        // The stored subscription ticket is marked as bound to this device.
        assertTrue(app().getDatabase().where(SubscriptionTicket.class).findFirst().getTicketIsBoundToCurrentRequester());
        // settle gives any late PDF request time to show in servedPaths. None may come, and no
        // Purchase row is made.
        settle();
        assertNull(app().getDatabase().where(Purchase.class).findFirst());
        assertFalse(backend.servedPaths().contains("/api/ticket/pdf"));
    }

    @Test
    public void failedSaveOffersRetryThatSavesTheTicket() throws Exception {
        WebView wv = openPage("/buy/ticket?train=6103&from=1&to=3&date=2025-03-03&lang=lv");
        String redirect = pay(Uri.parse(shadowOf(wv).getLastLoadedUrl()), "kind", "single", "count", "1");
        // The GUID is needed before the redirect is sent, so the ticket's path can be blocked
        // first.
        String guid = backend.purchaseGuids().get(0);
        File file = TicketUtil.getTicketFile(app(), guid);
        assertTrue(file.mkdirs()); // a directory in the file's place: the save fails
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, redirect);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.cant_save_ticket), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Removing the directory lets the retry behind the positive button succeed.
        assertTrue(file.delete());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // isFile rather than exists: the retried save must write a regular file where the
        // directory stood.
        idleUntil(file::isFile);
    }

    @Test
    public void fileDownloadGoesToDownloadManager() throws Exception {
        WebView wv = openPage("/buy/ticket?train=6103&from=1&to=3&date=2025-03-03&lang=lv");
        String pdf = backend.url() + "/api/ticket/pdf?guid=abc";
        // The arguments are URL, user agent, content disposition, MIME type and length, in the
        // order the listener receives them.
        shadowOf(wv).getDownloadListener().onDownloadStart(pdf, "UA/1", "attachment; filename=ticket.pdf", "application/pdf", 100);
        ShadowDownloadManager dm = shadowOf(app().getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals(pdf, request.getUri().toString());
        // The page's user agent is carried over as a request header.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        // The destination file name comes from the content disposition's filename.
        assertEquals("ticket.pdf", request.getDestination().getLastPathSegment());
    }

    /**
     * Starts WebActivity straight at a backend path through its URL extra, skipping the main
     * screen.
     */
    private WebView openPage(String path) {
        Intent intent = new Intent(app(), WebActivity.class).putExtra(WebActivity.URL, backend.url() + path);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.wv);
    }

    /** Pays at the stand-in's billing with the buy page's fields (its query) and the form's own. */
    private String pay(Uri page, String... fields) {
        // Fields go in this order: the page query, then type=1, then the caller's pairs, so a
        // later put wins on a duplicate key. For example, passing "count", "2" replaces any count
        // in the query.
        Map<String, String> form = new HashMap<>();
        for (String key : page.getQueryParameterNames()) form.put(key, page.getQueryParameter(key));
        form.put("type", "1");
        // fields must come as key, value pairs; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        // Payment is accepted first, and pay returns the redirect URL the browser would follow.
        backend.setPaymentAccepted(true);
        return backend.pay(form);
    }
}
