/*
 * Runs a departure search inside a child fragment manager: a from-station picker, then a
 * to-station picker, then a results screen, each pushed onto the child back stack by openFragment.
 * While resumed, it registers a back-press handler and a page-visibility listener with
 * MainActivity, and removes both on pause. A back press on page 0 pops one child entry until only
 * the first one remains, after which the activity handles the press. When page 0 becomes visible
 * and the activity holds a favourite id to open, the stack is trimmed and the to picker and
 * results for that favourite are pushed in one go.
 */
package lv.welsalix.pasazieruvilciens.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.FavouriteRoute;
import lv.welsalix.pasazieruvilciens.fragment.departure.DepartureFromFragment;
import lv.welsalix.pasazieruvilciens.fragment.departure.DepartureResultFragment;
import lv.welsalix.pasazieruvilciens.fragment.departure.DepartureToFragment;
import lv.welsalix.pasazieruvilciens.util.FavouritesUtil;

public class SarakstsFragment extends Fragment {

    /**
     * Bundle keys under which station ids are passed as arguments to the to picker and the results
     * fragment.
     */
    public static final String ID_FROM = "id_from";
    public static final String ID_TO = "id_to";
    private MainActivity mainActivity;

    private View rootView;

    private App app;

    /**
     * Acts only for id 0, the same page number the back handler checks against
     * mainActivity.currentPage.
     */
    private MainActivity.FragmentVisibility fragmentVisibilityListener = new MainActivity.FragmentVisibility() {
        @Override
        public void onFragmentVisible(int fragmentId) {
            if (fragmentId == 0) {
                if (mainActivity.shouldCheckFavsId) {
                    String viewId = mainActivity.favIdToView;
                    if (!TextUtils.isEmpty(viewId)) {

                        FavouriteRoute favouriteRoute = FavouritesUtil.getFavouriteRoute(viewId, app.getDatabase());

                        // If no favourite is stored under the id, shouldCheckFavsId stays set, so
                        // the lookup runs again on the next visibility report for page 0.
                        if (favouriteRoute != null) {

                            // Keep only the first entry of the child back stack
                            for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount() - 1; i++) {
                                getChildFragmentManager().popBackStack();
                            }

                            // Pushing the to picker before the results means one back press from
                            // the results lands on the to picker for the favourite's origin, as if
                            // the user had picked it by hand.
                            DepartureToFragment departureToFragment = new DepartureToFragment();
                            Bundle b1 = new Bundle();
                            b1.putInt(ID_FROM, favouriteRoute.getFromId());
                            departureToFragment.setArguments(b1);
                            openFragment(departureToFragment);

                            // Navigate to route
                            DepartureResultFragment departureResultFragment = new DepartureResultFragment();
                            Bundle b = new Bundle();
                            b.putInt(ID_FROM, favouriteRoute.getFromId());
                            b.putInt(ID_TO, favouriteRoute.getToId());
                            departureResultFragment.setArguments(b);
                            openFragment(departureResultFragment);

                            // Cleared only after navigating, so the same favourite is not reopened
                            // every time page 0 becomes visible.
                            mainActivity.shouldCheckFavsId = false;
                        }
                    }
                }
            }
        }
    };

    private MainActivity.BackPressedInterface backPressedInterface = new MainActivity.BackPressedInterface() {
        @Override
        public void onUserBackPressed() {
            if (mainActivity.currentPage == 0) {
                // With more than one entry, a press pops one screen, for example from the results
                // back to the to picker; with only the from picker left, the press goes to the
                // activity through imitateBackpress.
                if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                    goBack();
                } else {
                    mainActivity.imitateBackpress();
                }
            }
        }
    };

    public SarakstsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listeners read mainActivity and app; they are registered in onResume, which runs
        // after this method, so both fields are already set.
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_saraksts, container, false);

        // A recreated view keeps the child back stack, so the from picker is pushed only once.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            DepartureFromFragment departureFromFragment = new DepartureFromFragment();
            openFragment(departureFromFragment);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the activity reaches these callbacks only
        // while this fragment is resumed.
        mainActivity.setBackPressedInterface(backPressedInterface);
        mainActivity.setFragmentVisibilityListener(fragmentVisibilityListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.removeBackPressedInterface(backPressedInterface);
        mainActivity.removeFragmentVisibilityListener(fragmentVisibilityListener);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the child container view, so this works only once onCreateView
        // has set rootView.
        imm.hideSoftInputFromWindow(rootView.findViewById(R.id.container).getWindowToken(), 0);
    }

    private void openFragment(Fragment fragment) {
        openFragmentOptional(fragment, true);
    }

    /**
     * Every call adds a back stack entry, which is what the back handler counts; the four
     * animations are enter, exit, pop enter and pop exit. When fragmentContainer is false, no
     * fragment is placed but the entry is still added.
     */
    private void openFragmentOptional(Fragment fragment, boolean fragmentContainer) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        if (fragmentContainer)
            transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        // Allowing state loss lets the favourite listener navigate even after state has been
        // saved; such a transaction is not part of the saved state.
        transaction.commitAllowingStateLoss();
    }

    public void goBack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Popping is skipped once state is saved, because FragmentManager throws
        // IllegalStateException for a pop that would lose state.
        if (!fragmentManager.isStateSaved())
            fragmentManager.popBackStack();
    }

    /**
     * Pushes the to picker with the chosen origin under ID_FROM; the from picker stays under it on
     * the back stack.
     */
    public void openToFragment(int fromStationId) {

        DepartureToFragment departureToFragment = new DepartureToFragment();
        Bundle b = new Bundle();
        b.putInt(ID_FROM, fromStationId);
        departureToFragment.setArguments(b);
        openFragment(departureToFragment);
    }

    /**
     * Pushes the results screen with both station ids, on top of whatever picker is current.
     */
    public void openResults(int fromStationId, int toStationId) {

        DepartureResultFragment departureResultFragment = new DepartureResultFragment();
        Bundle b = new Bundle();
        b.putInt(ID_FROM, fromStationId);
        b.putInt(ID_TO, toStationId);
        departureResultFragment.setArguments(b);
        openFragment(departureResultFragment);
    }

}
