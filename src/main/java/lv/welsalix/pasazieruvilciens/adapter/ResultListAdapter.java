/*
 * Shows trip search results in a RecyclerView. setData stores the full list, the Filter narrows it
 * by transfer place id, and every bind and click reads the filtered list. Each item's class picks
 * its row: a simple trip, or a joined trip with a transfer block. One extra icons row always
 * follows the last trip. onCreateViewHolder tags each inflated view with its row type for the
 * ViewHolder constructor. onBindViewHolder tags the clickable views with their position, so
 * ViewHolder.onClick can pass ClickListener the index and whether the row or the buy button was
 * pressed.
 */
package lv.welsalix.pasazieruvilciens.adapter;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripItem;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripTexts;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;
import lv.welsalix.pasazieruvilciens.objects.TripItem;
import lv.welsalix.pasazieruvilciens.svg.SvgSoftwareLayerSetter;
import lv.welsalix.pasazieruvilciens.transferpopup.TransferClickListener;
import lv.welsalix.pasazieruvilciens.util.StringUtil;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

public class ResultListAdapter extends RecyclerView.Adapter<ResultListAdapter.ViewHolder> implements Filterable {
	
	/**
	 * Row view types; getItemViewType chooses among them and onCreateViewHolder inflates a layout
	 * for each, with both result types sharing row_result.
	 */
	public static final int ROW_TITLES = 0;
	public static final int ROW_RESULT_SIMPLE = 1;
	public static final int ROW_RESULT_JOINED = 2;
	public static final int ROW_ICONS = 3;
	
	/**
	 * Receives an index into getActiveData() and TYPE_RESULT for a row tap or TYPE_TICKET for a
	 * buy button tap.
	 */
	public interface ClickListener {
		int TYPE_RESULT = 1;
		int TYPE_TICKET = 2;
		void onClick(int idx, int what);
	}
	
	private LayoutInflater inflater;
	/**
	 * Working fields for the item being bound; each bind overwrites them, so their values only
	 * mean something inside onBindViewHolder.
	 */
	private SimpleTripItem resultSimple;
	private JoinedTripItem resultJoined;
	private Context ctx;
	private ClickListener clickListener;
	private List<TripItem> resultList; // nemainīgs, satur visu lidojumu sarakstu
	private List<TripItem> resultListFiltered; // satur tikai tos lidojumus, kas iederas prasītajā filtrā, un tā arī statībā ja filtrs ir tukš
	/**
	 * Shared LayoutParams for every holder's tvPrice: full width when there is no discount badge,
	 * or placed left of tvDiscount when there is.
	 */
	private RelativeLayout.LayoutParams params_match_width;
	private RelativeLayout.LayoutParams params_wrap_width;
	/**
	 * A single instance serves every transfer block; each block's tag holds its own
	 * JoinedTripTexts.
	 */
	private View.OnClickListener transferClickListener;
	/**
	 * Passed to TicketUtil.getTicketUrl when deciding whether a row shows the buy button.
	 */
	private String lang;

	public ResultListAdapter(Context ctx, ClickListener clickListener, String lang) {
		this.inflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		this.clickListener = clickListener;
		transferClickListener = new TransferClickListener();
		this.lang = lang;
		
		// initParams reads dimensions through ctx, so it must run after ctx is assigned.
		initParams();
	}
	
	/**
	 * Parametri, lai iestatītu tviskaites bloka raksturošanas texta platumu atkarībā no tā, vai cenas blokam ir vai nav atlaides joslas.
	 */
	private void initParams() {
		// match_parent platums
		params_match_width = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// wrap_width platums
		params_wrap_width = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// LEFT_OF keeps the price from overlapping the badge; START_OF is added only on API levels
		// 17 and up, where that rule exists.
		params_wrap_width.addRule(RelativeLayout.LEFT_OF, R.id.tvDiscount);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			params_wrap_width.addRule(RelativeLayout.START_OF, R.id.tvDiscount);
		}
		
		// Both variants get the same five_dp top margin, so switching between them only changes
		// the width and position beside the badge.
		params_match_width.setMargins(0, ctx.getResources().getDimensionPixelSize(R.dimen.five_dp), 0, 0);
		params_wrap_width.setMargins(0, ctx.getResources().getDimensionPixelSize(R.dimen.five_dp), 0, 0);
	}
	
	/**
	 * Iestata rezultāta datus
	 * @param list visi braucieni - sagateloti tiešai attēlošanai
	 */
	public void setData(List<TripItem> list) {
		this.resultList = list;
		this.resultListFiltered = list; // sākumā filtrētais saraksts ir pilnais saraksts - pēc tā būs  iespējams meklēt no jauna
		// A full refresh is needed because the row count and every row's type may change.
		notifyDataSetChanged();
	}
	
	/**
	 * Atgriež aktīvā saraksta pozīcijas braucienus
	 * @return filtrētais braucienu saraksts
	 */
	public List<TripItem> getActiveData() {
		// Rows are bound from this same list, so an index passed to ClickListener.onClick maps
		// straight into it.
		return resultListFiltered;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each view is tagged with its viewType, because the ViewHolder constructor reads that tag
		// to decide whether to look up the result row's views.
		View v = null;
		switch (viewType) {
			case ROW_TITLES: {
				v = inflater.inflate(R.layout.row_results_titles, parent, false);
				break;
			}
			case ROW_ICONS: {
				v = inflater.inflate(R.layout.row_result_icons, parent, false);
				break;
			}
			// ROW_RESULT_SIMPLE and ROW_RESULT_JOINED both land here; their differences are set at
			// bind time.
			default: {
				v = inflater.inflate(R.layout.row_result, parent, false);
			}
		}
		if (v != null) {
			v.setTag(viewType);
		}
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The trailing ROW_ICONS position matches no case, so nothing is bound for it.
		int viewType = getItemViewType(position);
		switch (viewType) {
			case ROW_RESULT_SIMPLE: {
				if (resultListFiltered == null) return;
				
				resultSimple = (SimpleTripItem) resultListFiltered.get(position);
				
				// INVISIBLE rather than GONE keeps the space the joined station line would take.
				holder.tvJoinedStation.setVisibility(View.INVISIBLE);
				
				holder.tvArrive.setText(StringUtil.formatTimeStamp(resultSimple.getArrival()));
				holder.tvDepart.setText(StringUtil.formatTimeStamp(resultSimple.getDeparture()));
				// The times are in seconds, as isFutureTrain compares them with
				// currentTimeMillis()/1000; for example, departure 1000 and arrival 4600 pass 3600
				// to formatTimeDiff.
				holder.tvOnTheRoad.setText(StringUtil.formatTimeDiff(resultSimple.getArrival() - resultSimple.getDeparture()));
				holder.tvPrice.setText(resultSimple.getPrice() + " " + ctx.getString(R.string.eiro));

				holder.ivComfort.setVisibility(resultSimple.isComfort() ? View.VISIBLE : View.GONE);
				holder.ivBus.setVisibility(resultSimple.isBus() ? View.VISIBLE : View.GONE);
				// A recycled holder may have shown a joined row, so the transfer block is hidden
				// explicitly.
				holder.vgTransfer.setVisibility(View.GONE);

				// For example, getHasDiscount() 20 shows a "-20%" badge and narrows the price to
				// sit left of it; 0 hides the badge and the price takes the full width.
				if (resultSimple.getHasDiscount() > 0) {
					holder.tvPrice.setLayoutParams(params_wrap_width);
				} else {
					holder.tvPrice.setLayoutParams(params_match_width);
				}
				// atlaides bloks
				holder.tvDiscount.setVisibility(resultSimple.getHasDiscount() > 0 ? View.VISIBLE : View.GONE);
				holder.tvDiscount.setText("-" + resultSimple.getHasDiscount() + "%");

				// ja lidojums tuvākais tad izceļ
				if (resultSimple.isClosest()) {
					holder.llMain.setBackgroundResource(R.color.result_closest_bg);
					holder.vSideLine.setVisibility(View.VISIBLE);
				} else {
					holder.vSideLine.setVisibility(View.GONE);
					if (position % 2 == 1) {
						holder.llMain.setBackgroundResource(R.color.from_divider_not_white);
					} else {
						holder.llMain.setBackgroundResource(R.color.white);
					}
				}
			
				// rāda pirkuma pogu, ja lidojumam ir pirkuma saite un tas nenotiek pagātnē
				if (!TextUtils.isEmpty(TicketUtil.getTicketUrl(resultSimple, lang)) && isFutureTrain(resultSimple) && resultSimple.isSellTicket()) {
					holder.bBuy.setVisibility(View.VISIBLE);
				} else {
					holder.bBuy.setVisibility(View.GONE);
				}

				// ceļa numurs
				if (resultSimple.getRoadNumber() >= 0) {
					holder.tvRoadNumber.setVisibility(View.VISIBLE);
					holder.tvRoadNumber.setText(ctx.getString(R.string.info_road_number, resultSimple.getRoadNumber()));
				} else {
					holder.tvRoadNumber.setVisibility(View.INVISIBLE);
				}
				// These tags are read back in ViewHolder.onClick as the index reported to
				// clickListener.
				holder.llContent.setTag(position);
				holder.bBuy.setTag(position);
				break;
			}
			case ROW_RESULT_JOINED: {
				if (resultListFiltered == null) return;
				resultJoined = (JoinedTripItem) resultListFiltered.get(position);
				holder.tvJoinedStation.setVisibility(View.VISIBLE);
				holder.tvJoinedStation.setText(ctx.getString(R.string.joined_station_name, resultJoined.getTransferPlaceName()));
				holder.tvArrive.setText(StringUtil.formatTimeStamp(resultJoined.getArrival()));
				holder.tvDepart.setText(StringUtil.formatTimeStamp(resultJoined.getDeparture()));
				holder.tvOnTheRoad.setText(StringUtil.formatTimeDiff(resultJoined.getArrival() - resultJoined.getDeparture()));
				// A joined trip shows its total price rather than a single leg's price.
				holder.tvPrice.setText(resultJoined.getTotalPrice() + " " + ctx.getString(R.string.eiro));

				// rakstura ikonas netiek rādītas
				holder.ivComfort.setVisibility(View.GONE);
				holder.ivBus.setVisibility(View.GONE);
				
				// Hides the transfer block when there are no texts or the icon URL is not http or
				// https.
				updateJoinedTripsTexts(holder.vgTransfer, resultJoined.getJoinedTripTexts());
				
				// ja lidojums tuvākais tad izceļ
				if (resultJoined.isClosest()) {
					holder.llMain.setBackgroundResource(R.color.result_closest_bg);
					holder.vSideLine.setVisibility(View.VISIBLE);
				} else {
					holder.vSideLine.setVisibility(View.GONE);
					if (position % 2 == 1) {
						holder.llMain.setBackgroundResource(R.color.from_divider_not_white);
					} else {
						holder.llMain.setBackgroundResource(R.color.white);
					}
				}
				
				// rāda pirkuma pogu, ja lidojumam ir pirkuma saite un tas nenotiek pagātnē
				if (!TextUtils.isEmpty(TicketUtil.getTicketUrl(resultJoined, lang)) && isFutureTrain(resultJoined)) {
					holder.bBuy.setVisibility(View.VISIBLE);
					// Unlike simple rows, the discount badge and the narrowed price apply only
					// when the buy button is shown.
					if (resultJoined.getHasDiscount() > 0) {
						holder.tvPrice.setLayoutParams(params_wrap_width);
					} else {
						holder.tvPrice.setLayoutParams(params_match_width);
					}
					// atlaides bloks
					holder.tvDiscount.setVisibility(resultJoined.getHasDiscount() > 0 ? View.VISIBLE : View.GONE);
					holder.tvDiscount.setText("-" + resultJoined.getHasDiscount() + "%");
				} else {
					// A recycled holder may still show a discounted row's badge and narrowed price.
					holder.tvDiscount.setText("");
					holder.tvDiscount.setVisibility(View.GONE);
					holder.tvPrice.setLayoutParams(params_match_width);
					holder.bBuy.setVisibility(View.GONE);
				}

				// ceļa numurs
				if (resultJoined.getRoadNumber() >= 0) {
					holder.tvRoadNumber.setVisibility(View.VISIBLE);
					holder.tvRoadNumber.setText(ctx.getString(R.string.info_road_number, resultJoined.getRoadNumber()));
				} else {
					holder.tvRoadNumber.setVisibility(View.INVISIBLE);
				}
				holder.llContent.setTag(position);
				holder.bBuy.setTag(position);
			}
		}
	}
	
	private boolean isFutureTrain(TripItem trip) {
		// A departure up to 300 s in the past still counts. With now at 10000, a departure of 9750
		// gives 10050 > 10000, which is true, while 9700 gives 10000 > 10000, which is false.
		return trip.getDeparture() + 300L > System.currentTimeMillis() / 1000L;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (resultListFiltered != null) {
			if (resultListFiltered.size() == position) {
				return ROW_ICONS;
			} else {
				if (resultListFiltered.get(position) instanceof SimpleTripItem) {
					return ROW_RESULT_SIMPLE;
				} else {
					return ROW_RESULT_JOINED;
				}
			}
		}
		return ROW_ICONS;
	}



	@Override
	public int getItemCount() {
		if (resultListFiltered != null) {
			// One more than the trip count for the icons row; before setData, the count is 1 so
			// the icons row still shows.
			return resultListFiltered.size() + 1;
		} else {
			return 1;
		}
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// An empty constraint restores the full list. Otherwise the constraint must parse
				// as an int transfer place id, or Integer.parseInt throws. Every item must then be
				// a JoinedTripItem, or the cast throws. The constraint must not be null. This runs
				// on the filter's thread, so the adapter's list changes only in publishResults.
				List<TripItem> filteredList;
				if (constraint.toString().isEmpty()) {
					// The full list reference itself is passed through, so after publishing,
					// resultListFiltered is again the same object as resultList.
					filteredList = resultList;
				} else {
					int transferPlaceId = Integer.parseInt(constraint.toString());
					// For example, constraint "12" keeps only the trips whose transfer place id is
					// 12, collected into a new list so resultList stays whole.
					filteredList = new ArrayList<>();
					for (TripItem tripItem : resultList) {
						if (((JoinedTripItem) tripItem).getTransferPlaceId() == transferPlaceId) {
							filteredList.add(tripItem);
						}
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = filteredList;
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// uzdod adaptera datiem no jauna filtrēto sarakstu
				resultListFiltered = (ArrayList<TripItem>) results.values;
				// Runs on the main thread after filtering, where changing the adapter's list and
				// notifying is allowed.
				notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Pielāgo bloka izmēru un ievieto tajā tekstu un ikonu
	 * @param container bloks,kas jāpielāgo
	 * @param joinedTripTexts teksti, kas ievietojami blokā
	 */
	private void updateJoinedTripsTexts(ViewGroup container, JoinedTripTexts joinedTripTexts) {
		if (joinedTripTexts == null) {
			container.setVisibility(View.GONE);
			return;
		} else {
			container.setVisibility(View.VISIBLE);
		}
		
		// The tag carries this row's texts to the shared transferClickListener, since one listener
		// serves all rows.
		container.setTag(joinedTripTexts);
		container.setOnClickListener(transferClickListener);
		
		TextView tvTransferTime = container.findViewById(R.id.ivTransferTime);
		// Lookups are null-checked because the block's layout may lack either view.
		if (tvTransferTime != null) {
			tvTransferTime.setText(joinedTripTexts.getTime());
		}
		
		String iconUrl = joinedTripTexts.getIcon();
		ImageView ivTransfer = container.findViewById(R.id.ivTransfer);
		// Only an http or https URL is loaded, as a PictureDrawable; any other value hides the
		// whole block, including the time text set just above.
		if (ivTransfer != null && (URLUtil.isHttpsUrl(iconUrl) || URLUtil.isHttpUrl(iconUrl))) {
			Glide.with(ivTransfer)
				.as(PictureDrawable.class)
				.load(Uri.parse(iconUrl))
				.listener(new SvgSoftwareLayerSetter())
				.into(ivTransfer)
			;
		} else {
			container.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * An inner class so that onClick can reach the adapter's clickListener.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		private TextView tvJoinedStation;
		private TextView tvDepart;
		private TextView tvArrive;
		private TextView tvOnTheRoad;
		private TextView tvPrice;
		private TextView tvDiscount;
		private TextView tvRoadNumber;
		private Button bBuy;
		private ImageView ivBus;
		private ImageView ivComfort;
		private ViewGroup vgTransfer;
		private RelativeLayout llMain;
		private LinearLayout llContent;
		private View vSideLine;

		public ViewHolder(View v) {
			super(v);
			// The tag comes from onCreateViewHolder. Title and icon rows leave every field null,
			// which holds because onBindViewHolder touches them only for result rows.
			int type = (int) v.getTag();
			if (type == ROW_RESULT_SIMPLE || type == ROW_RESULT_JOINED) {
				tvJoinedStation = v.findViewById(R.id.joined_station);
				tvDepart = v.findViewById(R.id.tvDepart);
				tvArrive = v.findViewById(R.id.tvArrive);
				tvOnTheRoad = v.findViewById(R.id.tvOnTheRoad);
				tvPrice = v.findViewById(R.id.tvPrice);
				tvDiscount = v.findViewById(R.id.tvDiscount);
				tvRoadNumber = v.findViewById(R.id.tvRoadNumber);
				bBuy = v.findViewById(R.id.bBuy);
				ivBus = v.findViewById(R.id.ivBus);
				ivComfort = v.findViewById(R.id.ivComfort);
				vgTransfer = v.findViewById(R.id.vgTransfer);

				llMain = v.findViewById(R.id.llMain);
				llContent = v.findViewById(R.id.llContent);
				// The holder listens on both views; onClick tells them apart by view id.
				llContent.setOnClickListener(this);
				bBuy.setOnClickListener(this);
				vSideLine = v.findViewById(R.id.vSideLine);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.llContent) {
				if (clickListener != null) {
					// The position was stored at bind time, so it is the index within the filtered
					// list as bound.
					int position = (int) v.getTag();
					clickListener.onClick(position, ClickListener.TYPE_RESULT);
				}
			} else if (id == R.id.bBuy) {
				if (clickListener != null) {
					int position = (int) v.getTag();
					clickListener.onClick(position, ClickListener.TYPE_TICKET);
				}
			}
		}
	}
}
