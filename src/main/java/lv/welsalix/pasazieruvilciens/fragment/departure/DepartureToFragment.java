/*
 * Shows the list of destination stations for a departure station whose id arrives in the fragment
 * arguments under "id_from", and hands the chosen pair to the parent SarakstsFragment.
 * onCreateView builds the adapter and views, and each onResume reloads the list, so the departure
 * station is looked up again every time the fragment comes back. Typing in the search field
 * filters the same adapter that populateList fills, and it expands or collapses the app bar. A tap
 * on a row opens results through the parent, and the back icon or the title returns through the
 * parent.
 */
package lv.welsalix.pasazieruvilciens.fragment.departure;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Iterator;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.adapter.DepartureListAdapter;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.fragment.SarakstsFragment;
import lv.welsalix.pasazieruvilciens.util.StringUtil;

public class DepartureToFragment extends Fragment implements View.OnClickListener {

    private App app;
    private View rootView;

    private RecyclerView fromList;
    private DepartureListAdapter listAdapter;

    private SarakstsFragment parent;
    private EditText etSearch;
    private AppBarLayout appBarLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The application object supplies the database that both the Station and the Zone queries
        // below read from.
        app = (App) getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_saraksts_to, container, false);

        // The cast fails with ClassCastException unless this fragment is hosted inside a
        // SarakstsFragment. The click handlers below rely on this reference.
        parent = (SarakstsFragment) getParentFragment();

        // This order matters. initList creates listAdapter, and initViews sets etSearch and
        // appBarLayout. onResume uses all three, which is safe because onCreateView runs before
        // it.
        initList();
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getInt returns 0 when the key is absent, and no station then matches. A null arguments
        // Bundle would throw here.
        populateList( getArguments().getInt("id_from") );
        unfocusSearch();
        appBarLayout.setExpanded(true);
    }

    /* remove soft keyboard and remove focus from searchView */
    private void unfocusSearch(){
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etSearch.clearFocus();
    }

    private void populateList(int fromStationId) {

        // findFirst returns null when no station has this id. The early return then leaves the
        // title and the list as they were.
        Station fromStation = app.getDatabase().where(Station.class).equalTo("id", fromStationId).findFirst();
        if (fromStation == null) {
            Log.d("DepartureToFragment", "fromStation null");
            return;
        }

        TextView tvFromTitle = rootView.findViewById(R.id.tvFromTitle);
        tvFromTitle.setText(fromStation.getName());

        // The results are copied into a new ArrayList so that stations can be removed through the
        // iterator without touching the query result.
        ArrayList<Station> allStations = new ArrayList<>(app.getDatabase().where(Station.class).findAll());
        for(Iterator<Station> iterator = allStations.iterator(); iterator.hasNext(); ) {
            Station station = iterator.next();
            // Every entry with the departure id is dropped, so the departure station can't also be
            // picked as the destination.
            if(station.getId() == fromStationId)
                iterator.remove();
        }
        Log.d("DepartTo", "linkstations: "+fromStation.getLinkedStations());
        Log.d("DepartTo", "list: "+allStations.size());

        listAdapter.setData(allStations);
    }

    private void initList() {
        fromList = rootView.findViewById(R.id.fromList);

        // All Zone records and the click listener are passed in once. populateList later swaps
        // only the station data.
        listAdapter = new DepartureListAdapter(getActivity(), false,
                app.getDatabase().where(Zone.class).findAll(), itemClickedListener);

        fromList.setHasFixedSize(true);
        fromList.setAdapter(listAdapter);
        // A GridLayoutManager with one span lays the rows out as a single vertical list.
        fromList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        fromList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * A field initializer runs when the fragment is constructed, which is before onCreateView
     * calls initList, so the listener is never null when the adapter receives it.
     */
    private DepartureListAdapter.ClickListener itemClickedListener = new DepartureListAdapter.ClickListener() {
        @Override
        public void onItemClicked(int arrivalStationId) {
            Log.d("ItemClicked", "id: "+arrivalStationId);
            parent.hideKeyboard();
            // The departure id is read again from the arguments and paired with the clicked
            // destination id. For example, from 12 and a click on 40 gives openResults(12, 40).
            parent.openResults(getArguments().getInt("id_from"), arrivalStationId);
        }
    };

    private void initViews(){
        etSearch = rootView.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(searchWatcher);

        appBarLayout = rootView.findViewById(R.id.appBarLayout);

        rootView.findViewById(R.id.ivBack).setOnClickListener(this);
        rootView.findViewById(R.id.tvFromTitle).setOnClickListener(this);
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null){
                // The raw text is normalized before filtering, and the adapter reapplies the
                // filter on every keystroke.
                String query = StringUtil.normalize(String.valueOf(s));
                if (listAdapter != null)
                    listAdapter.filterListAndRefresh(query);
                // A non-empty query expands the app bar, and clearing the field collapses it, both
                // with animation.
                appBarLayout.setExpanded(s.length() > 0, true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
            // Both views fall through to the same goBack call.
            case R.id.tvFromTitle:
                parent.goBack();
                break;
        }
    }
}
