/*
 * Carries one direct trip's details between Android components by flattening them into a Parcel
 * and rebuilding them through CREATOR. The parcel constructor and writeToParcel form a pair that
 * handles the same nineteen values in the same order. Two of those values, the departure and the
 * closest flag, live in TripItem and are reached only through its accessors. Apart from that, the
 * fields are plain values set one by one after the no-argument constructor, with no checks.
 */
package lv.welsalix.pasazieruvilciens.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A direct train trip, passed around as a Parcelable. Times are epoch seconds, prices strings.
 */
public class SimpleTripItem extends TripItem implements Parcelable {

    private String name;
    private int scheduleId;
    private String trainNr;
    private String price;
    private long arrival;
    private boolean comfort;
    private boolean bus;
    private boolean changes;
    private boolean speed;
    private int getRouteId;
    /**
     * This is an int, not a flag, and it is parcelled as an int, so values other than 0 and 1
     * survive a round trip unchanged.
     */
    private int hasDiscount;
    private boolean isSubscribed;
    private String ticketUrl;
    private String ticketUrlIframe;
    /**
     * -1 when the server gives none.
     */
    private int roadNumber;
    /**
     * The raw {"lv":…,"en":…,"ru":…} JSON text of the buy page URLs.
     */
    private String ticketUrls;
    private boolean sellTicket;

    /**
     * Leaves every field at its Java default, so roadNumber starts at 0, not -1, until
     * setRoadNumber is called.
     */
    public SimpleTripItem() {
    }

    // parcelable
    protected SimpleTripItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes. Adding, removing or reordering a value
        // on one side only shifts every later read and corrupts the rebuilt object.
        name = in.readString();
        scheduleId = in.readInt();
        trainNr = in.readString();
        price = in.readString();
        // Departure is private to TripItem, so it is restored through its setter, and it sits
        // between price and arrival in the stream.
        setDeparture(in.readLong());
        arrival = in.readLong();
        // Booleans travel as single bytes and any nonzero byte reads as true, so a written 1 comes
        // back true and a 0 comes back false.
        comfort = in.readByte() != 0;
        bus = in.readByte() != 0;
        changes = in.readByte() != 0;
        speed = in.readByte() != 0;
        getRouteId = in.readInt();
        hasDiscount = in.readInt();
        isSubscribed = in.readByte() != 0;
        ticketUrl = in.readString();
        ticketUrlIframe = in.readString();
        roadNumber = in.readInt();
        ticketUrls = in.readString();
        sellTicket = in.readByte() != 0;
        // The closest flag is the last value in the stream and also belongs to TripItem.
        setIsClosest(in.readByte() != 0);
    }

    /**
     * Parcels rebuild items through this static field; newArray only allocates an array of nulls.
     */
    public static final Creator<SimpleTripItem> CREATOR = new Creator<SimpleTripItem>() {
        @Override
        public SimpleTripItem createFromParcel(Parcel in) {
            return new SimpleTripItem(in);
        }

        @Override
        public SimpleTripItem[] newArray(int size) {
            return new SimpleTripItem[size];
        }
    };


    // ***** getting / setting ***************************************************

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getTrainNr() {
        return trainNr;
    }

    public void setTrainNr(String trainNr) {
        this.trainNr = trainNr;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getArrival() {
        return arrival;
    }

    public void setArrival(long arrival) {
        this.arrival = arrival;
    }

    public boolean isComfort() {
        return comfort;
    }

    public void setComfort(boolean comfort) {
        this.comfort = comfort;
    }

    public boolean isBus() {
        return bus;
    }

    public void setBus(boolean bus) {
        this.bus = bus;
    }

    public void setChanges(boolean changes) {
        this.changes = changes;
    }

    public boolean isSpeed() {
        return speed;
    }

    public void setSpeed(boolean speed) {
        this.speed = speed;
    }

    public int getGetRouteId() {
        return getRouteId;
    }

    public void setGetRouteId(int getRouteId) {
        this.getRouteId = getRouteId;
    }

    public int getHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(int hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public void setTicketUrl(String ticketUrl) {
        this.ticketUrl = ticketUrl;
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

    /**
     * Returns the JSON text as stored. TicketUtil.getTicketUrl parses it per language, and text
     * that is not valid JSON gives an empty URL there.
     */
    public String getTicketUrls() {
        return ticketUrls;
    }

    public void setTicketUrls(String ticketUrls) {
        this.ticketUrls = ticketUrls;
    }

    public boolean isSellTicket() {
        return sellTicket;
    }

    public void setSellTicket(boolean sellTicket) {
        this.sellTicket = sellTicket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the parcel constructor reads, including the departure and closest flag
     * kept in TripItem.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(scheduleId);
        dest.writeString(trainNr);
        dest.writeString(price);
        // Written between price and arrival, matching where the parcel constructor calls
        // setDeparture.
        dest.writeLong(getDeparture());
        dest.writeLong(arrival);
        dest.writeByte((byte) (comfort ? 1 : 0));
        dest.writeByte((byte) (bus ? 1 : 0));
        dest.writeByte((byte) (changes ? 1 : 0));
        dest.writeByte((byte) (speed ? 1 : 0));
        dest.writeInt(getRouteId);
        dest.writeInt(hasDiscount);
        dest.writeByte((byte) (isSubscribed ? 1 : 0));
        dest.writeString(ticketUrl);
        dest.writeString(ticketUrlIframe);
        dest.writeInt(roadNumber);
        dest.writeString(ticketUrls);
        dest.writeByte((byte) (sellTicket ? 1 : 0));
        // Written last, which is where the parcel constructor reads it back.
        dest.writeByte((byte) (isClosest() ? 1 : 0));
    }
}
