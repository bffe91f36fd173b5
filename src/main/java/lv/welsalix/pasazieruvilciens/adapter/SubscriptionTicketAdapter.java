/*
 * Lists subscription tickets, one row per ticket showing its route and validity dates. On each
 * bind, station names are looked up by id in the given Realm, with the numeric id used when no
 * Station matches. Tapping a row opens SubscriptionTicketActivity for a ticket bound to the
 * current requester, or otherwise shows a TicketBindingFragment dialog. updateDataset swaps the
 * list and redraws all rows.
 */
package lv.welsalix.pasazieruvilciens.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.activities.SubscriptionTicketActivity;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.fragment.TicketBindingFragment;
import lv.welsalix.pasazieruvilciens.fragment.TicketListFragment;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;

public class SubscriptionTicketAdapter extends RecyclerView.Adapter<SubscriptionTicketAdapter.SubscriptionTicketViewHolder> {
	static {
		// Runs once when the class loads, enabling AppCompat to use vector drawables from
		// resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	private TicketListFragment ticketListFragment;
	/**
	 * Owned by the caller; it is queried on every bind, so it must stay open while the adapter is
	 * in use.
	 */
	private Realm realm;
	private List<SubscriptionTicket> dataset;
	
	private static final String TAG = "Vilciens | " + TicketListFragment.class.getSimpleName();
	
	public SubscriptionTicketAdapter(@NonNull TicketListFragment ticketListFragment, @NonNull Realm realm,
	                                 @NonNull List<SubscriptionTicket> dataset) {
		super();
		this.ticketListFragment = ticketListFragment;
		this.realm = realm;
		this.dataset = dataset;
	}
	
	@NonNull
	@Override
	public SubscriptionTicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_purchase_ticket_type_subscription, parent, false);
		return new SubscriptionTicketViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(@NonNull SubscriptionTicketViewHolder holder, int position) {
		final SubscriptionTicket subscriptionTicket = this.dataset.get(position);
		
		// set click operation
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override public void onClick(View view) {
				Activity activity = ticketListFragment.getActivity();
				if (activity != null) {
					GeneralUtils.temporaryDisableWindowInteractivity(activity);
					if (subscriptionTicket.getTicketIsBoundToCurrentRequester()) {
						Intent intent = new Intent(activity, SubscriptionTicketActivity.class);
						intent.putExtra("ticket_id", subscriptionTicket.getTicketId());
						activity.startActivity(intent);
					} else {
						TicketBindingFragment bindingFragment =
								new TicketBindingFragment(ticketListFragment, subscriptionTicket);
						// The dialog is shown only while the fragment still has a fragment
						// manager; otherwise the tap does nothing further.
						if (ticketListFragment.getFragmentManager() != null) {
							bindingFragment.show(ticketListFragment.getFragmentManager(), null);
						}
					}
				}
			}
		};
		holder.rlMainLayout.setOnClickListener(onClickListener);
		
		// show departure and arrival station names
		int departureStationId = subscriptionTicket.getDepartureStationId();
		// Fallback text; for example, id 42 with no matching Station shows "42".
		String departureStationName = String.valueOf(departureStationId);
		Station departureStation = realm.where(Station.class).equalTo("id", departureStationId).findFirst();
		if (departureStation != null) {
			departureStationName = departureStation.getName();
		}
		int arrivalStationId = subscriptionTicket.getArrivalStationId();
		String arrivalStationName = String.valueOf(arrivalStationId);
		Station arrivalStation = realm.where(Station.class).equalTo("id", arrivalStationId).findFirst();
		if (arrivalStation != null) {
			arrivalStationName = arrivalStation.getName();
		}
		String stationsText = departureStationName + " — " + arrivalStationName;
		holder.stations.setText(stationsText);
		
		// show valid from and to dates
		String datesText = subscriptionTicket.getDateFrom() + " — " + subscriptionTicket.getDateTo();
		// If the fragment is detached, getActivity() is null and the plain date range is shown
		// without the valid_colled_s wording.
		Activity activity = this.ticketListFragment.getActivity();
		if (activity != null) {
			datesText = activity.getString(R.string.valid_colled_s, datesText);
		}
		holder.textValid.setText(datesText);
		
		// alternate background
		if (position % 2 == 1) {
			holder.rlMainLayout.setBackgroundResource(R.color.from_divider_not_white);
		} else {
			holder.rlMainLayout.setBackgroundResource(R.color.white);
		}
	}
	
	@Override
	public int getItemCount() {
		// A null list yields no rows instead of an exception.
		if (this.dataset == null) return 0;
		return this.dataset.size();
	}
	
	public void updateDataset(@NonNull List<SubscriptionTicket> newDataset) {
		this.dataset = newDataset;
		notifyDataSetChanged();
	}
	
	
	static class SubscriptionTicketViewHolder extends RecyclerView.ViewHolder {
		private TextView stations;
		private LinearLayout rlMainLayout;
		private TextView textValid;
		
		SubscriptionTicketViewHolder(@NonNull View itemView) {
			super(itemView);
			rlMainLayout = itemView.findViewById(R.id.rlMainLayout);
			stations = itemView.findViewById(R.id.stations);
			textValid = itemView.findViewById(R.id.textValid);
		}
	}
}
