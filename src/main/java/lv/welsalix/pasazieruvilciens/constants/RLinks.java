/*
 * Builds the backend request URLs as strings from one shared base address. Every public getter
 * goes through api, which parses the current base, adds "api/" plus the endpoint path, then adds
 * query parameters in the order written. Uri.Builder percent-encodes the parameter values. base is
 * a static field read on every call, so setBase changes each URL built after it but not strings
 * already returned. The two trip getters share one helper and differ only in their path.
 */
package lv.welsalix.pasazieruvilciens.constants;

import android.net.Uri;

/**
 * Builds every backend URL on one base address. The base comes from the system property
 * "rlinks.base" and can be changed with setBase.
 */
public class RLinks {
    /**
     * Read once when the class is initialized; a set "rlinks.base" system property takes
     * precedence over the built-in local default.
     */
    private static String base = System.getProperty("rlinks.base", "http://localhost:8080");

    /**
     * Not checked here; the next api call uses the value as is.
     */
    public static void setBase(String baseUrl) {
        base = baseUrl;
    }

    /**
     * appendEncodedPath does not encode the path, so "ticket/bind" becomes two segments. For
     * example, the path "stations" gives the base followed by "/api/stations".
     */
    private static Uri.Builder api(String path) {
        return Uri.parse(base).buildUpon().appendEncodedPath("api/" + path);
    }

    public static String getEmergency() {
        return api("emergency").build().toString();
    }

    /**
     * The device id, push token, language and user id are each encoded as query values, so
     * reserved characters in a token are kept intact.
     */
    public static String getSubscribe(String deviceId, String pushToken, String lang, String userId) {
        return api("subscribe").appendQueryParameter("device", deviceId).appendQueryParameter("token", pushToken)
                .appendQueryParameter("lang", lang).appendQueryParameter("user", userId).build().toString();
    }

    public static String getStations() {
        return api("stations").build().toString();
    }

    public static String getZones() {
        return api("zones").build().toString();
    }

    /**
     * Example: getTrip(12, 34, date, device) gives ".../api/trips?from=12&to=34&date=…&device=…".
     */
    public static String getTrip(int fromId, int toId, String date, String deviceId) {
        return trip("trips", fromId, toId, date, deviceId);
    }

    public static String getJoinedTrip(int fromId, int toId, String date, String deviceId) {
        return trip("joined-trips", fromId, toId, date, deviceId);
    }

    /**
     * Station ids are written in decimal, followed by the date and device values.
     */
    private static String trip(String path, int fromId, int toId, String date, String deviceId) {
        return api(path).appendQueryParameter("from", String.valueOf(fromId)).appendQueryParameter("to", String.valueOf(toId))
                .appendQueryParameter("date", date).appendQueryParameter("device", deviceId).build().toString();
    }

    public static String getRoute(int fromId, int toId, int routeId, String lang) {
        return api("route").appendQueryParameter("from", String.valueOf(fromId)).appendQueryParameter("to", String.valueOf(toId))
                .appendQueryParameter("route", String.valueOf(routeId)).appendQueryParameter("lang", lang).build().toString();
    }

    /**
     * The parameter names differ from the argument names: startId is sent as "from", endId as
     * "to", transferId as "transfer", and the two leg route ids as "leg1" and "leg2".
     */
    public static String getJoinedRoute(int startId, int endId, String lang, int transferId, int leg1RouteId, int leg2RouteId) {
        return api("joined-route").appendQueryParameter("from", String.valueOf(startId)).appendQueryParameter("to", String.valueOf(endId))
                .appendQueryParameter("lang", lang).appendQueryParameter("transfer", String.valueOf(transferId))
                .appendQueryParameter("leg1", String.valueOf(leg1RouteId)).appendQueryParameter("leg2", String.valueOf(leg2RouteId)).build().toString();
    }

    public static String getSubscribeTrain(String deviceId, String pushToken, String trainNr, String lang, String userId) {
        return api("subscribe-train").appendQueryParameter("device", deviceId).appendQueryParameter("token", pushToken)
                .appendQueryParameter("train", trainNr).appendQueryParameter("lang", lang).appendQueryParameter("user", userId)
                .build().toString();
    }

    /**
     * Takes the same device, token and train parameters as getSubscribeTrain, without lang and
     * user.
     */
    public static String getUnsubscribeTrain(String deviceId, String pushToken, String trainNr) {
        return api("unsubscribe-train").appendQueryParameter("device", deviceId).appendQueryParameter("token", pushToken)
                .appendQueryParameter("train", trainNr).build().toString();
    }

    /**
     * Already carries a query string: the caller appends "&purchase=…&ticket=…&client_app_id=…".
     */
    public static String getBindTicket() {
        return api("ticket/bind").appendQueryParameter("v", "1").build().toString();
    }

    public static String getPurchase(String purchaseGuid) {
        return api("purchase").appendQueryParameter("guid", purchaseGuid).build().toString();
    }

    public static String getTicketPdf(String purchaseGuid) {
        return api("ticket/pdf").appendQueryParameter("guid", purchaseGuid).build().toString();
    }

    /**
     * The short names p and t carry the purchase guid and the ticket id.
     */
    public static String getSubscriptionTicket(String purchaseGuid, String ticketId, String clientAppId) {
        return api("ticket/subscription").appendQueryParameter("p", purchaseGuid).appendQueryParameter("t", ticketId)
                .appendQueryParameter("client_app_id", clientAppId).build().toString();
    }
}
