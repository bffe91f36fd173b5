/*
 * Shows a searchable list of departure stations and passes the chosen station id to the enclosing
 * SarakstsFragment. Each onResume reloads every Station row from the app database into the
 * adapter, registers a location receiver and resets the search field; onPause unregisters that
 * receiver. Typing in the search box normalizes the text, filters the adapter and expands or
 * collapses the app bar. A location broadcast rebuilds the initial list only while the search text
 * is empty.
 */
package lv.welsalix.pasazieruvilciens.fragment.departure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.adapter.DepartureListAdapter;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.fragment.SarakstsFragment;
import lv.welsalix.pasazieruvilciens.util.DataParser;
import lv.welsalix.pasazieruvilciens.util.StringUtil;

public class DepartureFromFragment extends Fragment {

    private View rootView;
    private App app;
    private RecyclerView fromList;
    private SarakstsFragment parent;
    private EditText etSearch;
    private AppBarLayout appBarLayout;

    private DepartureListAdapter listAdapter;
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The null check keeps String.valueOf from turning a null sequence into literal text.
            if (charSequence != null) {
                String search = StringUtil.normalize(String.valueOf(charSequence));
                if (listAdapter != null)
                    listAdapter.filterListAndRefresh(search);
                // The bar expands while the query has any characters and collapses, animated, when
                // the query is cleared.
                appBarLayout.setExpanded(charSequence.length() > 0, true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private DepartureListAdapter.ClickListener itemClickedListener = new DepartureListAdapter.ClickListener() {
        @Override
        public void onItemClicked(int stationId) {
            Log.d("ItemClicked", "id: " + stationId);
            // The keyboard is hidden before the parent switches to the next step, so it does not
            // stay open over that view.
            parent.hideKeyboard();
            parent.openToFragment(stationId);
        }
    };

    private BroadcastReceiver locationUpdatedReciever = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Location", "update message recieve");
            if (listAdapter != null) {
                // Only an empty search triggers the refresh, so an active filter is not replaced
                // by the unfiltered list.
                if(etSearch.getText().length() == 0) {
                    listAdapter.refreshInitialList();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() must be non-null here, and the application object must be an App, or this
        // cast fails.
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_saraksts_from, container, false);
        // The fragment must be hosted as a child of SarakstsFragment; otherwise the cast throws,
        // or parent stays null and the click handler fails.
        parent = (SarakstsFragment) getParentFragment();
        // initList runs first because its adapter must exist before search text can reach it;
        // initViews then assigns etSearch and appBarLayout, which the watcher and receiver use
        // later.
        initList();
        initViews();
        return rootView;
    }

    private void populateList(){
        Log.d("FROM", "POP_LIST");
        if(listAdapter != null) {
            // Every Station row is loaded, with no filter, each time this runs.
            listAdapter.setData(app.getDatabase().where(Station.class).findAll());
        }
    }

    private void initViews() {
        etSearch = rootView.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(searchWatcher);
        appBarLayout = rootView.findViewById(R.id.appBarLayout);
    }

    private void initList() {
        fromList = rootView.findViewById(R.id.fromList);
        // The adapter gets every Zone row plus the click listener; station rows arrive later
        // through setData in populateList.
        listAdapter = new DepartureListAdapter(getActivity(), true, app.getDatabase().where(Zone.class).findAll(), itemClickedListener);
        fromList.setHasFixedSize(true);
        fromList.setAdapter(listAdapter);
        // A grid with one span lays items out as a plain vertical list.
        fromList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        fromList.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DepartureFrom", "onResume");
        populateList();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(locationUpdatedReciever, new IntentFilter("location_recieved_intent"));
        unfocusSearch();
        appBarLayout.setExpanded(true);
    }

    private void unfocusSearch() {
        // Hiding the soft keyboard and clearing focus stops the field from popping the keyboard on
        // return.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etSearch.clearFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(locationUpdatedReciever);
    }

    private void refreshStations() {
        Log.d("DepartureFrom", "refreshing stations");

        // Fetches the station list over GET; DataParser turns the body into the list the adapter
        // shows, using the database it is given.
        StringRequest stationsReq = new StringRequest(Request.Method.GET, RLinks.getStations(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("StationsReq", response);
                        if(listAdapter != null) {
                            listAdapter.setData(DataParser.parseStations(response, app.getDatabase()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the adapter keeps its current data.
                Log.d("StationsReq",error.getMessage() + " ");
            }
        });
        // The request goes on the app-wide queue, and its callbacks run later, after this method
        // has returned.
        app.getQueue().add(stationsReq);
    }
}
