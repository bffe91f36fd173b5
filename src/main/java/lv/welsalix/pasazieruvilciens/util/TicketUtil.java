/*
 * Keeps the purchases, single-use tickets and subscription tickets stored in Realm in step with
 * the ticket server. Read helpers query the Realm passed in, and each write helper wraps its
 * changes in one beginTransaction/commitTransaction pair, so it must not be called while that
 * Realm is already in a transaction. The network helpers queue Volley requests on the App's queue,
 * parse the answer and store it through app.getDatabase(). They report back by posting a Runnable
 * on the caller's Handler, first putting any result into a RunnableWithData's data field. PDF
 * downloads report failure only through a local broadcast.
 */
package lv.welsalix.pasazieruvilciens.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.database.Ticket;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripItem;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;
import lv.welsalix.pasazieruvilciens.objects.TripItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores, reads and deletes purchases and subscription tickets, and talks to the ticket backend.
 * Every request callback is posted on the handler the caller passes.
 */
public class TicketUtil {

    /**
     * Format of a purchase's sell_time, e.g. "2024-05-01 14:30:00".
     */
    public static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Counts by loading the matching results and taking their size; the result is 0 when nothing
     * is unread.
     */
    public static int countUnreadPurchases(Realm realm) {
        return realm.where(Purchase.class).equalTo("unread", true).findAll().size();
    }

    public static int countUnreadSubscriptionTickets(Realm realm) {
        return realm.where(SubscriptionTicket.class).equalTo("unread", true).findAll().size();
    }

    /**
     * Returns Realm's own query results, so the list stays tied to the Realm instance passed in.
     */
    public static List<SubscriptionTicket> getAllSubscriptionTickets(Realm realm) {
        return realm.where(SubscriptionTicket.class).findAll();
    }

    /**
     * Tickets with ticketDurationType 0.
     */
    public static List<SubscriptionTicket> getDailySubscriptionTickets(Realm realm) {
        return realm.where(SubscriptionTicket.class).equalTo("ticketDurationType", SubscriptionTicketModel.SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_DAILY).findAll();
    }

    /**
     * Tickets with ticketDurationType 1.
     */
    public static List<SubscriptionTicket> getMonthlySubscriptionTickets(Realm realm) {
        return realm.where(SubscriptionTicket.class).equalTo("ticketDurationType", SubscriptionTicketModel.SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_MONTHLY).findAll();
    }

    /**
     * Newest purchase first. Purchases are stored only by loadPurchase, for the single-use tickets
     * they hold (subscription tickets are stored on their own).
     */
    public static List<Purchase> getPurchasesForSingleUseTicketRepresentation(Realm realm) {
        return realm.where(Purchase.class).sort("purchaseDateTimeCAL", Sort.DESCENDING).findAll();
    }

    public static void setPurchaseToRead(String guid, Realm realm) {
        // Marks every stored purchase with this guid. An unknown guid still opens and commits an
        // empty transaction.
        realm.beginTransaction();
        for (Purchase purchase : realm.where(Purchase.class).equalTo("guid", guid).findAll()) {
            purchase.setUnread(false);
        }
        realm.commitTransaction();
    }

    /**
     * Deletes the purchase, its tickets and its PDF. The PDF lies in the app's files directory,
     * which is also where the default Realm keeps its file.
     */
    public static void deletePurchase(String guid, Realm realm) {
        realm.beginTransaction();
        // Tickets are removed by purchaseGuid before the purchase itself, both in the same
        // transaction, so no ticket is left pointing at a deleted purchase.
        realm.where(Ticket.class).equalTo("purchaseGuid", guid).findAll().deleteAllFromRealm();
        realm.where(Purchase.class).equalTo("guid", guid).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // The file is removed only after the commit and the result of delete is ignored, so a
        // missing PDF does not count as an error.
        new File(realm.getConfiguration().getRealmDirectory(), guid + ".pdf").delete();
    }

    public static void setSubscriptionTicketToRead(long ticketId, Realm realm) {
        realm.beginTransaction();
        for (SubscriptionTicket ticket : realm.where(SubscriptionTicket.class).equalTo("ticketId", ticketId).findAll()) {
            ticket.setUnread(false);
        }
        realm.commitTransaction();
    }

    public static void deleteSubscriptionTicket(long ticketId, Realm realm) {
        realm.beginTransaction();
        realm.where(SubscriptionTicket.class).equalTo("ticketId", ticketId).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    public static void setTicketBoundToThisDevice(long ticketId, Realm realm) {
        realm.beginTransaction();
        for (SubscriptionTicket ticket : realm.where(SubscriptionTicket.class).equalTo("ticketId", ticketId).findAll()) {
            // Both flags change together: the ticket becomes bound to this requester and, at the
            // same time, no longer counts as unbound.
            ticket.setTicketIsBoundToCurrentRequester(true);
            ticket.setTicketIsNotBoundToAnyClient(false);
        }
        realm.commitTransaction();
    }

    /**
     * The buy page for the language ("lv", "en" or "ru"); an empty string when there is none.
     */
    public static String getTicketUrl(TripItem trip, String lang) {
        // Stays null when parsing fails or the trip is neither kind, and is turned into an empty
        // string on return.
        String url = null;
        if (trip instanceof SimpleTripItem) {
            try {
                // optString gives an empty string for a missing language. With
                // {"lv":"a","en":"b"}, lang "ru" yields "" while lang "en" yields "b".
                url = new JSONObject(((SimpleTripItem) trip).getTicketUrls()).optString(lang);
            } catch (JSONException e) {
                // Text that is not valid JSON lands here, and the method then returns an empty
                // string.
                e.printStackTrace();
            }
        } else if (trip instanceof JoinedTripItem) {
            JoinedTripItem joined = (JoinedTripItem) trip;
            // Any lang other than "en" or "ru" falls back to the Latvian link, the same rule
            // LocalizedString.get uses.
            url = "en".equals(lang) ? joined.getBuyTicketUrlEN()
                    : "ru".equals(lang) ? joined.getBuyTicketUrlRU() : joined.getBuyTicketUrlLV();
        }
        return url != null ? url : "";
    }

    /**
     * The purchase's PDF, "<guid>.pdf" in the app's files directory.
     */
    public static File getTicketFile(Context context, String guid) {
        return new File(context.getFilesDir(), guid + ".pdf");
    }

    /**
     * Fetches one subscription ticket, stores it and posts onSuccess with the stored ticket in
     * data. Any failure posts onError.
     */
    public static void getTicketData(final App app, final String purchaseGuid, String ticketId, final boolean checkIfRead,
                                     final Handler handler, final GeneralUtils.RunnableWithData onSuccess, final Runnable onError) {
        // The ticket is addressed by purchase guid, ticket id and the client app id held in the
        // App's settings.
        String url = RLinks.getSubscriptionTicket(purchaseGuid, ticketId, app.getSettings().getClientAppId());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The ticket must lie under a "data" object; if that object is absent, a
                    // JSONException is thrown and the call ends in onError.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    SubscriptionTicket ticket = DataParser.parseSubscriptionTicket(app.getDatabase(), data, purchaseGuid, checkIfRead);
                    // A null from the parser means the ticket could not be built, so nothing is
                    // stored.
                    if (ticket == null) {
                        handler.post(onError);
                    } else {
                        app.getDatabase().beginTransaction();
                        // data receives the managed copy that Realm returns, not the parsed
                        // object, and it is set before the post so onSuccess can read it.
                        onSuccess.data = app.getDatabase().copyToRealmOrUpdate(ticket);
                        app.getDatabase().commitTransaction();
                        handler.post(onSuccess);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(onError);
                }
            }
        }, postOnError(handler, onError));
        app.getQueue().add(request);
    }

    /**
     * Fetches the purchase and its single-use tickets and stores them.
     */
    public static void loadPurchase(final App app, final String guid, final Handler handler,
                                    final Runnable onSuccess, final Runnable onError) {
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getPurchase(guid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The purchase and its tickets are parsed from the same response body. If either
                // comes back null, nothing is stored and onError is posted.
                Purchase purchase = DataParser.parsePurchase(response, guid);
                List<Ticket> tickets = DataParser.parseTickets(response, guid);
                if (purchase == null || tickets == null) {
                    handler.post(onError);
                } else {
                    Realm realm = app.getDatabase();
                    // The purchase and all its tickets are written in one transaction, so a reader
                    // never sees a purchase without its tickets.
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(purchase);
                    for (Ticket ticket : tickets) {
                        realm.copyToRealmOrUpdate(ticket);
                    }
                    realm.commitTransaction();
                    handler.post(onSuccess);
                }
            }
        }, postOnError(handler, onError));
        app.getQueue().add(request);
    }

    /**
     * Saves the purchase's PDF to getTicketFile. On failure sends the local broadcast
     * "failed_save_ticket" with the guid in "ticket_uuid".
     */
    public static void downloadTicket(final App app, final String guid) {
        // A raw byte request, so the PDF is saved exactly as received. Its error listener turns
        // network failures into the same broadcast used for write failures.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, RLinks.getTicketPdf(guid), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendFailedSaveTicket(app, guid);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Passes the body bytes through untouched, with Volley's cache entry derived from
                // the response headers.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                try {
                    // Overwrites any earlier PDF for this guid, at the same path deletePurchase
                    // later removes.
                    FileOutputStream out = new FileOutputStream(getTicketFile(app, guid));
                    out.write(response);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    sendFailedSaveTicket(app, guid);
                }
            }
        };
        app.getQueue().add(request);
    }

    /**
     * GETs url and posts onSuccess with the server's JSON answer in data.
     */
    public static void makeTicketBindRequest(App app, String url, final Handler handler,
                                             final GeneralUtils.RunnableWithData onSuccess, final Runnable onError) {
        // A GET with no request body. Volley parses the reply into a JSONObject, and a reply that
        // is not a JSON object goes to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Set before the post so the Runnable sees the answer when it runs on the
                // handler's thread.
                onSuccess.data = response;
                handler.post(onSuccess);
            }
        }, postOnError(handler, onError));
        app.getQueue().add(request);
    }

    /**
     * Shared by the network helpers: the VolleyError is dropped and only onError is posted, so
     * callers cannot tell a network failure from a server error.
     */
    private static Response.ErrorListener postOnError(final Handler handler, final Runnable onError) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.post(onError);
            }
        };
    }

    private static void sendFailedSaveTicket(Context context, String guid) {
        Intent intent = new Intent("failed_save_ticket");
        intent.putExtra("ticket_uuid", guid);
        // Only receivers registered with LocalBroadcastManager for the action "failed_save_ticket"
        // get this; system-wide receivers do not.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
