/*
 * Carries one trip, with fields for an optional transfer that splits it into a first and second
 * leg. Each leg has its own station, train number, time, price and route id. It also holds ticket
 * and purchase URLs in three language variants and a nested JoinedTripTexts. The object is
 * Parcelable: the Parcel constructor and writeToParcel move every field declared here in one fixed
 * order, and CREATOR rebuilds an instance from a Parcel.
 */
package lv.welsalix.pasazieruvilciens.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class JoinedTripItem extends TripItem implements Parcelable {

    /**
     * The flag is parcelled as a single byte, 1 or 0, and read back as true for any non-zero byte.
     */
    private boolean transfer;
    // for transfer
    private String transferPlaceName;
    private String transferArriveTime;
    private int transferPlaceId;
    private String transferLeaveTime;
    // first leg
    private int startStationId;
    private String startStationName;
    private String startTrainNumber;
    private String startTime;
    private int endStationId;
    private String endStationName;
    private String endTrainNumber;
    private String endTime;
    private String leg1Price;
    private String leg2Price;
    private String totalPrice;

    /**
     * departure overrides the TripItem accessors, so its value lives in this field and travels in
     * the parcel.
     */
    private long departure;
    private long arrival;
    private int leg1routeId;
    private int leg2routeId;

    /**
     * hasDiscount is an int, not a boolean, and it is parcelled with writeInt.
     */
    private int hasDiscount;
    private String ticketUrl;
    private String ticketUrlIframe;
    private int roadNumber;
    private String buyTicketUrlLV;
    private String buyTicketUrlRU;
    private String buyTicketUrlEN;
    private JoinedTripTexts joinedTripTexts;


    /**
     * The no-argument constructor leaves every field at its default, so callers fill it through
     * the setters.
     */
    public JoinedTripItem() {
    }

    // parcelable
    protected JoinedTripItem(Parcel in) {
        transfer = in.readByte() != 0;
        transferPlaceName = in.readString();
        transferArriveTime = in.readString();
        transferPlaceId = in.readInt();
        transferLeaveTime = in.readString();
        startStationId = in.readInt();
        startStationName = in.readString();
        startTrainNumber = in.readString();
        startTime = in.readString();
        endStationId = in.readInt();
        endStationName = in.readString();
        endTrainNumber = in.readString();
        endTime = in.readString();
        leg1Price = in.readString();
        leg2Price = in.readString();
        totalPrice = in.readString();
        departure = in.readLong();
        arrival = in.readLong();
        leg1routeId = in.readInt();
        leg2routeId = in.readInt();
        hasDiscount = in.readInt();
        ticketUrl = in.readString();
        ticketUrlIframe = in.readString();
        roadNumber = in.readInt();
        buyTicketUrlLV = in.readString();
        buyTicketUrlRU = in.readString();
        buyTicketUrlEN = in.readString();
        // The JoinedTripTexts class loader is passed so that Android can find its CREATOR. A null
        // written by writeParcelable comes back here as null.
        joinedTripTexts = in.readParcelable(JoinedTripTexts.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR by name when it unparcels the item. newArray only
     * allocates an array of nulls.
     */
    public static final Creator<JoinedTripItem> CREATOR = new Creator<JoinedTripItem>() {
        @Override
        public JoinedTripItem createFromParcel(Parcel in) {
            return new JoinedTripItem(in);
        }

        @Override
        public JoinedTripItem[] newArray(int size) {
            return new JoinedTripItem[size];
        }
    };


    // ***** getting / setting ***************************************************

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public String getTransferPlaceName() {
        return transferPlaceName;
    }

    public void setTransferPlaceName(String transferPlaceName) {
        this.transferPlaceName = transferPlaceName;
    }

    public String getTransferArriveTime() {
        return transferArriveTime;
    }

    public void setTransferArriveTime(String transferArriveTime) {
        this.transferArriveTime = transferArriveTime;
    }

    public int getTransferPlaceId() {
        return transferPlaceId;
    }

    public void setTransferPlaceId(int transferPlaceId) {
        this.transferPlaceId = transferPlaceId;
    }

    public String getTransferLeaveTime() {
        return transferLeaveTime;
    }

    public void setTransferLeaveTime(String transferLeaveTime) {
        this.transferLeaveTime = transferLeaveTime;
    }

    public int getStartStationId() {
        return startStationId;
    }

    public void setStartStationId(int startStationId) {
        this.startStationId = startStationId;
    }

    public String getStartStationName() {
        return startStationName;
    }

    public void setStartStationName(String startStationName) {
        this.startStationName = startStationName;
    }

    public String getStartTrainNumber() {
        return startTrainNumber;
    }

    public void setStartTrainNumber(String startTrainNumber) {
        this.startTrainNumber = startTrainNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getEndStationId() {
        return endStationId;
    }

    public void setEndStationId(int endStationId) {
        this.endStationId = endStationId;
    }

    public String getEndStationName() {
        return endStationName;
    }

    public void setEndStationName(String endStationName) {
        this.endStationName = endStationName;
    }

    public String getEndTrainNumber() { return endTrainNumber; }

    public void setEndTrainNumber(String endTrainNumber) {
        this.endTrainNumber = endTrainNumber;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLeg1Price() {
        return leg1Price;
    }

    public void setLeg1Price(String leg1Price) {
        this.leg1Price = leg1Price;
    }

    public String getLeg2Price() {
        return leg2Price;
    }

    public void setLeg2Price(String leg2Price) {
        this.leg2Price = leg2Price;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getLeg1routeId() {
        return leg1routeId;
    }

    public void setLeg1routeId(int leg1routeId) {
        this.leg1routeId = leg1routeId;
    }

    public int getLeg2routeId() {
        return leg2routeId;
    }

    public void setLeg2routeId(int leg2routeId) {
        this.leg2routeId = leg2routeId;
    }

    /**
     * This overrides TripItem's departure accessors and uses this class's own field.
     */
    @Override
    public long getDeparture() {
        return departure;
    }

    @Override
    public void setDeparture(long departure) {
        this.departure = departure;
    }

    public long getArrival() {
        return arrival;
    }

    public void setArrival(long arrival) {
        this.arrival = arrival;
    }

    public int getHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(int hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public void setTicketUrl(String ticketUrl) {
        this.ticketUrl = ticketUrl;
    }

    public String getTicketUrlIframe() {
        return ticketUrlIframe;
    }

    public void setTicketUrlIframe(String ticketUrlIframe) {
        this.ticketUrlIframe = ticketUrlIframe;
    }

    public int getRoadNumber() {
        return roadNumber;
    }

    public void setRoadNumber(int roadNumber) {
        this.roadNumber = roadNumber;
    }

    public String getBuyTicketUrlLV() {
        return buyTicketUrlLV;
    }

    public void setBuyTicketUrlLV(String buyTicketUrlLV) {
        this.buyTicketUrlLV = buyTicketUrlLV;
    }

    public String getBuyTicketUrlRU() {
        return buyTicketUrlRU;
    }

    public void setBuyTicketUrlRU(String buyTicketUrlRU) {
        this.buyTicketUrlRU = buyTicketUrlRU;
    }

    public String getBuyTicketUrlEN() {
        return buyTicketUrlEN;
    }

    public void setBuyTicketUrlEN(String buyTicketUrlEN) {
        this.buyTicketUrlEN = buyTicketUrlEN;
    }

    public JoinedTripTexts getJoinedTripTexts() {
        return joinedTripTexts;
    }

    public void setJoinedTripTexts(JoinedTripTexts joinedTripTexts) {
        this.joinedTripTexts = joinedTripTexts;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as a byte because the constructor reads it back with readByte.
        dest.writeByte((byte) (transfer ? 1 : 0));
        dest.writeString(transferPlaceName);
        dest.writeString(transferArriveTime);
        dest.writeInt(transferPlaceId);
        dest.writeString(transferLeaveTime);
        dest.writeInt(startStationId);
        dest.writeString(startStationName);
        dest.writeString(startTrainNumber);
        dest.writeString(startTime);
        dest.writeInt(endStationId);
        dest.writeString(endStationName);
        dest.writeString(endTrainNumber);
        dest.writeString(endTime);
        dest.writeString(leg1Price);
        dest.writeString(leg2Price);
        dest.writeString(totalPrice);
        dest.writeLong(departure);
        dest.writeLong(arrival);
        dest.writeInt(leg1routeId);
        dest.writeInt(leg2routeId);
        dest.writeInt(hasDiscount);
        dest.writeString(ticketUrl);
        dest.writeString(ticketUrlIframe);
        dest.writeInt(roadNumber);
        dest.writeString(buyTicketUrlLV);
        dest.writeString(buyTicketUrlRU);
        dest.writeString(buyTicketUrlEN);
        // The flags are passed on to the nested JoinedTripTexts, which writes its own fields in
        // turn.
        dest.writeParcelable(joinedTripTexts, flags);
    }



}
