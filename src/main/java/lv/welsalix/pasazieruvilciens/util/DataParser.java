/*
 * Turns JSON response strings into the app's data objects: stations and zones are upserted into a
 * Realm database, while trip lists, a full route, emergency messages, tickets, subscription
 * tickets and purchases come back as plain objects. Six of the parsers accept a payload only when
 * "api_code_text" equals "OK" and read it from "data"; the ticket, subscription and purchase
 * parsers read their fields directly. JSON errors are printed, and depending on the method they
 * leave a partial list, return null or cancel the Realm transaction, so callers must handle each
 * case. The two trip parsers end with a pass that flags near departures as closest.
 */
package lv.welsalix.pasazieruvilciens.util;

import android.text.TextUtils;
import android.util.Log;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import lv.welsalix.pasazieruvilciens.custom.Message;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.database.Ticket;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.objects.CompleteRoute;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripItem;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripTexts;
import lv.welsalix.pasazieruvilciens.objects.Route;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

    /**
     * Copies every station in an OK response into Realm within one transaction, purges stations
     * flagged deleted, then queries all stored stations sorted by name. The returned list
     * therefore also holds stations saved by earlier calls, and it is a Realm query result tied to
     * this Realm instance and its thread.
     */
    public static List<Station> parseStations(String data, Realm realm) {
        try {
            // The transaction opens before parsing so the catch block can cancel it: a JSON error
            // midway discards every station copied so far in this call.
            realm.beginTransaction();
            JSONObject mainObj = new JSONObject(data);

            String code_text = mainObj.getString("api_code_text");

            // With any other code the loop is skipped, an empty transaction commits and the method
            // still returns the stations already stored.
            if (code_text.equals("OK")) {
                //dabūnam Data no main DataObj
                JSONArray dataArray = mainObj.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    // Each element becomes a fresh Station that copyToRealmOrUpdate matches on its
                    // primary key, so a station sent again replaces the stored copy rather than
                    // adding a second one.
                    Station station = new Station();

                    JSONObject stationObj = dataArray.getJSONObject(i);

                    //parsējam station objektu
                    station.setId(stationObj.getInt("id"));
                    station.setName(stationObj.getString("name"));
                    station.setCircleId(stationObj.getInt("circleId"));
                    station.setZoneId(stationObj.getString("zoneId"));
                    station.setZoneName(stationObj.getString("zone_name"));
                    station.setLatitude(stationObj.getDouble("latitude"));
                    station.setLongitude(stationObj.getDouble("longitude"));
                    station.setIsDeleted(stationObj.getBoolean("deleted"));

                    //linked stations - komatiem atdalīti id
                    String linked_st = "";
                    JSONArray linkedArray = stationObj.getJSONArray("linkedStations");
                    // Builds a comma-joined id string with a trailing comma: linked stationIds 12
                    // and 15 give "12,15,", and with no linked stations the string stays empty.
                    for (int k=0; k<linkedArray.length(); k++) {

                        linked_st = linked_st.concat(linkedArray.getJSONObject(k).getString("stationId")).concat(",");
                    }
                    station.setLinkedStations(linked_st);

                    station.setNameNormalized(StringUtil.normalize(stationObj.getString("name")));

                    //beigās pievienojam vai update
                    realm.copyToRealmOrUpdate(station);

                }
            }

            //commitojam transaction
            realm.commitTransaction();

        } catch (JSONException e) {
            e.printStackTrace();
            realm.cancelTransaction();
        }

        // Runs whether the transaction committed or was cancelled, so stored stations carrying the
        // deleted flag are purged even when this response failed to parse.
        cleanUpStations(realm);

        // dabon stacijas no DB
        return realm.where(Station.class).sort("name").findAll();
    }

    /**
     * Deletes every stored station whose deleted flag is set, in a transaction of its own;
     * parseStations calls it only after its own transaction has ended, because Realm does not
     * allow nested transactions.
     */
    private static void cleanUpStations(Realm realm) {
        List<Station> stations = realm.where(Station.class).findAll();
        realm.beginTransaction();
        // Walked from the end: deleting shrinks the live results, so no later station is skipped.
        for(int i=stations.size()-1; i>=0; i--){
            Station s = stations.get(i);
            if(s.isDeleted()){
                s.deleteFromRealm();
                realm.copyToRealmOrUpdate(s);
            }
        }
        realm.commitTransaction();
    }


    /**
     * Builds one JoinedTripItem per element of "data", in response order. A JSON error stops
     * parsing but keeps the items already added, so the list may be partial; a non-OK code or
     * unparseable text gives an empty list. The closest flags are then set on whatever was parsed.
     */
    public static List<JoinedTripItem> parseJoinedTripItems(String data) {
        List<JoinedTripItem> data_list = new ArrayList<>();

        try {
            JSONObject mainObj = new JSONObject(data);

            String code_text = mainObj.getString("api_code_text");

            if (code_text.equals("OK")) {
                //dabūnam Data no main DataObj
                JSONArray dataArray = mainObj.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject trip_item = dataArray.getJSONObject(i);
                    JoinedTripItem item = new JoinedTripItem();

                    item.setTransfer(trip_item.getBoolean("transfer"));
                    item.setTransferPlaceName(trip_item.getString("transferPlaceName"));
                    item.setTransferArriveTime(trip_item.getString("transferArriveTime"));
                    item.setTransferPlaceId(trip_item.getInt("transferPlaceId"));
                    item.setTransferLeaveTime(trip_item.getString("transferLeaveTime"));
                    item.setStartStationId(trip_item.getInt("startStationId"));
                    item.setStartStationName(trip_item.getString("startStationName"));
                    item.setStartTrainNumber(trip_item.getString("startTrainNumber"));
                    item.setStartTime(trip_item.getString("startTime"));
                    item.setEndStationId(trip_item.getInt("endStationId"));
                    item.setEndStationName(trip_item.getString("endStationName"));
                    item.setEndTrainNumber(trip_item.getString("endTrainNumber"));
                    item.setEndTime(trip_item.getString("endTime"));
                    item.setTotalPrice(trip_item.getString("totalPrice"));
                    item.setDeparture(trip_item.getLong("departure"));
                    item.setArrival(trip_item.getLong("arrival"));
                    item.setLeg1routeId(trip_item.getInt("leg1routeId"));
                    item.setLeg2routeId(trip_item.getInt("leg2routeId"));
                    item.setHasDiscount(trip_item.getInt("hasDiscount"));
                    item.setTicketUrl(trip_item.getString("ticketUrl"));
                    item.setTicketUrlIframe(trip_item.getString("ticketUrlIframe"));
                    // isNull is true both for a JSON null and for a missing key, so either case
                    // stores -1 instead of throwing.
                    int rNumber = trip_item.isNull("roadNumber") ? -1 : trip_item.getInt("roadNumber");
                    item.setRoadNumber(rNumber);
                    // optJSONObject yields null when the key is missing or not an object, and that
                    // null is what JoinedTripTexts.from receives.
                    JoinedTripTexts texts = JoinedTripTexts.from(trip_item.optJSONObject("joinedTripTexts"));
                    item.setJoinedTripTexts(texts);

                    //parses ticket url
                    if (trip_item.has("ticketUrlIframeLangs")) {
                        // Only presence of the language object is checked: once it exists it must
                        // hold "lv", "en" and "ru", or getString throws and this item and all
                        // later ones are dropped.
                        item.setBuyTicketUrlLV(trip_item.getJSONObject("ticketUrlIframeLangs").getString("lv"));
                        item.setBuyTicketUrlEN(trip_item.getJSONObject("ticketUrlIframeLangs").getString("en"));
                        item.setBuyTicketUrlRU(trip_item.getJSONObject("ticketUrlIframeLangs").getString("ru"));
                    }

                    data_list.add(item);
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // ši metode nodod objektam isClosest vērtību
        long current_time_long = System.currentTimeMillis() / 1000;
        // Now is taken in whole seconds and subtracted from each departure; only gaps strictly
        // above zero and below 10000000 qualify. An item is flagged when its gap beats the
        // smallest gap seen so far, so gaps 500, 300 and 400 in that order flag the first two and
        // not the third; list order decides which items end up flagged.
        long closest = 10000000;
        for (int i = 0; i < data_list.size(); i++) {

            if ((data_list.get(i).getDeparture() - current_time_long) < closest
                    && (data_list.get(i).getDeparture() - current_time_long) > 0) {
                closest = data_list.get(i).getDeparture() - current_time_long;
                data_list.get(i).setIsClosest(true);
            } else {
                data_list.get(i).setIsClosest(false);
            }
        }

        return data_list;
    }

    /**
     * Builds one SimpleTripItem per element of "data", with the same partial-list result on JSON
     * errors as parseJoinedTripItems. Here roadNumber is the only optional field; every other key,
     * including the language URL object, must be present.
     */
    public static List<SimpleTripItem> parseTripItems(String data) {

        List<SimpleTripItem> data_list = new ArrayList<>();

        try {
            JSONObject mainObj = new JSONObject(data);

            String code_text = mainObj.getString("api_code_text");

            if (code_text.equals("OK")) {
                //dabūnam Data no main DataObj
                JSONArray dataArray = mainObj.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject trip_item = dataArray.getJSONObject(i);

                    SimpleTripItem item = new SimpleTripItem();

                    item.setName(trip_item.getString("name"));
                    item.setScheduleId(trip_item.getInt("sheduleId"));
                    item.setTrainNr(trip_item.getString("trainNr"));
                    item.setPrice(trip_item.getString("price"));
                    item.setDeparture(trip_item.getLong("departure"));
                    item.setArrival(trip_item.getLong("arrival"));
                    item.setComfort(trip_item.getBoolean("comfort"));
                    item.setBus(trip_item.getBoolean("bus"));
                    item.setChanges(trip_item.getBoolean("changes_in10days"));
                    item.setSpeed(trip_item.getBoolean("speed"));
                    item.setGetRouteId(trip_item.getInt("getRouteId"));
                    item.setHasDiscount(trip_item.getInt("hasDiscount"));
                    item.setIsSubscribed(trip_item.getBoolean("subscribed"));

                    item.setTicketUrl(trip_item.getString("ticketUrl"));
                    item.setTicketUrlIframe(trip_item.getString("ticketUrlIframe"));
                    int rNumber = trip_item.isNull("roadNumber") ? -1 : trip_item.getInt("roadNumber");
                    item.setRoadNumber(rNumber);


                    // The language URL object is kept as its JSON text rather than split into
                    // fields; a missing object throws and ends the parse.
                    String url_langs = trip_item.getJSONObject("ticketUrlIframeLangs").toString();
                    item.setTicketUrls(url_langs);
                    // Only the integer 1 marks the trip as sellable; 0 or any other value gives
                    // false.
                    boolean sell_ticket = trip_item.getInt("sell_ticket") == 1;
                    item.setSellTicket(sell_ticket);

                    data_list.add(item);
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // ši metode nodod objektam isClosest vērtību
        long current_time_long = System.currentTimeMillis() / 1000;
        // Same closest-departure pass as in parseJoinedTripItems, applied to this list.
        long closest = 10000000;
        for (int i = 0; i < data_list.size(); i++) {

            if ((data_list.get(i).getDeparture() - current_time_long) < closest
                    && (data_list.get(i).getDeparture() - current_time_long) > 0) {
                closest = data_list.get(i).getDeparture() - current_time_long;
                data_list.get(i).setIsClosest(true);
            } else {
                data_list.get(i).setIsClosest(false);
            }
        }

        return data_list;
    }


    /**
     * Upserts every zone in an OK response inside one transaction and returns nothing; a JSON
     * error cancels the transaction, discarding zones copied in this call. Unlike stations, zones
     * flagged deleted are stored with the flag and are not removed here.
     */
    public static void parseZones(String data, Realm realm) {

        try {
            realm.beginTransaction();
            JSONObject mainObj = new JSONObject(data);

            String code_text = mainObj.getString("api_code_text");

            if (code_text.equals("OK")) {
                //dabūnam Data no main DataObj
                JSONArray dataArray = mainObj.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    Zone zone = new Zone();

                    JSONObject zoneObj = dataArray.getJSONObject(i);

                    //parsējam zone objektu
                    zone.setId(zoneObj.getInt("id"));
                    zone.setName(zoneObj.getString("name"));
                    zone.setColor(zoneObj.getString("color"));
                    zone.setDeleted(zoneObj.getBoolean("deleted"));
                    // optBoolean returns false when "isNoZone" is absent, so a missing key stores
                    // false.
                    zone.setIsNozone(zoneObj.optBoolean("isNoZone"));

                    //beigās pievienojam vai update
                    realm.copyToRealmOrUpdate(zone);

                }
            }

            //commitojam transaction
            realm.commitTransaction();

        } catch (JSONException e) {
            e.printStackTrace();
            realm.cancelTransaction();
        }

    }


    /**
     * Returns null unless the code is OK. Once past that check the route object exists, so a JSON
     * error inside "data" or a route entry returns the partly filled route instead of null, with
     * stops unset if the error came before the loop finished.
     */
    public static CompleteRoute parseCompleteRoute(String data) {
        CompleteRoute route = null;
        try {
            JSONObject full_json = new JSONObject(data);
            String code_text = full_json.getString("api_code_text");

            if (code_text.equals("OK")) {

                route = new CompleteRoute();
                //set complete route information
                JSONObject data_obj = full_json.getJSONObject("data");

                route.setDiscount(data_obj.getInt("discount"));
                String ticketUrl = data_obj.getString("url_ticket");
                route.setTicketUrl(ticketUrl);

                // An absent or non-boolean "are_changes" ends up false.
                boolean areChanges = data_obj.has("are_changes") && data_obj.optBoolean("are_changes");
                route.setAre_changes(areChanges);
                // optString gives an empty string when "updates" or "updates_url" is missing.
                route.setUpdates(data_obj.optString("updates"));
                route.setUpdates_url(data_obj.optString("updates_url"));

                JSONArray route_array = data_obj.getJSONArray("route");

                List<Route> usefulStations = new ArrayList<>();
                for (int j = 0; j < route_array.length(); j++) {
                    //GET ROUTE STATION
                    JSONObject routeObj = route_array.getJSONObject(j);

                    Route curr_route = new Route();
                    curr_route.setColor(routeObj.optString("color"));
                    curr_route.setInRoute(routeObj.optBoolean("inRoute"));
                    curr_route.setSize(routeObj.optInt("size"));
                    curr_route.setTitle(routeObj.optString("title"));
                    curr_route.setTime(routeObj.optString("time"));
                    curr_route.setType(routeObj.optString("type"));
                    curr_route.setChangeToBus(routeObj.optBoolean("changeToBus"));
                    curr_route.setIsBusStop(routeObj.optBoolean("busStop"));
                    //nezonas pieturas
                    curr_route.setIsNozone(routeObj.optBoolean("noZone"));
                    curr_route.setBusStopText(routeObj.optString("busStopText"));

                    // saglabā tikai tās, kas tiešām ir routē
                    if (curr_route.isInRoute()) {
                        // Only entries with inRoute true are kept, in response order: a route
                        // array of ten entries with four in route yields four stops, and an entry
                        // lacking inRoute is dropped.
                        usefulStations.add(curr_route);
                    }
                }
                route.setStops(usefulStations.toArray(new Route[]{}));
            }


        } catch (JSONException e) {
            Log.e("DataParser", "JSON ERRRO: " + e.getMessage());
            e.printStackTrace();
        }
        return route;
    }

    /**
     * Returns null for unparseable text, non-object "data", an empty data object or a missing
     * title or text key; an empty list when the code is not OK or title or text is empty;
     * otherwise a list holding one Message built from title and text.
     */
    public static List<Message> parseEmergency(String data) {
        List<Message> data_list = new ArrayList<>();
        try {
            JSONObject mainObj = new JSONObject(data);

            String code_text = mainObj.getString("api_code_text");

            if (code_text.equals("OK")) {
                //dabūnam Data no main DataObj
                JSONObject dataObj = mainObj.getJSONObject("data");

                // getString on an object value returns its JSON text, so an empty object compares
                // equal to "{}"; this check runs after getJSONObject, which has already thrown for
                // non-object data.
                if (mainObj.getString("data").equals("{}")) {
                    return null;
                }
                String text = dataObj.getString("text");
                String title = dataObj.getString("title");
                if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(title)) {
                    data_list.add(new Message(title, text));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            data_list = null;
        }
        return data_list;
    }

    /**
     * Reads the "tickets" array at the root without any api code check and tags each ticket with
     * the given purchase guid. Any JSON error returns null and drops the whole list, unlike the
     * trip parsers.
     */
    public static ArrayList<Ticket> parseTickets(String data, String purchase_guid) {
        try {
            JSONObject ticketsObj = new JSONObject(data);
            ArrayList<Ticket> tickets = new ArrayList<>();
            JSONArray array = ticketsObj.getJSONArray("tickets");
            for (int i = 0; i < array.length(); i++) {
                JSONObject ticket_obj = array.getJSONObject(i);
                Ticket ticket = new Ticket();
                ticket.setId(ticket_obj.getLong("id"));
                ticket.setDepartureStationId(ticket_obj.getInt("from"));
                ticket.setArrivalStationId(ticket_obj.getInt("to"));
                ticket.setDepartureStationName(ticket_obj.getString("from_station"));
                ticket.setArrivalStationName(ticket_obj.getString("to_station"));
                ticket.setDepartureTime(ticket_obj.getString("departure"));
                ticket.setArrivalTime(ticket_obj.getString("arrival"));
                ticket.setPrice((float) ticket_obj.getDouble("price"));
                ticket.setTicketType(ticket_obj.getString("type"));
                ticket.setDepartureDate(ticket_obj.getString("date"));
                ticket.setArrivalDate(ticket_obj.getString("date"));

                ticket.setPurchaseGuid(purchase_guid);

                tickets.add(ticket);
            }

            return tickets;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Builds an unsaved SubscriptionTicket from one already parsed JSON object; nothing is written
     * to the database. All base keys are required, optional groups depend on code type and on key
     * presence, and any JSON error returns null rather than a half-filled ticket.
     */
    public static SubscriptionTicket parseSubscriptionTicket(Realm db,
                                                             JSONObject object,
                                                             String purchaseGuid,
                                                             boolean checkIfRead) {
        SubscriptionTicket ticket = new SubscriptionTicket();
        try {
            final int code_type = object.getInt("code_type");
            final int ticket_duration_type = object.getInt("ticket_duration_type");
            final boolean ticket_is_boundable_to_current_requester = object.getBoolean("ticket_is_boundable_to_current_requester");
            final boolean ticket_is_bound_to_current_requester = object.getBoolean("ticket_is_bound_to_current_requester");
            final boolean ticket_is_not_bound_to_any_client = object.getBoolean("ticket_is_not_bound_to_any_client");
            // isNull is true for a missing key as well as a JSON null, so both give a null route
            // line id.
            final boolean route_line_id_is_null = object.isNull("route_line_id");
            final Integer route_line_id = route_line_id_is_null ? null : object.getInt("route_line_id");
            final String route_line = object.getString("route_line");
            final String route_valid = object.getString("route_valid");
            final int type_id = object.getInt("type_id");
            final String type = object.getString("type");
            final String price = object.getString("price");
            final long ticket_id = object.getLong("ticket_id");
            final String date_from = object.getString("date_from");
            final String date_to = object.getString("date_to");

            final int departure_station_id = object.getInt("departure_station_id");
            final int arrival_station_id = object.getInt("arrival_station_id");

            ticket.setTicketId(ticket_id);
            ticket.setPurchaseGuid(purchaseGuid);

            ticket.setCodeType(code_type);
            ticket.setTicketDurationType(ticket_duration_type);
            ticket.setTicketIsBoundableToCurrentRequester(ticket_is_boundable_to_current_requester);
            ticket.setTicketIsBoundToCurrentRequester(ticket_is_bound_to_current_requester);
            ticket.setTicketIsNotBoundToAnyClient(ticket_is_not_bound_to_any_client);
            ticket.setRouteLineId(route_line_id);

            ticket.setRouteLine(route_line);
            ticket.setRouteValid(route_valid);
            ticket.setTypeId(type_id);
            ticket.setType(type);
            ticket.setPrice(price);
            ticket.setDateFrom(date_from);
            ticket.setDateTo(date_to);
            ticket.setDepartureStationId(departure_station_id);
            ticket.setArrivalStationId(arrival_station_id);

            // Only zone-to-zone tickets must carry zone_tariff_id; for other code types it is
            // never read and stays unset.
            if (code_type == SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_ZONE_TO_ZONE) {
                final long zone_tariff_id = object.getLong("zone_tariff_id");
                ticket.setZoneTariffId(zone_tariff_id);
            }

            final String requisite_name = object.getString("requisite_name");

            // getString turns an object value into its JSON text, so an empty object reads as
            // "{}"; in that case requisite code and address are not read and the requisite fields
            // stay unset.
            if (!requisite_name.equals("{}")) {
                final String requisite_code = object.getString("requisite_code");
                final String requisite_address = object.getString("requisite_address");
                ticket.setRequisiteName(requisite_name);
                ticket.setRequisiteCode(requisite_code);
                ticket.setRequisiteAddress(requisite_address);
            }

            // Presence of route_line_id_2 makes the second leg mandatory: its line, validity and
            // transfer station keys must exist too, or the method returns null.
            final boolean exists_2 = object.has("route_line_id_2");

            if (exists_2) {
                final Integer route_line_id_2 = object.getInt("route_line_id_2");
                final String route_line_2 = object.getString("route_line_2");
                final String route_valid_2 = object.getString("route_valid_2");
                final int transfer_station_id = object.getInt("transfer_station_id");

                ticket.setRouteLineId2(route_line_id_2);
                ticket.setRouteLine2(route_line_2);
                ticket.setRouteValid2(route_valid_2);
                ticket.setTransferStationId(transfer_station_id);
            }

            // if checkIfRead - look up the same ticket in the database
            // and, if it exists, keep its unread count
            if (checkIfRead) {
                // Only the first stored ticket with this ticketId is consulted and only its unread
                // value is carried over; when none is stored, unread is left as the new ticket has
                // it.
                SubscriptionTicket dbTicket = db.where(SubscriptionTicket.class)
                        .equalTo("ticketId", ticket_id)
                        .findFirst();

                if (dbTicket != null) {
                    ticket.setUnread(dbTicket.getUnread());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return ticket;
    }

    public static Purchase parsePurchase(String data, String purchase_guid) {
        try {
            JSONObject root = new JSONObject(data);
            JSONObject purchase = root.getJSONObject("purchase");

            Purchase purchaseObj = new Purchase();
            purchaseObj.setId(purchase.getJSONObject("@attributes").getLong("id"));
            purchaseObj.setGuid(purchase_guid);
            purchaseObj.setTicketFileUrl(purchase.getJSONObject("@attributes").getString("url"));
            purchaseObj.setPurchaseDateTime(purchase.getJSONObject("@attributes").getString("sell_time"));
            purchaseObj.setFullPrice((float)purchase.getJSONObject("@attributes").getDouble("sum"));

            return purchaseObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
