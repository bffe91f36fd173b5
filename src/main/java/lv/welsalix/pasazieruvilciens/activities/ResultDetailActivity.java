/*
 * Shows the details of one train search result, taken from a list passed in the starting intent,
 * and lets the user step to the previous or next result without leaving the screen. getExtras
 * decides once whether the list holds single trips or joined trips with a transfer, and
 * hasTransfer then selects which list, current item and request builder every later step uses.
 * Each time a result is shown, populateViews fills the summary views from the item and sends a
 * route request whose answer fills the stations table and change notes. For single trips it also
 * brings the change subscription into line between the local database and the server. All network
 * requests carry the class tag, so onStop can cancel them together.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.custom.StationsTable;
import lv.welsalix.pasazieruvilciens.database.SubscribedTrain;
import lv.welsalix.pasazieruvilciens.objects.CompleteRoute;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripItem;
import lv.welsalix.pasazieruvilciens.objects.JoinedTripTexts;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;
import lv.welsalix.pasazieruvilciens.svg.SvgSoftwareLayerSetter;
import lv.welsalix.pasazieruvilciens.util.DataParser;
import lv.welsalix.pasazieruvilciens.util.Device;
import lv.welsalix.pasazieruvilciens.util.StringUtil;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every button registered in initViews, dispatching on the view id in onClick.
 */
public class ResultDetailActivity extends BaseActivity implements View.OnClickListener {

	//region constants
	public static final String LIST = "dataList";
	/**
	 * Index into the list of the result to show first; it is read with a default of -1.
	 */
	public static final String POS = "position";
	/**
	 * When true, LIST holds JoinedTripItem parcelables, otherwise SimpleTripItem ones; a missing
	 * extra means false.
	 */
	public static final String HAS_TRANSFER = "has_transfer";
	public static final String STATION_FROM = "station_from";
	public static final String STATION_TO = "station_to";
	/**
	 * The station ids are used only to build the single trip route request; joined trips take
	 * theirs from the item.
	 */
	public static final String STATION_FROM_ID = "station_from_id";
	public static final String STATION_TO_ID = "station_to_id";
	//endregion

	//region properties
	private String TAG = getClass().getSimpleName();

	private App app;

	/**
	 * Only one of the two lists is filled, chosen by hasTransfer; the other stays null.
	 */
	private List<SimpleTripItem> tripList;
	private List<JoinedTripItem> joinedTripList;

	/**
	 * Holds the item at startPos in the active list. The item of the other kind is never assigned,
	 * so it stays null, and openMonthlyTicket relies on that to pick the shown result.
	 */
	private SimpleTripItem currentTrip;
	private JoinedTripItem currentJoined;
	/**
	 * The last route request sent, kept so that showing another result can cancel it first.
	 */
	private StringRequest routeRequest;

	/**
	 * Index of the shown result; the previous and next buttons move it by one and rebuild the
	 * screen.
	 */
	private int startPos;
	private String stationFrom;
	private String stationTo;
	private int stationFromId;
	private int stationToId;

	/**
	 * Parsed answer of the latest route request; populateRouteViews draws nothing when it is null.
	 */
	private CompleteRoute completeRoute;
	private StationsTable stationsTable;
	private boolean hasTransfer;

	private ScrollView scrollView;

	/**
	 * Played on the yellow notice when the user closes it; animationListener hides the notice once
	 * the fade ends.
	 */
	private Animation fadeOut;
	//endregion

	//region initialize
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object supplies the request queue, settings and database used
		// throughout.
		app = (App) getApplicationContext();
		setContentView(R.layout.activity_result_detail);

		// The extras must be read here. populateViews runs later, in onResume, and needs the list
		// and position set by this call.
		getExtras();
		initViews();

		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOut.setAnimationListener(animationListener);
	}

	@Override
	public void onEnterAnimationComplete() {
		super.onEnterAnimationComplete();
		Log.d("Transition", "onEnterAnimationComplete");
		// Reveals the stations table only after the enter transition has finished; initViews shows
		// it at once on devices below Lollipop, which lack this callback.
		stationsTable.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		findViewById(R.id.ivNavBack).setOnClickListener(this);
		findViewById(R.id.ivCloseNotif).setOnClickListener(this);
		findViewById(R.id.rlPrevResult).setOnClickListener(this);
		findViewById(R.id.rlNextResult).setOnClickListener(this);
		findViewById(R.id.rlMonthlyTicket).setOnClickListener(this);
		findViewById(R.id.rlChangesButton).setOnClickListener(this);
		findViewById(R.id.rlChangesButtonRed).setOnClickListener(this);
		findViewById(R.id.bBuy).setOnClickListener(this);

		stationsTable = findViewById(R.id.stationsTable);
		// lower level devices don't wait for the enter animation, show the table right away
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			stationsTable.setVisibility(View.VISIBLE);
		}

		scrollView = findViewById(R.id.scrollView);
	}
	//endregion

	//region data processing
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with startActivityTransitionTimer in onPause.
		app.stopActivityTransitionTimer();
		// Rebuilds the screen on every resume, which also refetches the route and rechecks the
		// subscription.
		populateViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels every pending request tagged with TAG, route and subscription requests alike, so
		// no callback touches this screen after it stops.
		app.getQueue().cancelAll(TAG);
	}

	// populate UI with details of the selected result
	private void populateViews() {
		// startPos must be a valid index into the active list at this point.
		if (hasTransfer) {
			currentJoined = joinedTripList.get(startPos);
		} else {
			currentTrip = tripList.get(startPos);
		}
		// Scrolls back to the top so a newly selected result starts from its header.
		scrollView.smoothScrollTo(0, 0);

		// Retrieve route data from endpoint
		if (hasTransfer) {
			fetchJoinedRouteInfo();
		} else {
			fetchRouteInfo();
		}

		if (!hasTransfer) { // if results havent tranfer
			((TextView) findViewById(R.id.tvTrain)).setText(getString(R.string.details_train) + " " + currentTrip.getTrainNr());
		} else {
			// Change subscription is offered for single trains only, so its container is hidden
			// for joined trips.
			findViewById(R.id.subscribe_change_container).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvTrain)).setText(getString(R.string.details_trains) + " " + currentJoined.getStartTrainNumber() + "-" + currentJoined.getEndTrainNumber());
			((TextView) findViewById(R.id.tvJoinedStation)).setText(getString(R.string.joined_station_name, currentJoined.getTransferPlaceName()));
		}
		((TextView) findViewById(R.id.tvStationFrom)).setText(stationFrom);
		((TextView) findViewById(R.id.tvDepartTime)).setText(StringUtil.formatTimeStamp(hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture()));
		((TextView) findViewById(R.id.tvStationTo)).setText(stationTo);
		((TextView) findViewById(R.id.tvArriveTime)).setText(StringUtil.formatTimeStamp(hasTransfer ? currentJoined.getArrival() : currentTrip.getArrival()));
		((TextView) findViewById(R.id.tvOnTheRoad)).setText(getString(R.string.results_travel) + " " + StringUtil.formatTimeDiff(	hasTransfer ? currentJoined.getArrival() - currentJoined.getDeparture() : currentTrip.getArrival() - currentTrip.getDeparture()));
		// Shows or hides the countdown notice for this departure.
		checkIfLessThan();
		((TextView) findViewById(R.id.tvPrice)).setText((hasTransfer ? currentJoined.getTotalPrice() : currentTrip.getPrice()) + " " + getString(R.string.eiro));

		if (hasTransfer) {
			((TextView) findViewById(R.id.tvRoute)).setText(currentJoined.getStartStationName() + "-" + currentJoined.getEndStationName());
		} else {
			((TextView) findViewById(R.id.tvRoute)).setText(currentTrip.getName());
		}

		findViewById(R.id.tvBuyElse).setVisibility(View.GONE);

		String ticketUrl = TicketUtil.getTicketUrl((hasTransfer ? currentJoined : currentTrip), app.getSettings().getLanguage());
		// Joined trips count as sellable; single trips carry their own flag.
		boolean isSellTicket = hasTransfer || currentTrip.isSellTicket();

		// The buy button needs all three: a ticket URL, a train no more than five minutes past
		// departure, and a trip that is sold.
		if (TextUtils.isEmpty(ticketUrl) || !isFutureTrain() || !isSellTicket) {
			findViewById(R.id.bBuy).setVisibility(View.GONE);
			// informeejam par to, ka bilete var iegadaties citaa vietaa, ja ir pienaakusais vilciens, bet url nav
			if (isFutureTrain()) {
				findViewById(R.id.tvBuyElse).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.bBuy).setVisibility(View.VISIBLE);
		}


		if (hasTransfer) {
			// A negative road number means there is none, so the row is hidden; its text is set
			// either way.
			findViewById(R.id.rlRoadNumber).setVisibility(currentJoined.getRoadNumber() >= 0 ? View.VISIBLE : View.GONE);
			((TextView) findViewById(R.id.tvRoadNumber)).setText(getString(R.string.details_road_number, currentJoined.getRoadNumber()));
		} else {
			findViewById(R.id.rlRoadNumber).setVisibility(currentTrip.getRoadNumber() >= 0 ? View.VISIBLE : View.GONE);
			((TextView) findViewById(R.id.tvRoadNumber)).setText(getString(R.string.details_road_number, currentTrip.getRoadNumber()));
		}

		checkIfHasIcons();

		// The neighbour buttons are refreshed after each move, because their times and prices come
		// from startPos minus or plus one.
		setUpPrevResult();
		setUpNextResult();

		// sync subscription to train notifications
		if (!hasTransfer) {
			// Subscription sync needs currentTrip's train number, so it runs only for single
			// trips.
			checkSubscription();
			refreshSubscribeText();
		}
	}

	private void fetchJoinedRouteInfo() {
		// Joined routes are requested by the trip's own start and end stations plus both leg route
		// ids. Single trips instead use the station ids from the intent. The route request of the
		// result shown before is cancelled, so its late answer cannot replace this one.
		if (routeRequest != null) routeRequest.cancel();
		StringRequest fetchJoinedRequest = new StringRequest(Request.Method.GET, RLinks.getJoinedRoute(currentJoined.getStartStationId(), currentJoined.getEndStationId(), app.getSettings().getLanguage(), currentJoined.getTransferPlaceId(),
				currentJoined.getLeg1routeId(),
				currentJoined.getLeg2routeId()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// Parsing and drawing are shared with single trips through completeRoute and
				// populateRouteViews.
				completeRoute = DataParser.parseCompleteRoute(response);
				populateRouteViews();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e(TAG, "ERROR: " + error.getMessage());
				// The stops and change notes of the result shown before are not left under this one.
				stationsTable.setRoutesData(null);
				findViewById(R.id.llChangesRedLayout).setVisibility(View.GONE);
				findViewById(R.id.llChangesLayout).setVisibility(View.VISIBLE);
			}
		});
		// The tag lets onStop cancel this request together with the others.
		fetchJoinedRequest.setTag(TAG);
		app.getQueue().add(fetchJoinedRequest);
		// Stored after queueing so that the next call can cancel it.
		routeRequest = fetchJoinedRequest;
	}

	private void fetchRouteInfo() {
		if (routeRequest != null) routeRequest.cancel();
		// Cancelling first keeps a slow answer for the previous result from overwriting this one.
		// The station ids come from the intent and the route id comes from the trip.
		routeRequest = new StringRequest(Request.Method.GET, RLinks.getRoute(stationFromId, stationToId, currentTrip.getGetRouteId(), app.getSettings().getLanguage()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				completeRoute = DataParser.parseCompleteRoute(response);
				populateRouteViews();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The stops and change notes of the result shown before are not left under this one.
				stationsTable.setRoutesData(null);
				findViewById(R.id.llChangesRedLayout).setVisibility(View.GONE);
				findViewById(R.id.llChangesLayout).setVisibility(View.VISIBLE);
			}
		});
		routeRequest.setTag(TAG);
		app.getQueue().add(routeRequest);
	}

	private void populateRouteViews() {
		// A null parse result leaves the table and the change layouts as they were.
		if (completeRoute != null) {
			stationsTable.setRoutesData(completeRoute.getStops());
			// has any changes
			if (completeRoute.isAre_changes()) {
				findViewById(R.id.llChangesRedLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.llChangesLayout).setVisibility(View.GONE);
				populateRouteChanges();
			} else {
				findViewById(R.id.llChangesRedLayout).setVisibility(View.GONE);
				findViewById(R.id.llChangesLayout).setVisibility(View.VISIBLE);
			}
		}
	}

	private void populateRouteChanges() {
		LinearLayout changesTextLayout = findViewById(R.id.llChangesTextLayout);
		// Old notes are removed first, so repeated calls while paging do not stack text views.
		changesTextLayout.removeAllViews();
		String changesText = completeRoute.getUpdates();
		TextView newChange = new TextView(this);
		newChange.setTextColor(ContextCompat.getColor(this, R.color.white));
		newChange.setText(changesText);
		changesTextLayout.addView(newChange);
	}
	//endregion

	@Override
	protected void onPause() {
		super.onPause();
		app.startActivityTransitionTimer();
	}

	private boolean isFutureTrain() {
		long trainTime = hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture();
		// Departure is in epoch seconds, while the clock is in milliseconds and is divided down.
		// The five minute grace counts a just-departed train as future: departure 1000 and now
		// 1250 give 1300 > 1250, true; now 1300 gives false.
		return trainTime + 5 * 60 > System.currentTimeMillis() / 1000;
	}


	// sync local subscription state of this train with the endpoint
	private void checkSubscription() {
		// The local database is treated as the record of the user's choice, and the trip's
		// isSubscribed flag is brought into line with it by a request; nothing is sent when the
		// two agree.
		if (isSubscribedTrain(currentTrip.getTrainNr())) { // if this train exists in local db, but isnt subscribed - subscribe
			if (!currentTrip.isSubscribed()) {
				Log.d("Train", "subscribing");
				sendSubscribeTrain(true);
			}
		} else {
			if (currentTrip.isSubscribed()) { // if this train isnt in local db, but is subscribed - unsubscribe
				Log.d("Train", "unsubscribing");
				sendSubscribeTrain(false);
			}
		}
	}


	//region buttons
	// in app navigation buttons
	// next: show following result
	private void setUpNextResult() {
		if (hasNextResult()) {
			findViewById(R.id.rlNextResult).setVisibility(View.VISIBLE);
			if (hasTransfer) {
				((TextView) findViewById(R.id.tvNextDepart)).setText(StringUtil.formatTimeStamp(joinedTripList.get(startPos + 1).getDeparture()));
				((TextView) findViewById(R.id.tvNextPrice)).setText(joinedTripList.get(startPos + 1).getTotalPrice() + " " + getString(R.string.eiro));
			} else {
				((TextView) findViewById(R.id.tvNextDepart)).setText(StringUtil.formatTimeStamp(tripList.get(startPos + 1).getDeparture()));
				((TextView) findViewById(R.id.tvNextPrice)).setText(tripList.get(startPos + 1).getPrice() + " " + getString(R.string.eiro));
			}
		} else {
			// INVISIBLE rather than GONE keeps the hidden button's space, so the other button does
			// not shift.
			findViewById(R.id.rlNextResult).setVisibility(View.INVISIBLE);
		}
	}

	// prev: show previous result
	private void setUpPrevResult() {
		if (hasPrevResult()) {
			findViewById(R.id.rlPrevResult).setVisibility(View.VISIBLE);
			if (hasTransfer) {
				((TextView) findViewById(R.id.tvPrevDepart)).setText(StringUtil.formatTimeStamp(joinedTripList.get(startPos - 1).getDeparture()));
				((TextView) findViewById(R.id.tvPrevPrice)).setText(joinedTripList.get(startPos - 1).getTotalPrice() + " " + getString(R.string.eiro));
			} else {
				((TextView) findViewById(R.id.tvPrevDepart)).setText(StringUtil.formatTimeStamp(tripList.get(startPos - 1).getDeparture()));
				((TextView) findViewById(R.id.tvPrevPrice)).setText(tripList.get(startPos - 1).getPrice() + " " + getString(R.string.eiro));
			}
		} else {
			findViewById(R.id.rlPrevResult).setVisibility(View.INVISIBLE);
		}
	}

	private boolean hasPrevResult() {
		if (hasTransfer) {
			// Moving back needs startPos above zero; the size check rejects an empty list.
			return startPos > 0 && joinedTripList.size() > 0;
		} else {
			return startPos > 0 && tripList.size() > 0;
		}
	}

	private boolean hasNextResult() {
		if (hasTransfer) {
			// Example: with three results and startPos 1, 2 > 1 so a next result exists; at
			// startPos 2, 2 > 2 is false.
			return joinedTripList.size() - 1 > startPos;
		} else {
			return tripList.size() - 1 > startPos;
		}
	}

	private void checkIfHasIcons() {
		int visibleIconCount = 0;
		// All info elements are hidden first, so the icons of the previously shown result do not
		// linger.
		findViewById(R.id.llIsBus).setVisibility(View.GONE);
		findViewById(R.id.llIsComfort).setVisibility(View.GONE);
		findViewById(R.id.llIsSpeed).setVisibility(View.GONE);
		findViewById(R.id.llTransfer).setVisibility(View.GONE);

		// if trip has transfers show transfer data as info element otherwise show train, comfort and speed elements
		if (hasTransfer) {
			JoinedTripTexts tripTexts = currentJoined.getJoinedTripTexts();
			if(tripTexts != null) {
				TextView tvTransfer = findViewById(R.id.tvTransfer);

				if(tvTransfer != null) {
					// The transfer text is a map keyed by the language setting. The element counts
					// as shown whenever the view exists, even if the lookup finds nothing.
					tvTransfer.setText(tripTexts.getText().get(app.getSettings().getLanguage()));
					visibleIconCount++;
				}

				String iconUrl = tripTexts.getIcon();
				ImageView ivTransfer = findViewById(R.id.ivTransfer);

				// Only http and https icon URLs are loaded. The icon is decoded as SVG into a
				// PictureDrawable, with SvgSoftwareLayerSetter as the request listener.
				if(ivTransfer != null && (URLUtil.isHttpsUrl(iconUrl) || URLUtil.isHttpUrl(iconUrl))) {
					Glide.with(ivTransfer)
							.as(PictureDrawable.class)
							.load(Uri.parse(iconUrl))
							.listener(new SvgSoftwareLayerSetter())
							.into(ivTransfer);
					visibleIconCount++;
				}

				if(visibleIconCount > 0) findViewById(R.id.llTransfer).setVisibility(View.VISIBLE);
			}

		} else {
			if (currentTrip.isBus()) {
				visibleIconCount++;
				findViewById(R.id.llIsBus).setVisibility(View.VISIBLE);
			}
			if (currentTrip.isComfort()) {
				visibleIconCount++;
				findViewById(R.id.llIsComfort).setVisibility(View.VISIBLE);
			}
			if (currentTrip.isSpeed()) {
				visibleIconCount++;
				findViewById(R.id.llIsSpeed).setVisibility(View.VISIBLE);
			}
		}

		// The whole info block disappears when no element was shown.
		if (visibleIconCount == 0) {
			findViewById(R.id.llInfoLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.llInfoLayout).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Rode joslu par laiku, kas atlicis lidz vilciena atiesanai
	 */
	private void checkIfLessThan() {
		long departTime = hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture();
		long curTime = System.currentTimeMillis() / 1000;
		// The cast applies to the difference before the division, and integer division truncates.
		// 1790 seconds left gives 29 minutes and shows the notice; 59 seconds gives 0 and hides
		// it, as does any past departure.
		int diff = (int) (departTime - curTime) / 60;
		if (diff < 30 && diff > 0) {
			findViewById(R.id.rlYellowNotif).setVisibility(View.VISIBLE);
			String yellowNotifText = getString(R.string.details_depart_after) + " " + diff + " " + getString(R.string.details_minutes);
			((TextView) findViewById(R.id.tvTimeLeft)).setText(yellowNotifText);
		} else {
			findViewById(R.id.rlYellowNotif).setVisibility(View.GONE);
		}
	}

	/**
	 * paslepj dzelteno pazinojumu pec fadeOut animacijas beigam
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only the fadeOut animation hides the notice.
			if (animation == fadeOut) {
				findViewById(R.id.rlYellowNotif).setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	/**
	 * izgustam starta ekstras
	 */
	private void getExtras() {
		if (!getIntent().getBooleanExtra(HAS_TRANSFER, false)) {
			hasTransfer = false;
			// The list is copied into a fresh ArrayList owned by this activity.
			List<SimpleTripItem> list = getIntent().getParcelableArrayListExtra(LIST);
			tripList = new ArrayList<>();
			tripList.addAll(list);
		} else {
			hasTransfer = true;
			List<JoinedTripItem> list = getIntent().getParcelableArrayListExtra(LIST);
			joinedTripList = new ArrayList<>();
			joinedTripList.addAll(list);
		}

		// Missing extras give -1 for the position and for both station ids.
		startPos = getIntent().getIntExtra(POS, -1);
		stationFrom = getIntent().getStringExtra(STATION_FROM);
		stationTo = getIntent().getStringExtra(STATION_TO);
		stationFromId = getIntent().getIntExtra(STATION_FROM_ID, -1);
		stationToId = getIntent().getIntExtra(STATION_TO_ID, -1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ivNavBack:
				finish();
				break;
			case R.id.ivCloseNotif:
				// animationListener hides the notice once the fade ends; it is not hidden here.
				findViewById(R.id.rlYellowNotif).startAnimation(fadeOut);
				break;
			// The plain and red change buttons toggle the same subscription.
			case R.id.rlChangesButton:
				updateSubscribedTrains();
				break;
			case R.id.rlChangesButtonRed:
				updateSubscribedTrains();
				break;
			case R.id.rlPrevResult:
				// Bounds are rechecked before moving, and then the whole screen is rebuilt for the
				// new index, including a new route request.
				if (hasPrevResult()) {
					startPos--;
					populateViews();
				}
				break;
			case R.id.rlNextResult:
				if (hasNextResult()) {
					startPos++;
					populateViews();
				}
				break;
			case R.id.bBuy:
				openBuyTicket();
				break;
			case R.id.rlMonthlyTicket:
				openMonthlyTicket();
				break;
		}
	}

	private void openBuyTicket() {
		Intent intent = new Intent(ResultDetailActivity.this, WebActivity.class);
		if (hasTransfer) {
			// This is the same URL that decided whether the buy button was visible in
			// populateViews.
			intent.putExtra("url", TicketUtil.getTicketUrl(currentJoined, app.getSettings().getLanguage()));
		} else {
			intent.putExtra("url", TicketUtil.getTicketUrl(currentTrip, app.getSettings().getLanguage()));
		}
		startActivity(intent);
	}
	//endregion

	//region database

	private boolean isSubscribedTrain(String id) { // look for train with this trainId
		// A row with this trainId in the local database means the user has subscribed.
		SubscribedTrain t = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", id).findFirst();
		return t != null;
	}

	private void updateSubscribedTrains() {
		// add/remove subscription to local DB and send subscription / unsubscription to endpoint
		SubscribedTrain train = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", currentTrip.getTrainNr()).findFirst();
		if (train != null) { // unsubscribe, remove subscription from local db
			deleteSubsribedTrain(train);
			sendSubscribeTrain(false); // unsubscribe here
		} else { // subscribe to train notifs
			addNewSubscription(null);
			sendSubscribeTrain(true); // subscribe to train here
		}
		// The text is refreshed now from the local change, and again in parseSubscribedTrains once
		// the server answers.
		refreshSubscribeText(); // update button text
	}

	// endpoint trigger
	private void sendSubscribeTrain(final boolean subscribed) {
		String url;
		// Subscribing sends the device id, push token, train number, language and user id;
		// unsubscribing sends only the first three.
		if (subscribed) {
			url = RLinks.getSubscribeTrain(
					Device.getId(this),
					app.getSettings().getPushToken(),
					currentTrip.getTrainNr(),
					app.getSettings().getLanguage(),
					app.getSettings().getUserId());
		} else {
			url = RLinks.getUnsubscribeTrain(
					Device.getId(this),
					app.getSettings().getPushToken(),
					currentTrip.getTrainNr());
		}

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("sendSubscribeTrain", response);
				parseSubscribedTrains(response, subscribed);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only logged, so the local database keeps the state written before
				// sending.
				Log.d("sendSubscribeTrain", error.getMessage() + " ");
			}
		});
		stringRequest.setTag(TAG);
		app.getQueue().add(stringRequest);
	}

	private void parseSubscribedTrains(String response, boolean subscribed) {
		try {
			// All ids from one answer are written in a single transaction; a JSON error cancels
			// it, so none of that answer's changes are kept.
			app.getDatabase().beginTransaction();
			JSONObject jsonObject = new JSONObject(response);
			JSONArray trains = jsonObject.getJSONObject("data").getJSONArray("joinedTrains");
			for (int i = 0; i < trains.length(); i++) {
				// Each entry of data.joinedTrains is a train id. It is stored when subscribing and
				// removed from the database when unsubscribing.
				String trainId = (String) trains.get(i);
				if (subscribed) {
					SubscribedTrain train = new SubscribedTrain();
					train.setTrainId(trainId);
					app.getDatabase().copyToRealmOrUpdate(train);
				} else {
					SubscribedTrain train = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", trainId).findFirst();
					if (train != null) {
						train.deleteFromRealm();
						app.getDatabase().copyToRealmOrUpdate(train);
					}
				}
			}
			app.getDatabase().commitTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
			app.getDatabase().cancelTransaction();
		}
		// Runs after both success and failure, so the button text matches the database.
		refreshSubscribeText();
	}

	private void refreshSubscribeText() {
		// The plain and red buttons get the same text, because either of them may be visible.
		if (isSubscribed()) {
			((TextView) findViewById(R.id.tvChangesTextRed)).setText(getString(R.string.details_unsubscribe_changes));
			((TextView) findViewById(R.id.tvChangesText)).setText(getString(R.string.details_unsubscribe_changes));
		} else {
			((TextView) findViewById(R.id.tvChangesTextRed)).setText(getString(R.string.details_subscribe_changes));
			((TextView) findViewById(R.id.tvChangesText)).setText(getString(R.string.details_subscribe_changes));
		}
	}

	private boolean isSubscribed() { // true if there is train with this id
		SubscribedTrain t = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", currentTrip.getTrainNr()).findFirst();
		return t != null;
	}

	// stores subscription in DB; uses current train id when id is null
	private void addNewSubscription(String id) {
		app.getDatabase().beginTransaction();
		SubscribedTrain train = new SubscribedTrain();
		if (id == null) {
			train.setTrainId(currentTrip.getTrainNr());
		} else {
			train.setTrainId(id);
		}
		app.getDatabase().copyToRealmOrUpdate(train);
		app.getDatabase().commitTransaction();
	}

	private void deleteSubsribedTrain(SubscribedTrain train) {
		// Expects a row already stored in the database, as found by the query in
		// updateSubscribedTrains.
		app.getDatabase().beginTransaction();
		train.deleteFromRealm();
		app.getDatabase().copyToRealmOrUpdate(train);
		app.getDatabase().commitTransaction();
	}
	//endregion

	private void openMonthlyTicket() {
		String url = null;
		// Only one of currentTrip and currentJoined is ever set, chosen by hasTransfer, so this
		// takes the shown result's URL.
		if (currentTrip != null) url = currentTrip.getTicketUrl();
		else if (currentJoined != null) url = currentJoined.getTicketUrl();

		if (url != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", url);
			// Marks the page as a normal ticket for WebActivity.
			intent.putExtra(WebActivity.TICKET_TYPE, WebActivity.TICKET_NORMAL);
			startActivity(intent);
		} else {
			// Without a URL the user gets a short toast instead of a page.
			Toast.makeText(this, getString(R.string.web_missing_data), Toast.LENGTH_SHORT).show();
		}
	}
}
