/*
 * Realm model for one stored purchase, keyed by a numeric id, whose guid, ticket file URL and
 * purchase time must be non-null. Setting the purchase time string also derives a
 * seconds-since-epoch copy for numeric use.
 */
package lv.welsalix.pasazieruvilciens.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.text.ParseException;
import java.util.Calendar;

import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Represents stored "Purchase" in local database
 */
public class Purchase extends RealmObject {

    @PrimaryKey
    private long id;

    @Required
    private String guid;

    @Required
    private String ticketFileUrl;

    @Required
    private String purchaseDateTime;

    private long purchaseDateTimeCAL; // purchase time in epoch seconds
    private float fullPrice;
    private boolean unread;

    /**
     * A new purchase starts unread until setUnread(false) is called.
     */
    public Purchase() {
        this.unread = true;
    }

    public float getFullPrice() {
        return fullPrice;
    }

    public void setFullPrice(float fullPrice) {
        this.fullPrice = fullPrice;
    }

    public String getTicketFileUrl() {
        return ticketFileUrl;
    }

    public void setTicketFileUrl(String ticketFileUrl) {
        this.ticketFileUrl = ticketFileUrl;
    }

    public String getPurchaseDateTime() {
        return purchaseDateTime;
    }

    /**
     * The string is stored even when parsing fails; the exception is then printed and
     * purchaseDateTimeCAL keeps its earlier value, 0 on a fresh object. On success milliseconds
     * are divided by 1000 with truncation, so 1,500 ms stores 1.
     */
    public void setPurchaseDateTime(String purchaseDateTime) {
        this.purchaseDateTime = purchaseDateTime;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(TicketUtil.dateTimeFormatter.parse(purchaseDateTime));
            this.purchaseDateTimeCAL = calendar.getTimeInMillis() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public long getPurchaseDateTimeCAL() {
        return purchaseDateTimeCAL;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
