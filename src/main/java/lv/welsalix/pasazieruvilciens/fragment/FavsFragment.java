/*
 * Lists favourite routes, read from the app database through FavouritesUtil, in a FavsAdapter and
 * passes a tapped item's id to MainActivity.openList. The receiver is registered when the view is
 * created and unregistered when it is destroyed, so updateList runs only while tvNoFavs and the
 * adapter exist. onCreateView must set app before calling updateList, which reads the database
 * through it.
 */
package lv.welsalix.pasazieruvilciens.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.adapter.FavsAdapter;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.FavouriteRoute;
import lv.welsalix.pasazieruvilciens.util.FavouritesUtil;

/**
 * Lists the favourite routes; a tap opens the route's results in the timetable tab. The list is
 * rebuilt on every "favs_updated_intent" broadcast while the view exists.
 */
public class FavsFragment extends Fragment implements FavsAdapter.OnClickInterface {

    /**
     * Set in onCreateView and also used as the context for LocalBroadcastManager, so registering
     * and unregistering use the same manager.
     */
    private App app;
    private FavsAdapter favsAdapter;
    private TextView tvNoFavs;

    /**
     * Only local broadcasts with exactly this action trigger a refresh; the sender must use the
     * same string.
     */
    private IntentFilter favsUpdatedFilter = new IntentFilter("favs_updated_intent");

    private BroadcastReceiver favsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favs, container, false);
        app = (App) getActivity().getApplicationContext();

        tvNoFavs = view.findViewById(R.id.tvNoFavs);
        RecyclerView rvFavs = view.findViewById(R.id.rvFavs);
        favsAdapter = new FavsAdapter(getActivity(), app.getDatabase(), this);
        rvFavs.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvFavs.setAdapter(favsAdapter);

        // The list is filled once before registering, so the first display does not wait for a
        // broadcast.
        updateList();
        LocalBroadcastManager.getInstance(app).registerReceiver(favsUpdatedReceiver, favsUpdatedFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps later broadcasts from updating views that no longer exist.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(favsUpdatedReceiver);
    }

    /**
     * Shows the stored favourites, or the hint when there are none.
     */
    private void updateList() {
        List<FavouriteRoute> favs = FavouritesUtil.getFavRoutes(app.getDatabase());
        favsAdapter.setData(favs);
        // An empty list shows the hint; one or more favourites hide it.
        tvNoFavs.setVisibility(favs.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Assumes the host activity is MainActivity; the route id is passed on unchanged.
     */
    @Override
    public void onItemClicked(String id) {
        ((MainActivity) getActivity()).openList(id);
    }
}
