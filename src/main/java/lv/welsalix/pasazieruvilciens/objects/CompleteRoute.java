/*
 * A plain holder for one route's result. It keeps a change flag, a discount, a fuel type id,
 * single and monthly ticket URLs, update text with its URL, and an array of Route stops.
 */
package lv.welsalix.pasazieruvilciens.objects;

public class CompleteRoute {

    /**
     * The fields with underscores keep them in their accessor names too, as in isAre_changes and
     * getUpdates_url.
     */
    private boolean are_changes;
    private int discount;
    private int fuelTypeId;
    private String ticketUrl;
    private String monthlyTicketUrl;
    private String updates;
    /**
     * setStops stores the array reference it is given and getStops returns that same reference, so
     * callers share one array.
     */
    private Route[] stops;
    private String updates_url;

    public String getUpdates_url() {
        return updates_url;
    }

    public void setUpdates_url(String updates_url) {
        this.updates_url = updates_url;
    }

    public boolean isAre_changes() {
        return are_changes;
    }

    public void setAre_changes(boolean are_changes) {
        this.are_changes = are_changes;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getFuelTypeId() {
        return fuelTypeId;
    }

    public void setFuelTypeId(int fuelTypeId) {
        this.fuelTypeId = fuelTypeId;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public void setTicketUrl(String ticketUrl) {
        this.ticketUrl = ticketUrl;
    }

    public String getMonthlyTicketUrl() {
        return monthlyTicketUrl;
    }

    public void setMonthlyTicketUrl(String monthlyTicketUrl) {
        this.monthlyTicketUrl = monthlyTicketUrl;
    }

    public String getUpdates() {
        return updates;
    }

    public void setUpdates(String updates) {
        this.updates = updates;
    }

    public Route[] getStops() {
        return stops;
    }

    public void setStops(Route[] stops) {
        this.stops = stops;
    }
}
