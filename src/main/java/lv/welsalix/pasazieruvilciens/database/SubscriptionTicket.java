/*
 * Holds one subscription ticket as a Realm object keyed by ticketId. It carries an optional second
 * route leg, three binding flags, station and zone ids, and issuer requisites. Every accessor
 * stores or returns its field unchanged except setDateTo, which also fills dateToAsSeconds so the
 * expiry can be read as a number. The String fields marked @Required cannot hold null in a stored
 * object, so each must be set before the object is saved.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Represents stored "SubscriptionTicket" (a daily or monthly ticket) in local database. The
 * fields match the class that schema versions 3 and 4 create.
 */
public class SubscriptionTicket extends RealmObject {

    /**
     * date_from and date_to come as day.month.year (e.g. "05.03.2024"): the screens split them on
     * "." and read the day from part 0 and the month from part 1.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Primary key: at most one stored subscription ticket per id.
     */
    @PrimaryKey
    private long ticketId;

    /**
     * Ties the ticket to its purchase and must not be null.
     */
    @Required
    private String purchaseGuid;

    /**
     * SubscriptionTicketModel's code type: 5 zone-to-zone, 6 station-to-station.
     */
    private int codeType;
    /**
     * 0 daily, 1 monthly.
     */
    private int ticketDurationType;
    /**
     * No code here ties the three binding flags together; any combination can be stored.
     */
    private boolean ticketIsBoundableToCurrentRequester;
    private boolean ticketIsBoundToCurrentRequester;
    private boolean ticketIsNotBoundToAnyClient;

    /**
     * Nullable; null when the ticket has no route line.
     */
    private Integer routeLineId;
    /**
     * routeLine and routeValid are required, while the second-leg strings may stay null.
     */
    @Required
    private String routeLine;
    @Required
    private String routeValid;

    /**
     * The second leg; all three stay null for a ticket with one leg.
     */
    private Integer routeLineId2;
    private String routeLine2;
    private String routeValid2;

    /**
     * typeId and type are set separately; nothing here checks that they agree.
     */
    private int typeId;
    @Required
    private String type;
    /**
     * The price is kept as text, unlike Ticket, which stores a float.
     */
    @Required
    private String price;
    @Required
    private String dateFrom;
    @Required
    private String dateTo;
    /**
     * dateTo in epoch seconds, kept by setDateTo.
     */
    private long dateToAsSeconds;

    /**
     * These ids are primitive ints, so an id that was never set reads 0, not null.
     */
    private int departureStationId;
    private int arrivalStationId;
    private int transferStationId;
    /**
     * Set only for zone-to-zone tickets (code type 5).
     */
    private long zoneTariffId;

    private String requisiteName;
    private String requisiteCode;
    private String requisiteAddress;

    /**
     * Changed only by the constructor and setUnread.
     */
    private boolean unread;

    /**
     * A newly built ticket starts as unread.
     */
    public SubscriptionTicket() {
        this.unread = true;
    }

    public long getTicketId() {
        return ticketId;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public String getPurchaseGuid() {
        return purchaseGuid;
    }

    public void setPurchaseGuid(String purchaseGuid) {
        this.purchaseGuid = purchaseGuid;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getTicketDurationType() {
        return ticketDurationType;
    }

    public void setTicketDurationType(int ticketDurationType) {
        this.ticketDurationType = ticketDurationType;
    }

    public boolean getTicketIsBoundableToCurrentRequester() {
        return ticketIsBoundableToCurrentRequester;
    }

    public void setTicketIsBoundableToCurrentRequester(boolean ticketIsBoundableToCurrentRequester) {
        this.ticketIsBoundableToCurrentRequester = ticketIsBoundableToCurrentRequester;
    }

    public boolean getTicketIsBoundToCurrentRequester() {
        return ticketIsBoundToCurrentRequester;
    }

    public void setTicketIsBoundToCurrentRequester(boolean ticketIsBoundToCurrentRequester) {
        this.ticketIsBoundToCurrentRequester = ticketIsBoundToCurrentRequester;
    }

    public boolean getTicketIsNotBoundToAnyClient() {
        return ticketIsNotBoundToAnyClient;
    }

    public void setTicketIsNotBoundToAnyClient(boolean ticketIsNotBoundToAnyClient) {
        this.ticketIsNotBoundToAnyClient = ticketIsNotBoundToAnyClient;
    }

    public Integer getRouteLineId() {
        return routeLineId;
    }

    public void setRouteLineId(Integer routeLineId) {
        this.routeLineId = routeLineId;
    }

    public String getRouteLine() {
        return routeLine;
    }

    public void setRouteLine(String routeLine) {
        this.routeLine = routeLine;
    }

    public String getRouteValid() {
        return routeValid;
    }

    public void setRouteValid(String routeValid) {
        this.routeValid = routeValid;
    }

    public Integer getRouteLineId2() {
        return routeLineId2;
    }

    public void setRouteLineId2(Integer routeLineId2) {
        this.routeLineId2 = routeLineId2;
    }

    public String getRouteLine2() {
        return routeLine2;
    }

    public void setRouteLine2(String routeLine2) {
        this.routeLine2 = routeLine2;
    }

    public String getRouteValid2() {
        return routeValid2;
    }

    public void setRouteValid2(String routeValid2) {
        this.routeValid2 = routeValid2;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    /**
     * Also derives dateToAsSeconds: the start of that day in the device's time zone, in epoch
     * seconds. If parsing fails, the string is still stored and dateToAsSeconds keeps its old
     * value, which is 0 for a new object.
     */
    public void setDateTo(String dateTo) {
        // The string is stored before parsing, so it is kept even when parsing fails.
        this.dateTo = dateTo;
        try {
            // Example: "05.03.2024" parses to midnight on 5 March in the device's time zone.
            // getTime is in milliseconds, so dividing by 1000 gives whole seconds.
            // SimpleDateFormat is lenient by default, so "32.01.2024" rolls over to 1 February.
            this.dateToAsSeconds = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(dateTo).getTime() / 1000;
        } catch (ParseException e) {
            // Only ParseException is caught, and it is only printed.
            e.printStackTrace();
        }
    }

    public int getDepartureStationId() {
        return departureStationId;
    }

    public void setDepartureStationId(int departureStationId) {
        this.departureStationId = departureStationId;
    }

    public int getArrivalStationId() {
        return arrivalStationId;
    }

    public void setArrivalStationId(int arrivalStationId) {
        this.arrivalStationId = arrivalStationId;
    }

    public int getTransferStationId() {
        return transferStationId;
    }

    public void setTransferStationId(int transferStationId) {
        this.transferStationId = transferStationId;
    }

    public long getZoneTariffId() {
        return zoneTariffId;
    }

    public void setZoneTariffId(long zoneTariffId) {
        this.zoneTariffId = zoneTariffId;
    }

    public String getRequisiteName() {
        return requisiteName;
    }

    public void setRequisiteName(String requisiteName) {
        this.requisiteName = requisiteName;
    }

    public String getRequisiteCode() {
        return requisiteCode;
    }

    public void setRequisiteCode(String requisiteCode) {
        this.requisiteCode = requisiteCode;
    }

    public String getRequisiteAddress() {
        return requisiteAddress;
    }

    public void setRequisiteAddress(String requisiteAddress) {
        this.requisiteAddress = requisiteAddress;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
