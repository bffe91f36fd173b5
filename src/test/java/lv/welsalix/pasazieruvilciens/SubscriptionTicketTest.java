/*
 * Tests subscription tickets end to end. buy pays for one at BackendStub and builds the ticket
 * link from the redirect's _merchantRef and contains_subscription_tickets. openLink opens that
 * link through the app's browsable activity, waits until the ticket is stored and moves on to the
 * main screen. tapRow taps the first row of a ticket list and returns either
 * SubscriptionTicketActivity or, for a ticket bound to another client id, the
 * TicketBindingFragment. aztec reads the drawn code back into bytes so its layout can be checked
 * field by field. stored looks a ticket up by the link's t on every call, so it reflects deletes
 * and binds as they happen.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;

import io.realm.Realm;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;

import lv.welsalix.pasazieruvilciens.activities.FallbackAztecActivity;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.activities.SubscriptionTicketActivity;
import lv.welsalix.pasazieruvilciens.custom.TicketGenerator;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.fragment.TicketBindingFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The subscription ticket screen, binding a ticket to this device, the control code. */
public class SubscriptionTicketTest extends AppTestBase {
    /**
     * Dates are taken in Riga time to match the ticket's dates, so the day and month checks hold
     * near midnight in other zones.
     */
    private static final ZoneId RIGA = ZoneId.of("Europe/Riga");

    @Before
    public void returningUser() {
        app().getSettings().setLanguage("en");
    }

    @Test
    public void ticketScreenRedrawsTheCodeEveryFiveSecondsMarksReadAndDeletes() throws Exception {
        String client = app().getSettings().getClientAppId();
        // Buys from station 1 to 4 with code 5 and duration 0, bound to this install. Duration 0
        // lands in the daily list and 1 in the monthly list.
        String link = buy(1, 4, 5, 0, client);
        MainActivity main = openLink(link);
        // A newly stored ticket is unread until its screen is opened.
        assertTrue(stored(link).getUnread());
        SubscriptionTicketActivity screen = tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wrapperHeaderZoneToZone).getVisibility());
        // The zone-to-zone header shows the route name, the start zone and the end zone, joined
        // here by |.
        assertEquals("Rīga - Jelgava|A|D", texts(screen, R.id.textRouteLineName, R.id.textZoneFrom, R.id.textZoneTo));
        SubscriptionTicket ticket = stored(link);
        assertFalse(ticket.getUnread());

        // A short idle lets the first code be drawn before it is read.
        idleFor(10);
        byte[] first = aztec(screen, R.id.imageAztec);
        // Five seconds of looper time bring one redraw, whose last field must have grown.
        idleFor(5000);
        byte[] second = aztec(screen, R.id.imageAztec);
        // The 64 decoded bytes are laid out as follows. Bytes 0 to 4 hold day, month, code, day,
        // month. Bytes 27 and 28 hold the zone span as a short, and byte 29 is 1. Bytes 30 to 33
        // hold the ticket id, bytes 34 to 55 the client id, and bytes 56 to 63 a long that rises
        // between draws.
        assertEquals(64, first.length);
        LocalDate today = LocalDate.now(RIGA);
        byte day = (byte) today.getDayOfMonth(), month = (byte) today.getMonthValue();
        // For a daily ticket bought today, the from and to dates are equal; for example, on 7
        // March with code 5 this is {7, 3, 5, 7, 3}.
        assertArrayEquals(new byte[]{day, month, 5, day, month}, Arrays.copyOf(first, 5));
        // A to D is three zones apart, so the span is 3.
        assertEquals(3, ByteBuffer.wrap(first, 27, 2).getShort()); // zones A to D
        assertEquals(1, first[29]);
        assertEquals(ticket.getTicketId(), ByteBuffer.wrap(first, 30, 4).getInt());
        // The client id is 22 characters, and each takes one byte in US-ASCII.
        assertEquals(client, new String(first, 34, 22, StandardCharsets.US_ASCII));
        // ByteBuffer reads big-endian by default, so the byte order matches the code's order.
        assertTrue(ByteBuffer.wrap(second, 56, 8).getLong() > ByteBuffer.wrap(first, 56, 8).getLong());

        // Negative first: cancelling keeps both the screen and the ticket. Positive then deletes
        // the ticket and closes the screen.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(screen.isFinishing());
            assertNotNull(stored(link));
            screen.findViewById(R.id.tvDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idleFor(100);
        }
        assertTrue(screen.isFinishing());
        assertNull(stored(link));
    }

    @Test
    public void stationToStationAndTwoLineHeaders() throws Exception {
        String client = app().getSettings().getClientAppId();
        // Code 6 from station 3 to 4 with duration 1 shows the station-to-station header instead
        // of the zone one, in the monthly list.
        SubscriptionTicketActivity screen = open(buy(3, 4, 6, 1, client), R.id.rvPurchasesTicketTypeMonthly);
        assertEquals(View.GONE, screen.findViewById(R.id.wrapperHeaderZoneToZone).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wrapperHeaderStationToStation).getVisibility());
        assertEquals("Olaine|Jelgava", texts(screen, R.id.textStationFrom, R.id.textStationTo));

        // Code 5 from 3 to 5 crosses two lines, so the two-line header replaces the single-line
        // one.
        screen = open(buy(3, 5, 5, 0, client), R.id.rvPurchasesTicketTypeDaily);
        assertEquals(View.GONE, screen.findViewById(R.id.wrapperSTHeader).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wrapperHeaderTwoLineRide).getVisibility());
        // Olaine (zone C) on the Jelgava line, change at Torņakalns (A), Majori (C) on the Tukums line
        assertEquals("Rīga - Jelgava|C|A|Olaine|Torņakalns", texts(screen, R.id.textRouteLineName1, R.id.textZoneFrom1,
                R.id.textZoneTo1, R.id.textStationFrom, R.id.textStationTo));
        assertEquals("Rīga - Tukums|A|C|Torņakalns|Majori", texts(screen, R.id.textRouteLineName2, R.id.textZoneFrom2,
                R.id.textZoneTo2, R.id.textStationFrom2, R.id.textStationTo2));
    }

    @Test
    public void ticketScreensShowTheIdsOfStationsNotStoredAndCloseForATicketNotStored() throws Exception {
        String client = app().getSettings().getClientAppId();
        // Stores a daily zone ticket and a monthly two-line ticket from 3 to 5.
        String zones = buy(1, 4, 5, 0, client);
        openLink(zones);
        MainActivity main = openLink(buy(3, 5, 5, 1, client));
        // settle lets pending answers arrive before the station rows are deleted.
        settle();
        Realm realm = app().getDatabase();
        realm.beginTransaction();
        realm.where(Station.class).equalTo("id", 2).findFirst().deleteFromRealm(); // the change at Torņakalns
        realm.where(Station.class).equalTo("id", 4).findFirst().deleteFromRealm(); // Jelgava
        realm.commitTransaction();

        SubscriptionTicketActivity screen = tapRow(main, R.id.rvPurchasesTicketTypeMonthly);
        // A station that is no longer stored shows its id instead, so the change at 2 appears as
        // both the end of the first line and the start of the second.
        assertEquals("Olaine|2|2|Majori", texts(screen, R.id.textStationFrom, R.id.textStationTo, R.id.textStationFrom2, R.id.textStationTo2));
        // Switches to the daily list before its row is tapped.
        main.findViewById(R.id.wrapperTicketTypeDaily).performClick();
        screen = tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        // Rīga is still stored and keeps its name, while station 4 now shows as its id.
        assertEquals("Rīga|4", texts(screen, R.id.textStationFrom, R.id.textStationTo));

        // An id 1000 above the stored ticket's id is meant to match no stored ticket, so the
        // fallback screen finishes at once.
        Intent fallback = new Intent(app(), FallbackAztecActivity.class).putExtra("ticket_id", stored(zones).getTicketId() + 1000);
        assertTrue(Robolectric.buildActivity(FallbackAztecActivity.class, fallback).setup().get().isFinishing());
    }

    @Test
    public void ticketDataMissingAFieldIsNotEncoded() throws Exception {
        // Only one of the needed fields is present, so both generators return the empty string
        // rather than a partial code.
        JSONObject partial = new JSONObject().put("subscription_ticket_aztec_date_from_day", "1");
        assertEquals("", TicketGenerator.generateZoneToZoneTicketData(partial, false));
        assertEquals("", TicketGenerator.generateStationToStationTicketData(partial, true));
    }

    @Test
    public void recreatingTheScreenUnderTheBindingDialogDoesNotCrash() throws Exception {
        // A client id other than this install's makes the tap open the binding dialog instead of
        // the ticket screen.
        MainActivity main = openLink(buy(1, 4, 5, 0, "other-device-client-id"));
        tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        // Recreates the activity while the dialog fragment is showing; the test passes if the idle
        // afterwards throws nothing.
        main.recreate();
        idleFor(100);
    }

    @Test
    public void bindingDialogCancelsAndBindsATicketBoughtElsewhere() throws Exception {
        String link = buy(1, 4, 5, 0, "other-device-client-id");
        MainActivity main = openLink(link);
        TicketBindingFragment dialog = tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        // The dialog first states that the ticket is already bound elsewhere.
        assertEquals(main.getString(R.string.ticket_already_bound_title),
                text(dialog.getView().findViewById(R.id.textTicketBoundState)));
        dialog.getView().findViewById(R.id.buttonCancel).performClick();
        idleFor(100);
        // Cancel dismisses the dialog without binding, so the next tap shows it again.
        assertFalse(dialog.isAdded());

        dialog = tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        dialog.getView().findViewById(R.id.buttonBind).performClick();
        // dialog is reassigned, so the lambda needs this effectively final copy.
        TicketBindingFragment shown = dialog;
        idleUntil(() -> !shown.isAdded());
        assertEquals(main.getString(R.string.ticket_binding_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(stored(link).getTicketIsBoundToCurrentRequester());
        assertTrue(backend.servedPaths().contains("/api/ticket/bind"));
        // Once the ticket is bound, the same row opens the ticket screen directly.
        assertEquals(SubscriptionTicketActivity.class, tapRow(main, R.id.rvPurchasesTicketTypeDaily).getClass());
    }

    @Test
    public void bindRefusedWhenNoMovesAreLeftAndUnderstoodDeletes() throws Exception {
        String link = buy(1, 4, 5, 0, "other-device-client-id");
        MainActivity main = openLink(link);
        TicketBindingFragment dialog = tapRow(main, R.id.rvPurchasesTicketTypeDaily);
        Uri u = Uri.parse(link);
        // Binding from three other client ids directly on the backend uses up the ticket's moves,
        // so the app's own bind is refused.
        for (String other : new String[]{"second", "third", "fourth"}) {
            // openStream sends a plain GET, and closing it at once is enough because only the
            // server's side effect matters.
            new URL(backend.url() + "/api/ticket/bind?purchase=" + u.getQueryParameter("p") + "&ticket="
                    + u.getQueryParameter("t") + "&client_app_id=" + other).openStream().close();
        }
        dialog.getView().findViewById(R.id.buttonBind).performClick();
        View notBindable = dialog.getView().findViewById(R.id.formStateNotBindable);
        idleUntil(() -> notBindable.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.ticket_binding_unsuccessful), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(link).getTicketIsBoundToCurrentRequester());

        dialog.getView().findViewById(R.id.buttonUnderstood).performClick();
        // Understood deletes the ticket at once, before any idling.
        assertNull(stored(link));
        idleFor(100);
        assertFalse(dialog.isAdded());
        // With the only daily ticket gone, the daily list shows its empty state.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlTicketTypeDailyNoTickets).getVisibility());
    }

    @Test
    public void controlCodeOfFiveDigitsOpensTheFallbackCode() throws Exception {
        // A station-to-station daily ticket from 3 to 4, bound to this install.
        String link = buy(3, 4, 6, 0, app().getSettings().getClientAppId());
        SubscriptionTicketActivity screen = open(link, R.id.rvPurchasesTicketTypeDaily);
        screen.findViewById(R.id.wrapperTicketNotRecognized).performClick();
        Activity code = next(screen);
        // Clears whatever the code screen started on opening, so the later check sees only starts
        // caused by the keys.
        shadowOf(code).clearNextStartedActivities();
        // Typing 0, 1, 2, 9 gives four digits, too few for Done. Backspace drops the 9, 3 fills
        // slot 3, and Done is still refused.
        int[] keys = {R.id.wrapperControlCodeInput0, R.id.wrapperControlCodeInput1, R.id.wrapperControlCodeInput2,
                R.id.wrapperControlCodeInput9, R.id.wrapperControlCodeInputDone, R.id.wrapperControlCodeInputBackspace,
                R.id.wrapperControlCodeInput3, R.id.wrapperControlCodeInputDone};
        for (int key : keys) {
            tap(code, key);
        }
        // Done with four digits starts nothing.
        assertNull(shadowOf(code).getNextStartedActivity());
        ViewGroup slots = code.findViewById(R.id.wrapperControlCodeRepresentation);
        assertEquals("3", text(slots.getChildAt(3)));
        tap(code, R.id.wrapperControlCodeInput4);
        // A sixth digit is ignored: slot 4 keeps the 4, so the code is 01234.
        tap(code, R.id.wrapperControlCodeInput6);
        assertEquals("4", text(slots.getChildAt(4)));
        tap(code, R.id.wrapperControlCodeInputDone);

        Activity fallback = next(code);
        // The fallback code is 61 bytes. Bytes 27 and 28 hold from station 3, bytes 29 and 30 hold
        // to station 4, and bytes 32 to 35 hold the ticket id.
        byte[] data = aztec(fallback, R.id.imageFallbackAztec);
        assertEquals(61, data.length);
        assertEquals(3, ByteBuffer.wrap(data, 27, 2).getShort());
        assertEquals(4, ByteBuffer.wrap(data, 29, 2).getShort());
        assertEquals(Long.parseLong(Uri.parse(link).getQueryParameter("t")), ByteBuffer.wrap(data, 32, 4).getInt());
        // Bytes 58 to 60 hold the typed code as a 24-bit big-endian number, so 01234 reads as
        // 1234.
        assertEquals(1234, ((data[58] & 0xff) << 16) | ((data[59] & 0xff) << 8) | (data[60] & 0xff));
    }

    // ----- helpers -----

    /** Pays on the stand-in's buy page for a subscription ticket; returns the ticket's link. */
    private String buy(int from, int to, int code, int duration, String client) {
        // Map.of rejects null values and duplicate keys, so client must not be null. start is
        // today in Riga time, and count 1 buys one ticket.
        Map<String, String> form = Map.of("kind", "subscription", "from", "" + from, "to", "" + to, "lang", "en",
                "client_app_id", client, "duration", "" + duration, "code", "" + code,
                "start", LocalDate.now(RIGA).toString(), "type", "1", "count", "1");
        backend.setPaymentAccepted(true);
        Uri paid = Uri.parse(backend.pay(form));
        // The link is the backend's /ticket path, with p the merchant reference and t the ticket
        // id; stored later parses t as one long.
        return backend.url() + "/ticket?p=" + paid.getQueryParameter("_merchantRef") + "&t="
                + paid.getQueryParameter("contains_subscription_tickets");
    }

    /** Opens the link into the launcher and the main screen it leads to; returns the main screen. */
    private MainActivity openLink(String link) throws Exception {
        // The ACTION_VIEW intent with BROWSABLE is resolved against the manifest, as a link tapped
        // in a browser would be. It is then given that activity's class so launch can build it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity intro = launch(view).get();
        // The ticket is stored while the intro waits, and 2100 ms of looper time then hands over
        // to the main screen.
        idleUntil(() -> stored(link) != null);
        idleFor(2100);
        return next(intro);
    }

    /** Taps the ticket's row in the list: returns the screen the tap started, else the binding dialog shown. */
    @SuppressWarnings("unchecked")
    private <T> T tapRow(MainActivity main, int list) throws Exception {
        RecyclerView rows = main.findViewById(list);
        // The rows fill after the page loads, and a short idle lays them out so child 0 exists.
        idleUntil(() -> rows.getAdapter().getItemCount() > 0);
        idleFor(100);
        // Earlier starts are cleared so that any start found after the tap belongs to the tap.
        shadowOf(main).clearNextStartedActivities();
        rows.getChildAt(0).performClick();
        idleFor(100);
        Intent started = shadowOf(main).getNextStartedActivity();
        // A started activity wins, and only when nothing was started is the binding dialog
        // searched for. A wrong T fails with a ClassCastException at the caller.
        if (started != null) return (T) launch(started).get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TicketBindingFragment) return (T) f;
        }
        throw new AssertionError("the tap opened nothing");
    }

    /**
     * Only suits tickets bound to this install, whose tap starts the ticket screen.
     */
    private SubscriptionTicketActivity open(String link, int list) throws Exception {
        return tapRow(openLink(link), list);
    }

    private SubscriptionTicket stored(String link) {
        long id = Long.parseLong(Uri.parse(link).getQueryParameter("t"));
        // Returns null once the ticket is deleted, which the delete checks rely on.
        return app().getDatabase().where(SubscriptionTicket.class).equalTo("ticketId", id).findFirst();
    }

    private static void tap(Activity a, int id) {
        View key = a.findViewById(id);
        // The key gets a down event and then, 10 ms later, an up event, both at (5, 5) inside it.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static String texts(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        // Puts | between the texts and none before the first, so the Olaine and Jelgava views give
        // "Olaine|Jelgava".
        for (int id : ids) b.append(b.length() > 0 ? "|" : "").append(text(a.findViewById(id)));
        return b.toString();
    }

    /** The bytes the Aztec code shown in the image view holds, read back with zxing. */
    private static byte[] aztec(Activity a, int id) throws Exception {
        // The image must hold a BitmapDrawable, or the cast throws.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the ARGB pixels into black and white for AztecReader, and decode
        // throws if no code is found.
        String text = new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the code's raw bytes come back
        // unchanged.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
