/*
 * Shows the train trips between two stations for one chosen day, and lets the user step the day,
 * swap the stations, toggle the route as a favourite and open a trip's details or ticket page.
 * onCreateView reads the station ids from the arguments, sets both calendars to today's midnight
 * and calls fetchResults. fetchResults asks for direct trips through the app's Volley queue and,
 * only when none come back, chains a second request for trips with a transfer. Each successful
 * answer ends in populateList, which fills ResultListAdapter and, for transfer trips, filters it
 * by the selected transfer station id. Day changes, the station swap, the date dialog and the
 * retry hint all go through fetchResults again, and every request carries TAG so that one
 * cancelAll drops any request still pending.
 */
package lv.welsalix.pasazieruvilciens.fragment.departure;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.ResultDetailActivity;
import lv.welsalix.pasazieruvilciens.activities.WebActivity;
import lv.welsalix.pasazieruvilciens.adapter.ResultListAdapter;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.fragment.SarakstsFragment;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripItem;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;
import lv.welsalix.pasazieruvilciens.objects.TripItem;
import lv.welsalix.pasazieruvilciens.util.DataParser;
import lv.welsalix.pasazieruvilciens.util.Device;
import lv.welsalix.pasazieruvilciens.util.FavouritesUtil;
import lv.welsalix.pasazieruvilciens.util.StringUtil;
import lv.welsalix.pasazieruvilciens.util.SupportDatePickerDialog;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Handles clicks on its own header views; the list, date dialog, broadcast and animation callbacks
 * live in fields further down.
 */
public class DepartureResultFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private App app;
    private SarakstsFragment parentFragment;

    private ResultListAdapter listAdapter;
    private RecyclerView resultList;

    /**
     * Station ids of the route, read from the arguments and swapped in place by switchStations, so
     * titles, favourite state and request URLs always use the current pair.
     */
    private int fromId, toId;
    /**
     * calendarToday is today at 00:00:00 and is the lower bound for the left arrow and the date
     * picker; calendarActive is the day shown and starts as a copy of calendarToday's exact
     * millis, so equality checks against it hold while only its date fields change.
     */
    private Calendar calendarToday, calendarActive;

    private Animation imageAnimation;
    private SupportDatePickerDialog datePickerDialog;

    private AppBarLayout appBarLayout;

    private LinearLayout joinedRouteContainer;
    private TextView joinedStationName;
    /**
     * Id of the transfer station whose trips are shown; null after a day with direct trips or with
     * no trips at all.
     */
    private Integer selectedTransferStation;
    private ImageView multipleJoinedChevron;
    /**
     * Transfer station id to name, rebuilt for each transfer answer; the choice dialog relies on
     * its values() and keySet() iterating in the same order while the map is unchanged.
     */
    private HashMap<Integer, String> transferStations;

    /**
     * updateFavs sends this same action, so this fragment's own toggle also reaches its receiver
     * while it is resumed.
     */
    private IntentFilter favsUpdatedFilter = new IntentFilter("favs_updated_intent");

    /**
     * Also used as the tag on every request, so cancelAll(TAG) reaches both the direct and the
     * transfer request.
     */
    private String TAG = "DepartureResultFragment";

    private boolean isTransfer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object supplies the database, the request queue and the settings used
        // throughout.
        app = (App)getActivity().getApplicationContext();
        parentFragment = (SarakstsFragment) getParentFragment();
        rootView = inflater.inflate(R.layout.fragment_saraksts_results, container, false);

        // The calendars must exist before initDatePickerDialog reads their fields.
        refreshCalendars();
        initList();
        initViews();
        initDatePickerDialog();

        // The ids must be set before fetchResults builds its URL and before populateViews looks
        // the stations up.
        fromId = getArguments().getInt("id_from");
        toId = getArguments().getInt("id_to");

        refreshCalendars();
        fetchResults();
        populateViews();

        return rootView;
    }

    private void populateViews() {
        // Names come from the local database by id; when no station matches, the title view keeps
        // its previous text.
        Station stationFrom = app.getDatabase().where(Station.class).equalTo("id", fromId).findFirst();
        if (stationFrom != null)
            ((TextView) rootView.findViewById(R.id.tvFromTitle)).setText(stationFrom.getName());
        Station stationTo = app.getDatabase().where(Station.class).equalTo("id", toId).findFirst();
        if (stationTo != null)
            ((TextView) rootView.findViewById(R.id.tvToTitle)).setText(stationTo.getName());
    }

    /**
     * Dims and disables the left arrow when stepping back one day would land before today; called
     * after each successful fetch.
     */
    private void refreshLeftArrowState() {
        if (canGoLeft()) {
            rootView.findViewById(R.id.ivArrowLeft).setAlpha(1f);
            rootView.findViewById(R.id.ivArrowLeft).setClickable(true);
        } else {
            rootView.findViewById(R.id.ivArrowLeft).setAlpha(0.3f);
            rootView.findViewById(R.id.ivArrowLeft).setClickable(false);
        }
    }

    private void initViews() {
        rootView.findViewById(R.id.ivSwitchButton).setOnClickListener(this);
        rootView.findViewById(R.id.ivFavButton).setOnClickListener(this);
        rootView.findViewById(R.id.ivArrowLeft).setOnClickListener(this);
        rootView.findViewById(R.id.ivArrowRight).setOnClickListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.ivCalendarIcon).setOnClickListener(this);
        rootView.findViewById(R.id.tvDateText).setOnClickListener(this);
        rootView.findViewById(R.id.tvHintNoResultsNetwork).setOnClickListener(this);

        // Kept so onResume can expand the toolbar again.
        appBarLayout = rootView.findViewById(R.id.id_toolbar_container);

        joinedRouteContainer = rootView.findViewById(R.id.joined_route_container);
        joinedStationName = rootView.findViewById(R.id.joined_station_name);
        multipleJoinedChevron = rootView.findViewById(R.id.multiple_joined_chevron);

        // The favourite change itself happens only when this animation ends, through
        // animationListener.
        imageAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_anim);
        imageAnimation.setAnimationListener(animationListener);
    }

    private void initList() {
        resultList = rootView.findViewById(R.id.resultList);
        // The adapter reports both row taps and ticket taps through clickListener, and receives
        // the language setting at creation.
        listAdapter = new ResultListAdapter(getActivity(), clickListener, app.getSettings().getLanguage());

        // A single-column grid, so rows stack one per line.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

        resultList.setHasFixedSize(true);
        resultList.setAdapter(listAdapter);
        resultList.setLayoutManager(layoutManager);
        resultList.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favourites receiver is unregistered while paused, so a change made meanwhile is
        // picked up here instead.
        refreshFavIcon();
        appBarLayout.setExpanded(true);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(favsUpdatedReciever, favsUpdatedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(favsUpdatedReciever);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled Volley requests deliver no callback, so nothing updates this view after it is
        // hidden.
        app.getQueue().cancelAll(TAG);
    }

    /**
     * Resets the active day to today, discarding any earlier choice.
     */
    private void refreshCalendars() {
        calendarToday = Calendar.getInstance();
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);

        calendarActive = Calendar.getInstance();
        calendarActive.setTimeInMillis(calendarToday.getTimeInMillis());
    }

    private void toggleLoader(boolean isShown) {
        rootView.findViewById(R.id.rlLoader).setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    private void fetchResults() {
        resultList.scrollBy(0, -10000); //scroll back to top

        // A request of the day or route shown before is cancelled, so its late answer cannot
        // replace this one.
        app.getQueue().cancelAll(TAG);
        // The loader stays visible across both the direct and the chained transfer request.
        toggleLoader(true);

        // The URL carries both station ids, the active day in API format and a device id; Volley
        // delivers the callbacks on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, RLinks.getTrip(fromId, toId, getActiveDateApi(), Device.getId(getActivity())), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Without this check, getString and other context calls below would throw once the
                // fragment is detached.
                if (!isAdded()) return;

                // Copied into a new list typed by the base item class so populateList can take it.
                List<TripItem> directTrips = new ArrayList<>(DataParser.parseTripItems(response));

                // Only an empty direct answer triggers the transfer request.
                if (directTrips.size() == 0) {
                    StringRequest joinedTripRequest = new StringRequest(Request.Method.GET, RLinks.getJoinedTrip(fromId, toId, getActiveDateApi(), Device.getId(getActivity())), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            List<JoinedTripItem> joinedElements = DataParser.parseJoinedTripItems(response);
                            // The same transfer items viewed as the base type for populateList.
                            List<TripItem> tripElements = new ArrayList<TripItem>(joinedElements);

                            isTransfer = true;
                            if (joinedElements.size() > 0) {
                                transferStations = loadAllTransferStations(joinedElements);

                                // The first entry in the map's iteration order becomes the default
                                // station; it matches row 0, which the dialog preselects, since
                                // both walk the same map.
                                Map.Entry<Integer, String> entry = transferStations.entrySet().iterator().next();
                                selectedTransferStation = entry.getKey();

                                joinedRouteContainer.setVisibility(View.VISIBLE);

                                // The chevron and the tap target appear only when the trips use
                                // more than one transfer station.
                                if (transferStations.size() > 1) {
                                    multipleJoinedChevron.setVisibility(View.VISIBLE);
                                    joinedRouteContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            //show multiple options
                                            new AlertDialog.Builder(getContext())
                                                    .setSingleChoiceItems(transferStations.values().toArray(new String[] {}), 0, null)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();

                                                            // Row 0 is preselected, so a checked row always
                                                            // exists. Example: map iterated as {12:"A", 40:"B"},
                                                            // choosing row 1 shows B and filters the adapter by
                                                            // "40".
                                                            int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                                                            joinedStationName.setText(getString(R.string.joined_station_popup, new ArrayList<>(transferStations.values()).get(selectedPosition)));
                                                            int index = 0;
                                                            for (Integer stationId : transferStations.keySet()) {
                                                                if (index == selectedPosition) {
                                                                    selectedTransferStation = stationId;
                                                                    // The adapter filters by the station id as text.
                                                                    listAdapter.getFilter().filter(stationId.toString());
                                                                }
                                                                index++;
                                                            }
                                                        }
                                                    }).show();
                                        }
                                    });
                                } else {
                                    multipleJoinedChevron.setVisibility(View.GONE);
                                }
                                joinedStationName.setText(getString(R.string.joined_station_popup, entry.getValue()));
                            } else {
                                // No transfer trips either: the transfer choice of an earlier day goes too.
                                selectedTransferStation = null;
                                joinedRouteContainer.setVisibility(View.GONE);
                            }

                            // The same closing steps as the direct branch, run only after the
                            // transfer answer arrives.
                            populateList(tripElements);
                            updateDateText();
                            refreshLeftArrowState();
                            refreshDataAccuracyHint();
                            toggleLoader(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // The message depends on whether the network is available at the time
                            // of the error.
                            showError();
                            toggleLoader(false);
                        }
                    });
                    // Volley retry policy: 60-second timeout and no retries, so the multiplier has
                    // no effect.
                    joinedTripRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
                    joinedTripRequest.setTag(TAG);
                    app.getQueue().add(joinedTripRequest);
                } else {
                    // Direct trips found, so the transfer bar is hidden.
                    isTransfer = false;
                    // A day with direct trips drops the transfer choice of an earlier day.
                    selectedTransferStation = null;
                    joinedRouteContainer.setVisibility(View.GONE);
                    populateList(directTrips);
                    updateDateText();
                    refreshLeftArrowState();
                    refreshDataAccuracyHint();
                    toggleLoader(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are shown only while attached, for the same reason as the success check.
                if (isAdded()) {
                    showError();
                    toggleLoader(false);
                }
            }
        });

        // 10-second timeout and no retries for the direct request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        stringRequest.setTag(TAG);
        app.getQueue().add(stringRequest);
    }

    /**
     * Keeps the first name seen for each transfer place id and skips repeats; the order of the
     * result is the HashMap's, not the order of the trips.
     */
    private HashMap<Integer, String> loadAllTransferStations(List<JoinedTripItem> joinedElements) {
        HashMap<Integer, String> stationNames = new HashMap<>();
        for (JoinedTripItem joinedTrip : joinedElements) {
            if (!stationNames.containsKey(joinedTrip.getTransferPlaceId())) {
                stationNames.put(joinedTrip.getTransferPlaceId(), joinedTrip.getTransferPlaceName());
            }
        }
        return stationNames;
    }

    private void showError() {
        // A timeout message when a network is available, otherwise the no-connection message.
        String message = Device.isNetworkAvailable(getActivity())
                ? getString(R.string.results_hint_no_result_internet_timeout)
                : getString(R.string.results_hint_no_result_internet_none);

        ((TextView) rootView.findViewById(R.id.tvHintNoResultsNetwork)).setText(message);
        // Only the network hint stays visible, and tapping it calls fetchResults again through
        // onClick.
        rootView.findViewById(R.id.tvHintNoResults).setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        rootView.findViewById(R.id.tvHintNoResultsNetwork).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the schedule-may-change note for days more than nine days after today. Example: today
     * plus 9 days is equal to the bound and hides it; today plus 10 shows it.
     */
    private void refreshDataAccuracyHint() {
        Calendar maxActiveDate = Calendar.getInstance();
        maxActiveDate.setTimeInMillis(calendarToday.getTimeInMillis());
        maxActiveDate.add(Calendar.DAY_OF_MONTH, 9);

        if (calendarActive.getTimeInMillis() > maxActiveDate.getTimeInMillis()) {
            rootView.findViewById(R.id.tvResultChange).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.tvResultChange).setVisibility(View.GONE);
        }
    }

    private void updateDateText() {
        ((TextView) rootView.findViewById(R.id.tvDateText)).setText(getActiveDateUser());
    }

    /**
     * Returns an empty string when detached, since getString needs an attached fragment.
     */
    private String getActiveDateUser() {
        if (calendarActive != null && isAdded()) {
            String date = StringUtil.formatDateUser(calendarActive);

            // Exact millis match works because calendarActive keeps calendarToday's midnight time
            // and only its date fields change.
            if (calendarActive.getTimeInMillis() == calendarToday.getTimeInMillis()) {
                return getString(R.string.today) + " " + date;
            }

            Calendar maxNow = Calendar.getInstance();
            maxNow.setTimeInMillis(calendarToday.getTimeInMillis());
            maxNow.add(Calendar.DAY_OF_MONTH, 2);

            // Strictly between today and two days ahead. Example: today plus 1 gets the tomorrow
            // prefix; today plus 2 shows the bare date.
            if (calendarActive.getTimeInMillis() > calendarToday.getTimeInMillis()
                    && calendarActive.getTimeInMillis() < maxNow.getTimeInMillis()) {
                return getString(R.string.tomorrow) + " " + date;
            }

            return date;
        }

        return "";
    }

    /**
     * The date in the format the API URLs expect; empty when no active day is set.
     */
    private String getActiveDateApi() {
        if (calendarActive != null) {
            return StringUtil.formatDate(calendarActive);
        }

        return "";
    }

    private void populateList(List<TripItem> data) {
        // Any earlier network error is cleared on every populate.
        rootView.findViewById(R.id.tvHintNoResultsNetwork).setVisibility(View.GONE);

        if (data.size() > 0) {
            rootView.findViewById(R.id.tvHintNoResults).setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            // Setting the data comes before filtering, since the filter works on the data just
            // set.
            listAdapter.setData(data);
            // selectedTransferStation stays set across later transfer fetches, so every repopulated
            // transfer list is filtered by that station id again until the field changes.
            if (selectedTransferStation != null) {
                listAdapter.getFilter().filter(selectedTransferStation.toString());
            }
            // Scrolls down to the trip flagged as closest.
            resultList.smoothScrollBy(0, calculateYScroll(data));
        } else {
            rootView.findViewById(R.id.tvHintNoResults).setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }
    }

    /**
     * Index times the fixed row height in pixels. Example: closest at index 3 with a 72 px row
     * height gives 216 px.
     */
    private int calculateYScroll(List<TripItem> data) {
        int closestPosition = getClosestPosition(data);
        int scrollDistance = closestPosition * getResources().getDimensionPixelSize(R.dimen.result_height);

        return scrollDistance;
    }

    /**
     * Index of the first item flagged closest, or 0 when none is flagged or the list is empty.
     */
    private int getClosestPosition(List<TripItem> data) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isClosest()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivArrowLeft:
                // Checked again because the arrow's clickable state is refreshed only after a
                // fetch answers, so taps during loading still reach here.
                if (canGoLeft()) {
                    subtractDate();
                }
                break;
            case R.id.ivArrowRight:
                // No upper limit on the day is applied here.
                addDate();
                break;
            case R.id.ivCalendarIcon:
                updateDatePickerDate();
                showCalendarDialog();
                break;
            case R.id.ivFavButton:
                // The favourite is toggled only when the animation finishes.
                rootView.findViewById(R.id.ivFavButton).startAnimation(imageAnimation);
                break;
            case R.id.ivSwitchButton:
                switchStations();
                break;
            case R.id.tvDateText:
                updateDatePickerDate();
                showCalendarDialog();
                break;
            case R.id.ivBack:
                // Navigation back is handed to the parent fragment.
                parentFragment.goBack();
                break;
            case R.id.tvHintNoResultsNetwork:
                fetchResults();
                break;
        }
    }

    /**
     * True when the day before the active day is today or later. Example: active today gives
     * yesterday, which is before today, so false; active today plus 1 gives today, so true.
     */
    private boolean canGoLeft() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(calendarActive.getTimeInMillis());
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        return yesterday.getTimeInMillis() >= calendarToday.getTimeInMillis();
    }

    /**
     * Toggles the route between saved and not saved, redraws the icon, announces the change and
     * shows a short snackbar with the result.
     */
    private void updateFavs() {
        String message;
        if (FavouritesUtil.isFavourite(fromId, toId, app.getDatabase())) {
            FavouritesUtil.deleteFavourite(fromId, toId, app.getDatabase());
            message = getString(R.string.favs_removed_from);
            Log.d("Fav", "deleted: " + FavouritesUtil.getFavRoutes(app.getDatabase()).size());
        } else {
            FavouritesUtil.addFavourite(fromId, toId, app.getDatabase());
            message = getString(R.string.favs_added_to);
            Log.d("Fav", "added: " + FavouritesUtil.getFavRoutes(app.getDatabase()).size());
        }
        refreshFavIcon();
        // Other receivers of this action are told of the change, this fragment's own receiver
        // among them.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("favs_updated_intent"));

        Snackbar.make((CoordinatorLayout)rootView.findViewById(R.id.main_content), message, Snackbar.LENGTH_SHORT).show();
    }

    private void refreshFavIcon() {
        if (FavouritesUtil.isFavourite(fromId, toId, app.getDatabase())) {
            ((ImageView) rootView.findViewById(R.id.ivFavButton)).setImageResource(R.drawable.results_fav_selected);
        } else {
            ((ImageView) rootView.findViewById(R.id.ivFavButton)).setImageResource(R.drawable.results_fav_normal);
        }
    }

    /**
     * Swaps the direction, then refreshes the titles, the trips and the favourite icon for the
     * swapped pair.
     */
    private void switchStations() {
        int switcher = fromId;
        fromId = toId;
        toId = switcher;

        populateViews();
        fetchResults();

        refreshFavIcon();
    }

    private void showCalendarDialog() {
        // Prevents a second show while the dialog is already open.
        if (!datePickerDialog.isShowing()) {
            datePickerDialog.show();
        }
    }

    private void initDatePickerDialog() {
        // Past days cannot be picked because the minimum date is today's midnight.
        datePickerDialog = new SupportDatePickerDialog(getActivity(), dateSetListener, calendarActive.get(Calendar.YEAR), calendarActive.get(Calendar.MONTH), calendarActive.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(calendarToday.getTimeInMillis());
    }

    /**
     * The arrows change calendarActive without touching the dialog, so the picker is synced before
     * each show.
     */
    private void updateDatePickerDate() {
        datePickerDialog.getDatePicker().updateDate(calendarActive.get(Calendar.YEAR), calendarActive.get(Calendar.MONTH), calendarActive.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Handles taps from the result rows, by click type.
     */
    private ResultListAdapter.ClickListener clickListener = new ResultListAdapter.ClickListener() {
        @Override
        public void onClick(int position, int clickType) {
            Intent intent;
            switch (clickType) {
                // item click: open trip details
                case TYPE_RESULT:
                    intent = new Intent(getActivity(), ResultDetailActivity.class);
                    intent.putExtra("position", position);
                    // The first item's type decides has_transfer; the list sent is the adapter's
                    // active data, so after filtering it holds only that station's trips, and an
                    // empty list sends neither extra.
                    if (listAdapter.getActiveData().size() > 0) {
                        if (listAdapter.getActiveData().get(0) instanceof SimpleTripItem) {
                            intent.putExtra("has_transfer", false);
                            intent.putParcelableArrayListExtra("dataList", (ArrayList) listAdapter.getActiveData());
                        } else {
                            intent.putExtra("has_transfer", true);
                            intent.putParcelableArrayListExtra("dataList", (ArrayList) listAdapter.getActiveData());
                        }
                    }
                    // The titles are read from the views, so they match what the header shows.
                    intent.putExtra("station_from", ((TextView) rootView.findViewById(R.id.tvFromTitle)).getText().toString());
                    intent.putExtra("station_to", ((TextView) rootView.findViewById(R.id.tvToTitle)).getText().toString());
                    intent.putExtra("station_from_id", fromId);
                    intent.putExtra("station_to_id", toId);
                    startActivity(intent);
                    break;
                // buy click: open ticket page
                case TYPE_TICKET:
                    intent = new Intent(getActivity(), WebActivity.class);
                    // position is used as an index into the currently filtered data, not the full
                    // result list.
                    String url = TicketUtil.getTicketUrl(listAdapter.getActiveData().get(position), app.getSettings().getLanguage());
                    Log.e(TAG, "TICKET URL: " + url);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Redraws the favourite icon whenever the favourites change.
     */
    private BroadcastReceiver favsUpdatedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavIcon();
        }
    };

    /**
     * Only the date fields change, so the time of day stays at midnight and equality with
     * calendarToday still works.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendarActive.set(Calendar.YEAR, year);
            calendarActive.set(Calendar.MONTH, month);
            calendarActive.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fetchResults();
        }
    };

    /**
     * Only the end of the animation matters; it triggers the toggle.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateFavs();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Moves forward one day and fetches that day.
     */
    private void addDate() {
        calendarActive.add(Calendar.DAY_OF_MONTH, 1);
        fetchResults();
    }

    /**
     * Callers check canGoLeft first, so the day never goes before today through this path.
     */
    private void subtractDate() {
        calendarActive.add(Calendar.DAY_OF_MONTH, -1);
        fetchResults();
    }
}
