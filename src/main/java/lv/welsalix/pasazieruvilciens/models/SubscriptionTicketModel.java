/*
 * Holds JSON-style field names, with no prefix, for a subscription ticket and its binding state.
 * It also holds two groups of int values that go with the code_type and ticket_duration_type keys.
 * The class has no fields or methods.
 */
package lv.welsalix.pasazieruvilciens.models;

public class SubscriptionTicketModel {

    /**
     * A plain "data" key, kept apart from the ticket fields below.
     */
    public static final String SUBSCRIPTION_TICKET_DATA = "data";
    public static final String SUBSCRIPTION_TICKET_TICKET_ID = "ticket_id";
    /**
     * These four keys name flags about the ticket's binding to a client: unbound, bound to the
     * current requester, bindable to the current requester, and binding success.
     */
    public static final String SUBSCRIPTION_TICKET_TICKET_IS_NOT_BOUND_TO_ANY_CLIENT = "ticket_is_not_bound_to_any_client";
    public static final String SUBSCRIPTION_TICKET_TICKET_IS_BOUND_TO_CURRENT_REQUESTER = "ticket_is_bound_to_current_requester";
    public static final String SUBSCRIPTION_TICKET_TICKET_IS_BOUNDABLE_TO_CURRENT_REQUESTER = "ticket_is_boundable_to_current_requester";
    public static final String SUBSCRIPTION_TICKET_TICKET_BINDING_SUCCESSFUL = "ticket_binding_successful";

    public static final String SUBSCRIPTION_TICKET_TYPE_ID = "type_id";
    public static final String SUBSCRIPTION_TICKET_TYPE = "type";
    public static final String SUBSCRIPTION_TICKET_ZONE_TARIFF_ID = "zone_tariff_id";
    public static final String SUBSCRIPTION_TICKET_PRICE = "price";
    public static final String SUBSCRIPTION_TICKET_REQUISITE_ADDRESS = "requisite_address";
    public static final String SUBSCRIPTION_TICKET_REQUISITE_NAME = "requisite_name";
    public static final String SUBSCRIPTION_TICKET_REQUISITE_CODE = "requisite_code";

    public static final String SUBSCRIPTION_TICKET_DATE_FROM = "date_from";
    public static final String SUBSCRIPTION_TICKET_DATE_TO = "date_to";
    public static final String SUBSCRIPTION_TICKET_CODE_TYPE = "code_type";

    /**
     * There are three station keys, so a route can name a transfer station between departure and
     * arrival.
     */
    public static final String SUBSCRIPTION_TICKET_DEPARTURE_STATION_ID = "departure_station_id";
    public static final String SUBSCRIPTION_TICKET_TRANSFER_STATION_ID = "transfer_station_id";
    public static final String SUBSCRIPTION_TICKET_ARRIVAL_STATION_ID = "arrival_station_id";

    /**
     * Keys ending in "_2" repeat the route validity and route line fields for a second route line.
     */
    public static final String SUBSCRIPTION_TICKET_ROUTE_VALID = "route_valid";
    public static final String SUBSCRIPTION_TICKET_ROUTE_VALID_2 = "route_valid_2";

    public static final String SUBSCRIPTION_TICKET_ROUTE_LINE_ID = "route_line_id";
    public static final String SUBSCRIPTION_TICKET_ROUTE_LINE = "route_line";
    public static final String SUBSCRIPTION_TICKET_ROUTE_LINE_ID_2 = "route_line_id_2";
    public static final String SUBSCRIPTION_TICKET_ROUTE_LINE_2 = "route_line_2";

    public static final String SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE = "ticket_duration_type";

    /**
     * These are the values that go with the code_type key, 5 for zone to zone and 6 for station to
     * station.
     */
    public static final int SUBSCRIPTION_TICKET_CODE_TYPE_ZONE_TO_ZONE = 5;
    public static final int SUBSCRIPTION_TICKET_CODE_TYPE_STATION_TO_STATION = 6;

    /**
     * These are the values that go with the ticket_duration_type key, 0 for daily and 1 for
     * monthly.
     */
    public static final int SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_DAILY = 0;
    public static final int SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_MONTHLY = 1;

}
