/*
 * Holds string keys only, each with the prefix "subscription_ticket_aztec_". They name a ticket's
 * id, code type, type, departure and arrival stations, zone tariff, validity dates, client app id,
 * client device time and control code. The class has no fields or methods.
 */
package lv.welsalix.pasazieruvilciens.models;

public class SubscriptionTicketAztecModel {

    public static final String SUBSCRIPTION_TICKET_AZTEC_TICKET_ID = "subscription_ticket_aztec_ticket_id";
    public static final String SUBSCRIPTION_TICKET_AZTEC_CODE_TYPE = "subscription_ticket_aztec_code_type";
    public static final String SUBSCRIPTION_TICKET_AZTEC_TYPE_ID = "subscription_ticket_aztec_type_id";
    public static final String SUBSCRIPTION_TICKET_AZTEC_DEPARTURE_STATION_ID = "subscription_ticket_aztec_departure_station_id";
    public static final String SUBSCRIPTION_TICKET_AZTEC_ARRIVAL_STATION_ID = "subscription_ticket_aztec_arrival_station_id";
    public static final String SUBSCRIPTION_TICKET_AZTEC_ZONE_TARIFF_ID = "subscription_ticket_aztec_zone_tariff_id";
    /**
     * Each validity bound is split into separate day and month keys, and no year key exists in
     * this class.
     */
    public static final String SUBSCRIPTION_TICKET_AZTEC_DATE_FROM_DAY = "subscription_ticket_aztec_date_from_day";
    public static final String SUBSCRIPTION_TICKET_AZTEC_DATE_FROM_MONTH = "subscription_ticket_aztec_date_from_month";
    public static final String SUBSCRIPTION_TICKET_AZTEC_DATE_TO_DAY = "subscription_ticket_aztec_date_to_day";
    public static final String SUBSCRIPTION_TICKET_AZTEC_DATE_TO_MONTH = "subscription_ticket_aztec_date_to_month";
    public static final String SUBSCRIPTION_TICKET_AZTEC_CLIENT_APP_ID = "subscription_ticket_aztec_client_app_id";
    public static final String SUBSCRIPTION_TICKET_AZTEC_CLIENT_DEVICE_TIME = "subscription_ticket_aztec_client_device_time";
    public static final String SUBSCRIPTION_TICKET_AZTEC_CONTROL_CODE = "subscription_ticket_aztec_control_code";
}
