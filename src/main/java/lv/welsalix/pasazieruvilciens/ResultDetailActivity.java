/*
 * Shows the details of one train trip, or of one trip with a transfer, picked from a result list
 * passed in the starting Intent, and lets the user page to the previous or next entry of that
 * list. getExtras fills either tripList or joinedTripList according to HAS_TRANSFER, and each
 * onResume or paging click runs populateViews for the entry at startPos. populateViews fills the
 * texts, then starts a Volley request for the route's stops; its answer goes through
 * populateRouteViews into the stations table and the change notes. For trips without a transfer,
 * the local Realm table of SubscribedTrain rows decides the subscribe button text, and subscribe
 * requests to the server write the returned train ids back into that table.
 */
package lv.welsalix.pasazieruvilciens;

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

import lv.welsalix.pasazieruvilciens.activities.WebActivity;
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
 * Handles its own clicks: every clickable view registered in initViews routes to onClick, which
 * switches on the view id.
 */
public class ResultDetailActivity extends BaseActivity implements View.OnClickListener {

    private App app;
    private ScrollView scrollView;
    /**
     * Only one of currentJoined and currentTrip is ever set, because hasTransfer is fixed once in
     * getExtras and populateViews reads only the matching list.
     */
    private JoinedTripItem currentJoined;
    private SimpleTripItem currentTrip;
    private String stationFrom;
    private String stationTo;
    private int stationFromId;
    private int stationToId;
    public static final String POS = "position";
    public static final String LIST = "dataList";
    public static final String HAS_TRANSFER = "has_transfer";
    public static final String STATION_FROM = "station_from";
    public static final String STATION_TO = "station_to";
    public static final String STATION_FROM_ID = "station_from_id";
    public static final String STATION_TO_ID = "station_to_id";
    private Animation fadeOut;
    private boolean hasTransfer;
    private List<SimpleTripItem> tripList;
    private List<JoinedTripItem> joinedTripList;
    /**
     * Serves both as the log tag and as the Volley request tag, so the cancelAll in onStop drops
     * the route and subscribe requests this screen started.
     */
    private String TAG = getClass().getSimpleName();
    private StationsTable stationsTable;
    /**
     * Index of the shown entry in whichever list hasTransfer selects; paging moves it by one, only
     * after hasNextResult or hasPrevResult allows it.
     */
    private int startPos;
    private CompleteRoute completeRoute;
    /**
     * The latest route request, kept so that the next fetch can cancel it before starting its own.
     */
    private StringRequest routeRequest;

    /**
     * Order matters here: getExtras must fill the lists and hasTransfer before anything reads
     * them, and the animation listener is attached once for the close button of the yellow notice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplicationContext();
        setContentView(R.layout.activity_result_detail);
        getExtras();
        initViews();
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(animationListener);
    }

    /**
     * The stations table is made visible once the enter transition has finished.
     */
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        Log.d("Transition", "onEnterAnimationComplete");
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
        // Below Lollipop the table is shown at once, since onEnterAnimationComplete is not relied
        // on there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stationsTable.setVisibility(View.VISIBLE);
        }
        scrollView = findViewById(R.id.scrollView);
    }

    /**
     * Repopulates on every resume, so returning from the ticket page re-fetches the route and
     * rereads the subscription state. Stopping the app's transition timer here pairs with starting
     * it in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app.stopActivityTransitionTimer();
        populateViews();
    }

    /**
     * Cancelling by TAG stops route and subscribe replies from reaching this screen after it is no
     * longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        app.getQueue().cancelAll(TAG);
    }

    /**
     * Rebuilds the whole screen for the entry at startPos, and is reused by paging as well as by
     * onResume. Timestamps are in seconds, as the comparisons with System.currentTimeMillis() /
     * 1000 show, and the travel time is arrival minus departure in seconds formatted by
     * StringUtil.
     */
    private void populateViews() {
        if (hasTransfer) {
            currentJoined = joinedTripList.get(startPos);

        } else {
            currentTrip = tripList.get(startPos);
        }

        scrollView.smoothScrollTo(0, 0);
        if (hasTransfer) {
            fetchJoinedRouteInfo();
        } else {
            fetchRouteInfo();
        }

        if (!hasTransfer) {
            ((TextView) findViewById(R.id.tvTrain)).setText(getString(R.string.details_train) + " " + currentTrip.getTrainNr());
        } else {
            // A joined trip has no subscribe button, and later in this method the subscription
            // checks run only without a transfer.
            findViewById(R.id.subscribe_change_container).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvTrain)).setText(getString(R.string.details_trains) + " " + currentJoined.getStartTrainNumber() + "-" + currentJoined.getEndTrainNumber());
            ((TextView) findViewById(R.id.tvJoinedStation)).setText(getString(R.string.joined_station_name, currentJoined.getTransferPlaceName()));
        }
        ((TextView) findViewById(R.id.tvStationFrom)).setText(stationFrom);
        ((TextView) findViewById(R.id.tvDepartTime)).setText(StringUtil.formatTimeStamp(hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture()));
        ((TextView) findViewById(R.id.tvStationTo)).setText(stationTo);
        ((TextView) findViewById(R.id.tvArriveTime)).setText(StringUtil.formatTimeStamp(hasTransfer ? currentJoined.getArrival() : currentTrip.getArrival()));
        ((TextView) findViewById(R.id.tvOnTheRoad)).setText(getString(R.string.results_travel) + " " + StringUtil.formatTimeDiff((hasTransfer ? currentJoined.getArrival() : currentTrip.getArrival()) - (hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture())));
        checkIfLessThan();
        ((TextView) findViewById(R.id.tvPrice)).setText((hasTransfer ? currentJoined.getTotalPrice() : currentTrip.getPrice()) + " " + getString(R.string.eiro));
        if (hasTransfer) {
            ((TextView) findViewById(R.id.tvRoute)).setText(currentJoined.getStartStationName() + "-" + currentJoined.getEndStationName());
        } else {
            ((TextView) findViewById(R.id.tvRoute)).setText(currentTrip.getName());
        }
        // Starts hidden so that a value left from the entry shown before does not stay; it is
        // shown again only in the branch below.
        findViewById(R.id.tvBuyElse).setVisibility(View.GONE);
        String ticketUrl = TicketUtil.getTicketUrl(hasTransfer ? currentJoined : currentTrip, app.getSettings().getLanguage());
        // Joined trips are always treated as sellable; single trips depend on their own sell flag.
        boolean canBuy = hasTransfer || currentTrip.isSellTicket();
        // The buy button needs a ticket URL, a train counted as future by isFutureTrain and a
        // sellable trip. When any of these is missing but the train is still future, the
        // alternative text is shown; for a past train both stay hidden.
        if (TextUtils.isEmpty(ticketUrl) || !isFutureTrain() || !canBuy) {
            findViewById(R.id.bBuy).setVisibility(View.GONE);
            if (isFutureTrain()) {
                findViewById(R.id.tvBuyElse).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.bBuy).setVisibility(View.VISIBLE);
        }
        checkIfHasIcons();
        setUpPrevResult();
        setUpNextResult();
        if (!hasTransfer) {
            checkSubscription();
            refreshSubscribeText();
        }
    }

    private void fetchJoinedRouteInfo() {
        // The joined route needs both legs' route ids and the transfer place. A failure clears
        // the stops shown before. The route request of the result shown before is cancelled, so
        // its late answer cannot replace this one.
        if (routeRequest != null) routeRequest.cancel();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, RLinks.getJoinedRoute(currentJoined.getStartStationId(), currentJoined.getEndStationId(), app.getSettings().getLanguage(), currentJoined.getTransferPlaceId(), currentJoined.getLeg1routeId(), currentJoined.getLeg2routeId()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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

        stringRequest.setTag(TAG);
        app.getQueue().add(stringRequest);
        routeRequest = stringRequest;
    }

    /**
     * Single trips are looked up with the station ids from the Intent plus the trip's own route
     * id; the previous route request is cancelled first for the same reason as in
     * fetchJoinedRouteInfo.
     */
    private void fetchRouteInfo() {
        if (routeRequest != null) routeRequest.cancel();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, RLinks.getRoute(stationFromId, stationToId, currentTrip.getGetRouteId(), app.getSettings().getLanguage()), new Response.Listener<String>() {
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
        stringRequest.setTag(TAG);
        app.getQueue().add(stringRequest);
        routeRequest = stringRequest;
    }

    /**
     * A null parse result leaves the table and change notes as they were. Otherwise the red layout
     * with change notes and the plain layout are shown one at a time, depending on whether the
     * route reports changes.
     */
    private void populateRouteViews() {
        if (completeRoute != null) {
            stationsTable.setRoutesData(completeRoute.getStops());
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

    /**
     * The text container is emptied first so that repeated route answers, for example after
     * paging, do not stack several copies of the notes.
     */
    private void populateRouteChanges() {
        LinearLayout linearLayout = findViewById(R.id.llChangesTextLayout);
        linearLayout.removeAllViews();
        String changes = completeRoute.getUpdates();
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setText(changes);
        linearLayout.addView(textView);
    }

    /**
     * Paired with stopActivityTransitionTimer in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        app.startActivityTransitionTimer();
    }

    /**
     * A train counts as future until 300 seconds after its departure. For example, with departure
     * at 1000 s, a current time of 1299 s gives true and 1300 s gives false.
     */
    private boolean isFutureTrain() {
        return (hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture()) + 300 > System.currentTimeMillis() / 1000;
    }

    /**
     * Brings the server in line with the local table for the shown train. If the train is in the
     * local table but the trip data says it is not subscribed, a subscribe request is sent; if it
     * is not in the local table but the trip says it is subscribed, an unsubscribe request is
     * sent. When both agree nothing is sent.
     */
    private void checkSubscription() {
        if (isSubscribedTrain(currentTrip.getTrainNr())) {
            if (!currentTrip.isSubscribed()) {
                Log.d("Train", "subscribing");
                sendSubscribeTrain(true);
            }
        } else if (currentTrip.isSubscribed()) {
            Log.d("Train", "unsubscribing");
            sendSubscribeTrain(false);
        }
    }

    /**
     * Shows the departure and price of the entry at startPos + 1. INVISIBLE rather than GONE keeps
     * the button's space, so the previous button keeps its place in the layout.
     */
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
            findViewById(R.id.rlNextResult).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of setUpNextResult for the entry at startPos - 1.
     */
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

    /**
     * True only when startPos is above zero in a non-empty list, so index 0 never offers a
     * previous entry.
     */
    private boolean hasPrevResult() {
        return hasTransfer ? startPos > 0 && joinedTripList.size() > 0 : startPos > 0 && tripList.size() > 0;
    }

    /**
     * With a list of 3 entries, startPos 1 gives 2 > 1, true, while startPos 2 gives 2 > 2, false,
     * so the last entry has no next button.
     */
    private boolean hasNextResult() {
        return hasTransfer ? joinedTripList.size() - 1 > startPos : tripList.size() - 1 > startPos;
    }

    /**
     * All icon rows are hidden first, so flags of the entry shown before do not linger after
     * paging. icons then counts what was shown, and the whole info block is hidden when the count
     * is zero.
     */
    private void checkIfHasIcons() {
        findViewById(R.id.llIsBus).setVisibility(View.GONE);
        findViewById(R.id.llIsComfort).setVisibility(View.GONE);
        findViewById(R.id.llIsSpeed).setVisibility(View.GONE);
        findViewById(R.id.llTransfer).setVisibility(View.GONE);

        int icons = 0;

        if (hasTransfer) {
            JoinedTripTexts joinedTripTexts = currentJoined.getJoinedTripTexts();
            String iconUrl;
            if (joinedTripTexts != null) {
                TextView tvTransfer = findViewById(R.id.tvTransfer);
                if (tvTransfer != null) {
                    // The transfer text is a map keyed by the app language; the count rises
                    // whenever the view exists, even if that language has no entry.
                    tvTransfer.setText(joinedTripTexts.getText().get(app.getSettings().getLanguage()));
                    icons++;
                }

                iconUrl = joinedTripTexts.getIcon();
                ImageView imageView = findViewById(R.id.ivTransfer);
                // The icon is loaded as an SVG picture through Glide only for an http or https
                // URL; any other value leaves the image empty and does not count.
                if (imageView != null && (URLUtil.isHttpsUrl(iconUrl) || URLUtil.isHttpUrl(iconUrl))) {
                    Glide.with(imageView)
                            .as(PictureDrawable.class)
                            .load(Uri.parse(iconUrl))
                            .listener(new SvgSoftwareLayerSetter())
                            .into(imageView);
                    icons++;
                }
                if (icons > 0) {
                    findViewById(R.id.llTransfer).setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (currentTrip.isBus()) {
                icons++;
                findViewById(R.id.llIsBus).setVisibility(View.VISIBLE);
            }
            if (currentTrip.isComfort()) {
                icons++;
                findViewById(R.id.llIsComfort).setVisibility(View.VISIBLE);
            }
            if (currentTrip.isSpeed()) {
                icons++;
                findViewById(R.id.llIsSpeed).setVisibility(View.VISIBLE);
            }
        }
        if (icons == 0) {
            findViewById(R.id.llInfoLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llInfoLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Minutes left until departure, truncated by integer division. The notice shows only for 1 to
     * 29 minutes: a departure 1500 s ahead gives 25 and shows it, 59 s ahead gives 0 and a
     * departed train gives a negative value, and both hide it.
     */
    private void checkIfLessThan() {
        long current = System.currentTimeMillis() / 1000;
        int diff = (int) ((hasTransfer ? currentJoined.getDeparture() : currentTrip.getDeparture()) - current);
        diff /= 60;
        if (diff < 30 && diff > 0) {
            findViewById(R.id.rlYellowNotif).setVisibility(View.VISIBLE);
            String timeLeftText = getString(R.string.details_depart_after) + " " + diff + " " + getString(R.string.details_minutes);
            ((TextView) findViewById(R.id.tvTimeLeft)).setText(timeLeftText);
        } else {
            findViewById(R.id.rlYellowNotif).setVisibility(View.GONE);
        }
    }

    /**
     * The LIST extra holds SimpleTripItem or JoinedTripItem parcels depending on HAS_TRANSFER, so
     * the caller must set both consistently. The items are copied into a new list, and missing
     * index or id extras default to -1.
     */
    private void getExtras() {
        if (!getIntent().getBooleanExtra(HAS_TRANSFER, false)) {
            hasTransfer = false;
            ArrayList<SimpleTripItem> tmp = getIntent().getParcelableArrayListExtra(LIST);
            tripList = new ArrayList<>();
            tripList.addAll(tmp);
        } else {
            hasTransfer = true;
            ArrayList<JoinedTripItem> tmp = getIntent().getParcelableArrayListExtra(LIST);
            joinedTripList = new ArrayList<>();
            joinedTripList.addAll(tmp);
        }
        startPos = getIntent().getIntExtra(POS, -1);
        stationFrom = getIntent().getStringExtra(STATION_FROM);
        stationTo = getIntent().getStringExtra(STATION_TO);
        stationFromId = getIntent().getIntExtra(STATION_FROM_ID, -1);
        stationToId = getIntent().getIntExtra(STATION_TO_ID, -1);
    }

    /**
     * Next and previous re-check their bounds before moving startPos, then rebuild the screen,
     * which also starts a new route request. Both change buttons toggle the subscription, since
     * only one of them is visible at a time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivNavBack:
                finish();
                break;
            case R.id.ivCloseNotif:
                findViewById(R.id.rlYellowNotif).startAnimation(fadeOut);
                break;
            case R.id.bBuy:
                openBuyTicket();
                break;
            case R.id.rlNextResult:
                if (hasNextResult()) {
                    startPos += 1;
                    populateViews();
                }
                break;
            case R.id.rlPrevResult:
                if (hasPrevResult()) {
                    startPos -= 1;
                    populateViews();
                }
                break;
            case R.id.rlMonthlyTicket:
                openMonthlyTicket();
                break;
            case R.id.rlChangesButton:
                updateSubscribedTrains();
                break;
            case R.id.rlChangesButtonRed:
                updateSubscribedTrains();
                break;
            default:
                break;
        }
    }

    /**
     * The ticket URL is computed again from the current entry rather than cached, so it follows
     * paging.
     */
    private void openBuyTicket() {
        Intent intent = new Intent(this, WebActivity.class);
        if (hasTransfer) {
            intent.putExtra("url", TicketUtil.getTicketUrl(currentJoined, app.getSettings().getLanguage()));
        } else {
            intent.putExtra("url", TicketUtil.getTicketUrl(currentTrip, app.getSettings().getLanguage()));
        }
        startActivity(intent);
    }

    /**
     * A train counts as subscribed when any SubscribedTrain row has this train number as its
     * trainId.
     */
    private boolean isSubscribedTrain(String trainNr) {
        SubscribedTrain subscribedTrain = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", trainNr).findFirst();
        return subscribedTrain != null;
    }

    /**
     * Toggles the subscription for the shown train. The local table is changed first and the text
     * refreshed right away, so the button flips before the server answers. The server reply then
     * goes through parseSubscribedTrains.
     */
    private void updateSubscribedTrains() {
        SubscribedTrain train = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", currentTrip.getTrainNr()).findFirst();
        if (train != null) {
            deleteSubsribedTrain(train);
            sendSubscribeTrain(false);
        } else {
            addNewSubscription(null);
            sendSubscribeTrain(true);
        }
        refreshSubscribeText();
    }

    /**
     * Subscribing sends the device id, push token, train number, language and user id;
     * unsubscribing sends only the device id, push token and train number. The subscribe flag is
     * captured by the listener so that the reply is applied in the same direction.
     */
    private void sendSubscribeTrain(boolean subscribe) {
        String url;
        if (subscribe) {
            url = RLinks.getSubscribeTrain(Device.getId(this), app.getSettings().getPushToken(), currentTrip.getTrainNr(), app.getSettings().getLanguage(), app.getSettings().getUserId());
        } else {
            url = RLinks.getUnsubscribeTrain(Device.getId(this), app.getSettings().getPushToken(), currentTrip.getTrainNr());
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("sendSubscribeTrain", response);
                parseSubscribedTrains(response, subscribe);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("sendSubscribeTrain", error.getMessage() + " ");
            }
        });
        stringRequest.setTag(TAG);
        app.getQueue().add(stringRequest);
    }

    /**
     * Applies the server's data.joinedTrains list inside one Realm transaction: each id is
     * upserted when subscribing, and its row is removed when unsubscribing. A JSON error cancels
     * the transaction, and the text is refreshed in either case.
     */
    private void parseSubscribedTrains(String response, boolean subscribe) {
        try {
            app.getDatabase().beginTransaction();
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONArray joinedTrains = data.getJSONArray("joinedTrains");
            for (int i = 0; i < joinedTrains.length(); i++) {
                String trainId = (String) joinedTrains.get(i);
                if (subscribe) {
                    SubscribedTrain subscribedTrain = new SubscribedTrain();
                    subscribedTrain.setTrainId(trainId);
                    app.getDatabase().copyToRealmOrUpdate(subscribedTrain);
                } else {
                    SubscribedTrain subscribedTrain = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", trainId).findFirst();
                    if (subscribedTrain != null) {
                        subscribedTrain.deleteFromRealm();
                        app.getDatabase().copyToRealmOrUpdate(subscribedTrain);
                    }
                }
            }
            app.getDatabase().commitTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
            app.getDatabase().cancelTransaction();
        }
        refreshSubscribeText();
    }

    /**
     * Both button texts are set because either the red or the plain changes layout may be the
     * visible one.
     */
    private void refreshSubscribeText() {
        if (isSubscribed()) {
            ((TextView) findViewById(R.id.tvChangesTextRed)).setText(getString(R.string.details_unsubscribe_changes));
            ((TextView) findViewById(R.id.tvChangesText)).setText(getString(R.string.details_unsubscribe_changes));
        } else {
            ((TextView) findViewById(R.id.tvChangesTextRed)).setText(getString(R.string.details_subscribe_changes));
            ((TextView) findViewById(R.id.tvChangesText)).setText(getString(R.string.details_subscribe_changes));
        }
    }

    /**
     * Same lookup as isSubscribedTrain, always for the shown single trip.
     */
    private boolean isSubscribed() {
        SubscribedTrain subscribedTrain = app.getDatabase().where(SubscribedTrain.class).equalTo("trainId", currentTrip.getTrainNr()).findFirst();
        return subscribedTrain != null;
    }

    /**
     * A null trainId stands for the shown trip's train number; the upsert means an existing row
     * with that id does not create a duplicate.
     */
    private void addNewSubscription(String trainId) {
        app.getDatabase().beginTransaction();
        SubscribedTrain subscribedTrain = new SubscribedTrain();
        if (trainId == null) {
            subscribedTrain.setTrainId(currentTrip.getTrainNr());
        } else {
            subscribedTrain.setTrainId(trainId);
        }
        app.getDatabase().copyToRealmOrUpdate(subscribedTrain);
        app.getDatabase().commitTransaction();
    }

    private void deleteSubsribedTrain(SubscribedTrain subscribedTrain) {
        app.getDatabase().beginTransaction();
        subscribedTrain.deleteFromRealm();
        app.getDatabase().copyToRealmOrUpdate(subscribedTrain);
        app.getDatabase().commitTransaction();
    }


    /**
     * currentTrip is checked first, which works because only one of the two current items is ever
     * set. A null or empty URL shows a short toast instead of opening the web page.
     */
    private void openMonthlyTicket() {
        String url = null;
        if (currentTrip != null) {
            url = currentTrip.getTicketUrl();
        } else if (currentJoined != null) {
            url = currentJoined.getTicketUrl();
        }

        if (url == null || TextUtils.isEmpty(url)) {
            Toast.makeText(this, getString(R.string.web_missing_data), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(WebActivity.TICKET_TYPE, WebActivity.TICKET_NORMAL);
        startActivity(intent);
    }

    /**
     * Hides the yellow notice once its fade-out ends, so it stays gone after the animation. The
     * next populateViews may show it again through checkIfLessThan.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == fadeOut) {
                findViewById(R.id.rlYellowNotif).setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
