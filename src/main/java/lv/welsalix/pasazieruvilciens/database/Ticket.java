/*
 * Holds one single-use ticket as a Realm object keyed by id and tied to its purchase through
 * purchaseGuid. Station names, times, dates and the ticket type are stored as ready-made text,
 * while the station ids and the price are numbers. Several fields have only a setter, so the
 * station names, the departure date and the ticket type are the only fields that can be read back.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Represents stored single-use "Ticket" of a purchase in local database. The fields match the
 * "Ticket" class that schema version 1 creates.
 */
public class Ticket extends RealmObject {

    /**
     * Primary key: one stored ticket per id.
     */
    @PrimaryKey
    private long id;

    /**
     * Guid of the Purchase this ticket belongs to.
     */
    @Required
    private String purchaseGuid;

    private int departureStationId;
    private int arrivalStationId;

    @Required
    private String departureStationName;

    @Required
    private String arrivalStationName;

    /**
     * Times and dates are plain strings; nothing here checks their format.
     */
    @Required
    private String departureTime;

    @Required
    private String arrivalTime;

    @Required
    private String departureDate;

    @Required
    private String arrivalDate;

    @Required
    private String ticketType;

    /**
     * A float, unlike the text price of SubscriptionTicket.
     */
    private float price;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Ticket() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPurchaseGuid(String purchaseGuid) {
        this.purchaseGuid = purchaseGuid;
    }

    public void setDepartureStationId(int departureStationId) {
        this.departureStationId = departureStationId;
    }

    public void setArrivalStationId(int arrivalStationId) {
        this.arrivalStationId = arrivalStationId;
    }

    public String getDepartureStationName() {
        return departureStationName;
    }

    public void setDepartureStationName(String departureStationName) {
        this.departureStationName = departureStationName;
    }

    public String getArrivalStationName() {
        return arrivalStationName;
    }

    public void setArrivalStationName(String arrivalStationName) {
        this.arrivalStationName = arrivalStationName;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
