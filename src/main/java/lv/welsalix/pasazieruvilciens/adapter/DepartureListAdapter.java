/*
 * Feeds a RecyclerView with a searchable station list in which row 0 is a fixed titles row and
 * every later row shows the station at filteredList index position minus one. setData and
 * refreshInitialList build the default order: the station with id 1 first, then, for the from-list
 * only, the station nearest the location saved in the app settings, then the remaining stations in
 * input order. filterListAndRefresh swaps that order for a case-insensitive name match, and an
 * empty query restores the default. Tapping a station row passes the station id stored in that
 * row's tag to the ClickListener.
 */
package lv.welsalix.pasazieruvilciens.adapter;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.util.StringUtil;
import lv.welsalix.pasazieruvilciens.util.VisUtil;

public class DepartureListAdapter extends RecyclerView.Adapter<DepartureListAdapter.ViewHolder>{

    private Context ctx;
    private LayoutInflater inflater;
    private List<Station> stationList;
    private List<Station> filteredList;
    private boolean isFromList;  // from each other list has different dataset initialization
    private static final int TITLES_CONTAINER = 2;
    private static final int STATION_CONTAINER = 3;
    private List<Zone> zonesList;
    private static final int RIGA_STATION_ID = 1;
    /**
     * Compared against RIGA_STATION_ID in createInitialList; while it differs from 1, the id-1
     * station is looked up and pinned first.
     */
    private int from_selected_id = -14;
    /**
     * Holds the station of the row most recently bound; each bind overwrites it.
     */
    private Station station;
    private ClickListener clickListener;


    public DepartureListAdapter(
            Context ctx,
            boolean isFromList,
            List<Zone> zonesList,
            ClickListener clickListener) {

        this.ctx = ctx;
        this.isFromList = isFromList;
        inflater = LayoutInflater.from(ctx);
        this.zonesList = zonesList;
        this.clickListener = clickListener;
    }

    /**
     * The oval fills the view's bounds, so it is a circle only when the zone badge is square.
     */
    public static ShapeDrawable drawCircle(int color) {
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setColor(color);
        return mDrawable;
    }

    /**
     * stationList must not be null here, because createInitialList walks it straight away.
     */
    public void setData(List<Station> stationList) {
        this.stationList = stationList;
        filteredList = createInitialList();
        notifyDataSetChanged();
    }

    /**
     * getClosestStation reads the settings on every build, so this picks up a changed saved
     * location; it does nothing before setData.
     */
    public void refreshInitialList() {
        if (stationList != null) {
            filteredList = createInitialList();
            notifyDataSetChanged();
        }
    }

    /**
     * Example: stations A(id 1), B(id 5), C(id 7) with C nearest give [A, C, B] for the from-list
     * and [A, B, C] otherwise; with A nearest, both give [A, B, C].
     */
    private List<Station> createInitialList() {
        List<Station> tempList = new ArrayList<>();

        // if a station is selected in another list
        Station rigaStation = null;
        // When no station has id 1, rigaStation stays null and nothing is pinned above the closest
        // station.
        if (RIGA_STATION_ID != from_selected_id) {
            for (int x = 0; x < stationList.size(); x ++) {
                if (stationList.get(x).getId() == RIGA_STATION_ID) {
                    rigaStation = stationList.get(x);
                    break;
                }
            }
        }
        if (rigaStation != null) {
            tempList.add(rigaStation);
        }

        // closest station to the saved location
        Station closestStation = getClosestStation();
        // The closest station is pinned under Riga, or first when Riga was not found; when they
        // are the same, Riga's top slot already shows it.
        if (closestStation != null && (rigaStation == null || closestStation.getId() != rigaStation.getId()) && isFromList) {
            tempList.add(closestStation);
        }

        // add other
        for (Station station : stationList) {
            // Skips the pinned id-1 station so it is not listed twice.
            if (rigaStation == null || rigaStation.getId() != station.getId()) {
                // In the from-list the closest station is skipped here because it was already
                // added under Riga; in the other list, or when no closest station exists, every
                // station passes.
                if ((closestStation != null && closestStation.getId() != station.getId()) ||
                        !isFromList || closestStation == null) {
                    tempList.add(station);
                }
            }
        }
        return tempList;
    }

    /**
     * Returns null when both saved coordinates are 0, which is treated as no saved location;
     * otherwise it returns the nearest station, or null when none is within range.
     */
    private Station getClosestStation() {

        Station returnStation = null;

        App app = (App) ctx.getApplicationContext();

        // assigning my location
        Location myLoc = new Location("");
        if (app.getSettings().getLatitude() == 0 && app.getSettings().getLongitude() == 0) {
            return null;
        }
        myLoc.setLatitude(app.getSettings().getLatitude());
        myLoc.setLongitude(app.getSettings().getLongitude());

        // Location.distanceTo gives metres, so only stations closer than 300 km can be chosen; the
        // strict comparison keeps the earlier station on a tie.
        float minDistance = 300000;
        for (Station station : stationList) {
            Location stationLoc = new Location("");
            stationLoc.setLatitude(station.getLatitude());
            stationLoc.setLongitude(station.getLongitude());
            if (myLoc.distanceTo(stationLoc) < minDistance) {
                minDistance = myLoc.distanceTo(stationLoc);
                Log.d("StationFilter_cut", "minDistance: " + minDistance + " stationName: " + station.getName());
                returnStation = station;
            }
        }
        return returnStation;
    }

    /**
     * Only the two types from getViewType reach here, so view is inflated for every real row.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        switch (viewType) {
            case TITLES_CONTAINER:
                view = inflater.inflate(R.layout.row_titles, parent, false);
                break;
            case STATION_CONTAINER:
                view = inflater.inflate(R.layout.row_station, parent, false);
                break;
        }

        if (view != null) {
            // The ViewHolder constructor reads this tag to decide whether to look up the station
            // row's child views.
            view.setTag(viewType);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        if (viewType == STATION_CONTAINER) {  // skipping 1st - titles_row
            // Row 0 is the titles row, so position 3 reads filteredList index 2.
            int stationPos = position - 1;
            station = filteredList.get(stationPos);

            holder.tvStationName.setText(station.getName());
            holder.tvStationZone.setText(getZoneName(station.getZoneId()));

            // Zone circle drawing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.tvStationZone.setBackground(
                        drawCircle(
                                getZoneColor(station)));
            } else {
                holder.tvStationZone.setBackgroundDrawable(
                        drawCircle(getZoneColor(station)));
            }

            // Applying divider between rows.
            if (stationPos % 2 == 1) {
                holder.rlStationContainer.setBackgroundResource(R.color.white);
            } else {
                holder.rlStationContainer.setBackgroundResource(R.color.from_divider_not_white);
            }

            // Set station id to get it back in the click listener
            holder.rlStationSubContainer.setTag(station.getId());
        }
    }

    /**
     * zoneId must be a decimal integer string, or Integer.valueOf throws NumberFormatException.
     * Returns "" when no zone matches or when the matched zone is flagged nozone.
     */
    private String getZoneName(String zoneId) {
        String zoneName = "";
        for (Zone zone : zonesList) {
            if (Integer.valueOf(zoneId) == zone.getId()) {
                if (!zone.isNozone()) {
                    zoneName = zone.getName();
                }
                break;
            }
        }
        return zoneName;
    }

    /**
     * The stored zone color has no leading '#', so one is added before conversion; when no zone
     * matches, or the zone is nozone, the badge is transparent.
     */
    private int getZoneColor(Station station) {
        String zoneColor = null;

        for (Zone zone : zonesList) {
            if (Integer.valueOf(station.getZoneId()) == zone.getId()) {
                if (!zone.isNozone()) {
                    zoneColor = zone.getColor();
                }
                break;
            }
        }

        if (zoneColor != null) {
            return VisUtil.hex2Rgb("#" + zoneColor);
        } else {
            return ContextCompat.getColor(ctx, android.R.color.transparent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * A null query, or a call before setData, changes nothing. A non-empty query keeps the
     * stations whose normalized name contains it, in stationList order, with no pinned rows.
     */
    public void filterListAndRefresh(CharSequence constraint) {

        if(stationList != null && constraint != null) {
            if(constraint.length() > 0) {
                filteredList = new ArrayList<>();
                for(int i =0; i < stationList.size(); i ++) {
                    if(StringUtil.containsIgnoreCase(stationList.get(i).getNameNormalized(), String.valueOf(constraint))) {
                        filteredList.add(stationList.get(i));
                    }
                }
            } else {
                filteredList = createInitialList();
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // The titles row is always counted, so there is one row even before data arrives.
        if (filteredList != null) {
        //  + 1 for titles row
            return filteredList.size() + 1;
        } else {
            return 1;
        }
    }

    /**
     * Only position 0 is the titles row; every other position is a station.
     */
    private int getViewType(int position) {
        if(position == 0) {
            return TITLES_CONTAINER;
        } else {
            return STATION_CONTAINER;
        }
    }

    /**
     * Only station rows look up children and get a click listener, so the fields stay null in a
     * titles-row holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView tvStationName;
        private TextView tvStationZone;
        private RelativeLayout rlStationSubContainer;
        private RelativeLayout rlStationContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            // The cast relies on onCreateViewHolder having set the view type as an Integer tag.
            int holderId = (int) itemView.getTag();

            if (holderId == STATION_CONTAINER) {
                tvStationName = itemView.findViewById(R.id.tvStationName);
                tvStationZone = itemView.findViewById(R.id.tvStationZone);
                rlStationSubContainer = itemView.findViewById(R.id.rlStationSubContainer);
                rlStationContainer = itemView.findViewById(R.id.rlStationContainer);
                rlStationSubContainer.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rlStationSubContainer:
                    // The tag is the station id set in onBindViewHolder.
                    if (clickListener != null) clickListener.onItemClicked((int) v.getTag());
                    break;
            }
        }
    }

    public interface ClickListener {
        void onItemClicked(int stationID);
    }

    /**
     * String.compareTo orders the normalized names by UTF-16 code unit and is case-sensitive.
     */
    public class StationComparator implements Comparator<Station> {
        @Override
        public int compare(Station o1, Station o2) {
            return o1.getNameNormalized().compareTo(o2.getNameNormalized());
        }
    }
}
