/*
 * Shows the user's stored tickets in three tabs: single-use, daily and monthly. A tab click sets
 * the filter, which recolors the tab row, shows that tab's content and loads its list from the app
 * database. The daily and monthly tabs first call TicketUtil.getTicketData for each stored ticket
 * of that kind, and re-read the list only after all of those requests have called back. Both
 * subscription tabs share one adapter, so switching tabs clears it before it is refilled. onResume
 * registers a back-press handler with MainActivity, opens a tab requested through the app settings
 * and reloads the current list; onPause unregisters the handler.
 */
package lv.welsalix.pasazieruvilciens.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.InAppTicketAcquisitionActivity;
import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.adapter.SubscriptionTicketAdapter;
import lv.welsalix.pasazieruvilciens.adapter.TicketAdapter;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.Purchase;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Acts as its own click listener for the helper button and the three tab wrappers, and onClick
 * dispatches by view id.
 */
public class TicketListFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = "Vilciens | " + TicketListFragment.class.getSimpleName();

    /**
     * Filter keys are compared only inside this class, by switch; currentFilterTicketType holds
     * one of them once setFilterTicketType has run.
     */
    private static final String FILTER_TICKET_TYPE_SINGLE_USE = "filter_ticket_type_single_use";
    private static final String FILTER_TICKET_TYPE_DAILY = "filter_ticket_type_daily";
    private static final String FILTER_TICKET_TYPE_MONTHLY = "filter_ticket_type_monthly";

    private View wrapperPurchases;
    private ImageButton buttonTicketHelper;
    private MainActivity mainActivity;
    private App app;
    private RecyclerView rvPurchasesTicketTypeSingleUse;
    private RecyclerView rvPurchasesTicketTypeDaily;
    private RecyclerView rvPurchasesTicketTypeMonthly;
    private ProgressBar blockProgressbarTicketTypeDaily;
    private ProgressBar blockProgressbarTicketTypeMonthly;
    private View wrapperTicketTypeSingleUse;
    public View wrapperTicketTypeDaily;
    public View wrapperTicketTypeMonthly;
    private View wrapperContentTicketTypeSingleUse;
    private View wrapperContentTicketTypeDaily;
    private View wrapperContentTicketTypeMonthly;
    private View rlTicketTypeSingleUseNoTickets;
    private View rlTicketTypeDailyNoTickets;
    private View rlTicketTypeMonthlyNoTickets;
    /**
     * Stays null until the first setFilterTicketType call that has a context; onResume switches on
     * it, so onCreateView sets the default tab before any resume.
     */
    private String currentFilterTicketType;
    private TicketAdapter ticketAdapter;
    /**
     * One adapter instance backs both the daily and the monthly RecyclerView; the tab that is
     * shown decides which dataset it holds.
     */
    private SubscriptionTicketAdapter subscriptionTicketAdapter;
    /**
     * Passed to getTicketData together with the callbacks; setFilterTicketType removes any
     * not-yet-run posts of both callbacks from it when the tab changes.
     */
    private Handler requestCallbackHandler = new Handler();
    /**
     * Number of refresh requests in the current daily load that have not yet called back: each
     * request adds one and each call of the current callback object subtracts one.
     */
    private int dailyTicketAmountBeingUpdated = 0;
    private int monthlyTicketAmountBeingUpdated = 0;
    /**
     * Replaced with a new object on every daily load; the callback compares itself against this
     * field to ignore requests from earlier loads.
     */
    private GeneralUtils.RunnableWithData ticketTypeDailyPurchaseRequestCallback;
    private GeneralUtils.RunnableWithData ticketTypeMonthlyPurchaseRequestCallback;

    /** On the tickets page the first Back gives the hint and the second exits, as on the other tabs. */
    private MainActivity.BackPressedInterface backPressedInterface = new MainActivity.BackPressedInterface() {
        @Override
        public void onUserBackPressed() {
            // Reacts only while MainActivity reports page 2; on other pages this handler does
            // nothing.
            if (mainActivity.currentPage == 2) {
                mainActivity.imitateBackpress();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        GeneralUtils.log(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_tickets, container, false);
        // The cast requires the host activity to be a MainActivity; the reference is used again in
        // onResume and onPause.
        mainActivity = (MainActivity) getActivity();

        buttonTicketHelper = view.findViewById(R.id.buttonTicketHelper);
        wrapperPurchases = view.findViewById(R.id.wrapperPurchases);
        wrapperTicketTypeSingleUse = view.findViewById(R.id.wrapperTicketTypeSingleUse);
        wrapperTicketTypeDaily = view.findViewById(R.id.wrapperTicketTypeDaily);
        wrapperTicketTypeMonthly = view.findViewById(R.id.wrapperTicketTypeMonthly);
        rvPurchasesTicketTypeSingleUse = view.findViewById(R.id.rvPurchasesTicketTypeSingleUse);
        rvPurchasesTicketTypeDaily = view.findViewById(R.id.rvPurchasesTicketTypeDaily);
        rvPurchasesTicketTypeMonthly = view.findViewById(R.id.rvPurchasesTicketTypeMonthly);
        wrapperContentTicketTypeSingleUse = view.findViewById(R.id.wrapperContentTicketTypeSingleUse);
        wrapperContentTicketTypeDaily = view.findViewById(R.id.wrapperContentTicketTypeDaily);
        wrapperContentTicketTypeMonthly = view.findViewById(R.id.wrapperContentTicketTypeMonthly);
        blockProgressbarTicketTypeDaily = view.findViewById(R.id.blockProgressbarTicketTypeDaily);
        blockProgressbarTicketTypeMonthly = view.findViewById(R.id.blockProgressbarTicketTypeMonthly);
        rlTicketTypeSingleUseNoTickets = view.findViewById(R.id.rlTicketTypeSingleUseNoTickets);
        rlTicketTypeDailyNoTickets = view.findViewById(R.id.rlTicketTypeDailyNoTickets);
        rlTicketTypeMonthlyNoTickets = view.findViewById(R.id.rlTicketTypeMonthlyNoTickets);

        // The application object must be an App; it supplies the database and settings used
        // throughout the fragment.
        app = (App)getActivity().getApplicationContext();

        buttonTicketHelper.setOnClickListener(this);
        wrapperTicketTypeSingleUse.setOnClickListener(this);
        wrapperTicketTypeDaily.setOnClickListener(this);
        wrapperTicketTypeMonthly.setOnClickListener(this);

        // initLists needs app, so it runs after app is set; setFilterTicketType needs the
        // adapters, so it runs after initLists.
        initLists();

        // single-use ticket tab will be filtered by default
        setFilterTicketType(FILTER_TICKET_TYPE_SINGLE_USE);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered on every resume and removed in onPause, so Back reaches this fragment only
        // while it is resumed.
        mainActivity.setBackPressedInterface(backPressedInterface);

        // check whether Tickets fragment has been requested to be opened on a specific tab
        String preopenSubscriptionTicketTab = app.getSettings().getPreopenSubscriptionTicketTab();
        if(preopenSubscriptionTicketTab != null) {
            // a tab has been requested: 0 - daily, anything else - monthly
            if(Integer.parseInt(preopenSubscriptionTicketTab) == SubscriptionTicketModel.SUBSCRIPTION_TICKET_TICKET_DURATION_TYPE_DAILY) {
                // performClick goes through onClick to setFilterTicketType, which starts the
                // refresh for that tab just as a tap would.
                wrapperTicketTypeDaily.performClick();
            } else {
                wrapperTicketTypeMonthly.performClick();
            }
            // Clearing the setting makes the request one-shot, so later resumes keep whichever tab
            // the user chose.
            app.getSettings().setPreopenSubscriptionTicketTab(null);
        }

        // immediately update the list of purchases (tickets)
        switch(currentFilterTicketType)
        {
            // The list is re-read from the database on each resume; for daily or monthly this
            // shows the stored data at once, and a refresh started by setFilterTicketType updates
            // it again when its requests finish.
            case FILTER_TICKET_TYPE_SINGLE_USE: updateSingleUseTicketList(); break;
            case FILTER_TICKET_TYPE_DAILY: updateDailySubscriptionTicketList(); break;
            case FILTER_TICKET_TYPE_MONTHLY: updateMonthlySubscriptionTicketList(); break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mainActivity.removeBackPressedInterface(backPressedInterface);
    }

// ------ listeners
    // ------ click listeners
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.buttonTicketHelper:
                // purchase a new ticket
                Context context = getContext();
                // Opens the ticket acquisition screen; the list is reloaded by onResume when this
                // fragment resumes afterwards.
                Intent intent = new Intent(context, InAppTicketAcquisitionActivity.class);
                startActivity(intent);
                break;

            // A tap reloads the tab even if it is already selected, which restarts any
            // subscription refresh.
            case R.id.wrapperTicketTypeSingleUse: setFilterTicketType(FILTER_TICKET_TYPE_SINGLE_USE); break;
            case R.id.wrapperTicketTypeDaily: setFilterTicketType(FILTER_TICKET_TYPE_DAILY); break;
            case R.id.wrapperTicketTypeMonthly: setFilterTicketType(FILTER_TICKET_TYPE_MONTHLY); break;
        }
    }

// ------ other methods
    private void initLists()
    {
        // single use ticket list
        ticketAdapter = new TicketAdapter(getActivity(), app.getDatabase());

        // subscription ticket list (used for both daily and monthly tickets)
        subscriptionTicketAdapter = new SubscriptionTicketAdapter(this, app.getDatabase(), null);

        // single use ticket list
        rvPurchasesTicketTypeSingleUse.setAdapter(ticketAdapter);
        // A GridLayoutManager with a span count of 1 lays items out in a single column;
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size.
        rvPurchasesTicketTypeSingleUse.setHasFixedSize(true);
        rvPurchasesTicketTypeSingleUse.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvPurchasesTicketTypeSingleUse.setItemAnimator(new DefaultItemAnimator());

        // subscription ticket list - daily tickets
        rvPurchasesTicketTypeDaily.setAdapter(subscriptionTicketAdapter);
        // The daily and monthly lists share subscriptionTicketAdapter; only one of their content
        // wrappers is visible at a time, and the adapter's data follows the selected tab.
        rvPurchasesTicketTypeDaily.setHasFixedSize(true);
        rvPurchasesTicketTypeDaily.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvPurchasesTicketTypeDaily.setItemAnimator(new DefaultItemAnimator());

        // subscription ticket list - monthly tickets
        rvPurchasesTicketTypeMonthly.setAdapter(subscriptionTicketAdapter);
        rvPurchasesTicketTypeMonthly.setHasFixedSize(true);
        rvPurchasesTicketTypeMonthly.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvPurchasesTicketTypeMonthly.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Each setFormInState method colors the selected tab with tabs_red_selected and clears the
     * other two, shows only that tab's content wrapper and hides its empty label until the list
     * update decides on it; without a context it returns and changes nothing.
     */
    private void setFormInStateTicketTypeSingleUse()
    {
        Context context = getContext();
        if(context == null)
            return;

        wrapperTicketTypeSingleUse.setBackgroundColor(ContextCompat.getColor(context, R.color.tabs_red_selected));
        wrapperTicketTypeDaily.setBackgroundColor(Color.TRANSPARENT);
        wrapperTicketTypeMonthly.setBackgroundColor(Color.TRANSPARENT);

        wrapperContentTicketTypeSingleUse.setVisibility(View.VISIBLE);
        wrapperContentTicketTypeDaily.setVisibility(View.GONE);
        wrapperContentTicketTypeMonthly.setVisibility(View.GONE);

        // No progress bar here, because single-use tickets come from the database alone, with no
        // refresh requests.
        rlTicketTypeSingleUseNoTickets.setVisibility(View.GONE);
    }

    private void setFormInStateTicketTypeDaily()
    {
        Context context = getContext();
        if(context == null)
            return;

        wrapperTicketTypeSingleUse.setBackgroundColor(Color.TRANSPARENT);
        wrapperTicketTypeDaily.setBackgroundColor(ContextCompat.getColor(context, R.color.tabs_red_selected));
        wrapperTicketTypeMonthly.setBackgroundColor(Color.TRANSPARENT);

        wrapperContentTicketTypeSingleUse.setVisibility(View.GONE);
        wrapperContentTicketTypeDaily.setVisibility(View.VISIBLE);
        wrapperContentTicketTypeMonthly.setVisibility(View.GONE);

        rlTicketTypeDailyNoTickets.setVisibility(View.GONE);
        // Stays visible until the last daily refresh callback, or the empty-list branch in
        // setFilterTicketType, hides it.
        blockProgressbarTicketTypeDaily.setVisibility(View.VISIBLE);
    }

    private void setFormInStateTicketTypeMonthly()
    {
        Context context = getContext();
        if(context == null)
            return;

        wrapperTicketTypeSingleUse.setBackgroundColor(Color.TRANSPARENT);
        wrapperTicketTypeDaily.setBackgroundColor(Color.TRANSPARENT);
        wrapperTicketTypeMonthly.setBackgroundColor(ContextCompat.getColor(context, R.color.tabs_red_selected));

        wrapperContentTicketTypeSingleUse.setVisibility(View.GONE);
        wrapperContentTicketTypeDaily.setVisibility(View.GONE);
        wrapperContentTicketTypeMonthly.setVisibility(View.VISIBLE);

        rlTicketTypeMonthlyNoTickets.setVisibility(View.GONE);
        // Hidden again by the last monthly refresh callback, or at once when there are no monthly
        // tickets.
        blockProgressbarTicketTypeMonthly.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to a tab and starts loading it; without a context it does nothing and leaves
     * currentFilterTicketType unchanged.
     */
    private void setFilterTicketType(String filter)
    {
        Context context = getContext();
        if(context == null)
            return;

        currentFilterTicketType = filter;
        // Pending callbacks and counts from the previous load are dropped before the new one
        // starts, so a tab switch does not inherit an earlier countdown.
        requestCallbackHandler.removeCallbacks(ticketTypeDailyPurchaseRequestCallback);
        requestCallbackHandler.removeCallbacks(ticketTypeMonthlyPurchaseRequestCallback);
        dailyTicketAmountBeingUpdated = 0;
        monthlyTicketAmountBeingUpdated = 0;
        // Clearing the shared adapter keeps the previous subscription tab's tickets from showing
        // in the new tab while it loads.
        subscriptionTicketAdapter.updateDataset(null);
        switch(currentFilterTicketType) {
            case FILTER_TICKET_TYPE_SINGLE_USE:
                setFormInStateTicketTypeSingleUse();
                updateSingleUseTicketList();
                break;
            case FILTER_TICKET_TYPE_DAILY:
                setFormInStateTicketTypeDaily();
                // prepare the callback that should be executed when a daily subscription ticket request has finished
                ticketTypeDailyPurchaseRequestCallback = new GeneralUtils.RunnableWithData() {
                    @Override
                    public void run() {
                        // A request of an earlier load of this tab does not count down this load.
                        if (this != ticketTypeDailyPurchaseRequestCallback) return;
                        // a daily subscription ticket request has finished
                        dailyTicketAmountBeingUpdated--;
                        // if all daily subscription ticket requests have finished
                        if(dailyTicketAmountBeingUpdated == 0) {
                            // hide the progress bar
                            blockProgressbarTicketTypeDaily.setVisibility(View.GONE);
                            // update the list of daily tickets
                            updateDailySubscriptionTicketList();
                        }
                    }
                };
                // get the list of daily subscription tickets
                List<SubscriptionTicket> dailyTickets = TicketUtil.getDailySubscriptionTickets(app.getDatabase());
                // request updated data for all daily subscription tickets
                if(dailyTickets.size() > 0) {
                    // Worked example: with three daily tickets the counter becomes 3, the
                    // callbacks bring it down to 2, 1 and 0, and only the last one hides the
                    // progress bar and re-reads the list. The same callback object is passed for
                    // both callback arguments of getTicketData, so whichever of the two is run
                    // counts the request down.
                    for (SubscriptionTicket ticket : dailyTickets) {
                        dailyTicketAmountBeingUpdated++;
                        TicketUtil.getTicketData(app, ticket.getPurchaseGuid(), String.valueOf(ticket.getTicketId()),
                                true, requestCallbackHandler, ticketTypeDailyPurchaseRequestCallback,
                                ticketTypeDailyPurchaseRequestCallback);
                    }
                } else {
                    // no tickets
                    blockProgressbarTicketTypeDaily.setVisibility(View.GONE);
                    // With no tickets no callback would ever fire, so the progress bar is hidden
                    // and the empty list is shown here instead.
                    updateDailySubscriptionTicketList();
                }
                break;
            case FILTER_TICKET_TYPE_MONTHLY:
                setFormInStateTicketTypeMonthly();
                // prepare the callback that should be executed when a monthly subscription ticket request has finished
                ticketTypeMonthlyPurchaseRequestCallback = new GeneralUtils.RunnableWithData() {
                    @Override
                    public void run() {
                        // Same guard as the daily callback: a callback object replaced by a newer
                        // monthly load ignores its own calls.
                        if (this != ticketTypeMonthlyPurchaseRequestCallback) return;
                        // a monthly subscription ticket request has finished
                        monthlyTicketAmountBeingUpdated--;
                        // if all monthly subscription ticket requests have finished
                        if(monthlyTicketAmountBeingUpdated == 0) {
                            // hide the progress bar
                            blockProgressbarTicketTypeMonthly.setVisibility(View.GONE);
                            // update the list of monthly tickets
                            updateMonthlySubscriptionTicketList();
                        }
                    }
                };
                // get the list of monthly subscription tickets
                List<SubscriptionTicket> monthlyTickets = TicketUtil.getMonthlySubscriptionTickets(app.getDatabase());
                // request updated data for all monthly subscription tickets
                if(monthlyTickets.size() > 0) {
                    // Same countdown as the daily tab: one increment per request, and the monthly
                    // callback re-reads the list when the count returns to zero.
                    for (SubscriptionTicket ticket : monthlyTickets) {
                        monthlyTicketAmountBeingUpdated++;
                        TicketUtil.getTicketData(app, ticket.getPurchaseGuid(), String.valueOf(ticket.getTicketId()),
                                true, requestCallbackHandler, ticketTypeMonthlyPurchaseRequestCallback,
                                ticketTypeMonthlyPurchaseRequestCallback);
                    }
                } else {
                    // no tickets
                    blockProgressbarTicketTypeMonthly.setVisibility(View.GONE);
                    // Without monthly tickets nothing would count down, so the list and its empty
                    // label are shown directly.
                    updateMonthlySubscriptionTicketList();
                }
                break;
        }
    }

    /**
     * Reads the single-use purchases from the database on each call; apart from the adapter data,
     * the empty label is the only view state it changes.
     */
    private void updateSingleUseTicketList()
    {
        // re-generate the list of purchases representing each single-use ticket
        List<Purchase> purchases = TicketUtil.getPurchasesForSingleUseTicketRepresentation(app.getDatabase());
        // instruct the adapter to update the list
        ticketAdapter.setData(purchases);
        // check if the list of single-use tickets is empty
        if(purchases.size() > 0) {
            // not empty - hide the label
            rlTicketTypeSingleUseNoTickets.setVisibility(View.GONE);
        } else {
            // empty - show the label
            rlTicketTypeSingleUseNoTickets.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached from onResume and from the last daily refresh callback; it refills the adapter that
     * the monthly list also uses, and toggles the daily empty label.
     */
    private void updateDailySubscriptionTicketList()
    {
        // get the list of daily subscription tickets
        List<SubscriptionTicket> dailyTickets = TicketUtil.getDailySubscriptionTickets(app.getDatabase());
        // instruct the adapter to update the list
        subscriptionTicketAdapter.updateDataset(dailyTickets);
        // check if the list of daily subscription tickets is empty
        if(dailyTickets.size() > 0) {
            // not empty - hide the label
            rlTicketTypeDailyNoTickets.setVisibility(View.GONE);
        } else {
            // empty - show the label
            rlTicketTypeDailyNoTickets.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Monthly counterpart of updateDailySubscriptionTicketList, reached from onResume and from the
     * last monthly refresh callback.
     */
    private void updateMonthlySubscriptionTicketList()
    {
        // get the list of monthly subscription tickets
        List<SubscriptionTicket> monthlyTickets = TicketUtil.getMonthlySubscriptionTickets(app.getDatabase());
        // instruct the adapter to update the list
        subscriptionTicketAdapter.updateDataset(monthlyTickets);
        // check if the list of monthly subscription tickets is empty
        if(monthlyTickets.size() > 0) {
            // not empty - hide the label
            rlTicketTypeMonthlyNoTickets.setVisibility(View.GONE);
        } else {
            // empty - show the label
            rlTicketTypeMonthlyNoTickets.setVisibility(View.VISIBLE);
        }
    }
}
