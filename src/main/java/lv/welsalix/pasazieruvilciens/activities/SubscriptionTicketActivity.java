/*
 * Shows one stored subscription ticket, chosen by the id in the intent extras, and keeps a fresh
 * Aztec code on screen. onCreate binds the views and loads the ticket, finishing at once if there
 * is none. It then builds the delete dialog, fills the views through showTicketData and starts a
 * handler loop that re-encodes the Aztec code every 5 seconds. The ticket's code type picks one of
 * two encoders. Each encoder puts the dates, ids, client app id and current device time into a
 * JSON object for TicketGenerator and shows the result as a bitmap. Both the delete confirmation
 * and onDestroy remove the pending runnable from the handler, so the loop stops with the screen.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Date;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.custom.RouteLines;
import lv.welsalix.pasazieruvilciens.custom.TicketGenerator;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

import org.json.JSONObject;

public class SubscriptionTicketActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "Vilciens | " + SubscriptionTicketActivity.class.getSimpleName();

    /**
     * Extras key for the long ticket id that onCreate reads, and under which onClick forwards the
     * same id to ControlCodeActivity.
     */
    public static final String TICKET_ID = "ticket_id";

    /**
     * Set once in onCreate and non-null after its early-return check; showTicketData, the Aztec
     * runnable, both encoders and the click handlers all read it.
     */
    private SubscriptionTicket currentSubscriptionTicket;

    /**
     * Views bound in onCreate and filled by showTicketData, which toggles the header wrappers
     * between the single-line and two-line layouts.
     */
    View wrapperSTHeader;
    View wrapperHeaderZoneToZone;
    TextView textRouteLineName;
    TextView textZoneFrom;
    TextView textZoneTo;
    TextView textRouteValid;
    View wrapperHeaderTwoLineRide;
    View wrapperLine1;
    View wrapperLine2;
    TextView textRouteLineName1;
    TextView textRouteValid1;
    TextView textZoneFrom1;
    TextView textZoneTo1;
    TextView textRouteLineName2;
    TextView textRouteValid2;
    TextView textZoneFrom2;
    TextView textZoneTo2;
    TextView textType;
    TextView textTicketId;
    ImageView imageAztec;
    TextView textStationFrom;
    TextView textStationTo;
    View wrapperStationsSecondary;
    TextView textStationFrom2;
    TextView textStationTo2;
    TextView textValid;
    TextView textPrice;
    View wrapperRequisites;
    TextView textRequisiteInfo;

    private App app;
    /**
     * Created on the thread that constructs the activity, which for Android activities is the main
     * thread, so the Aztec runnable and the view updates it makes run there.
     */
    private Handler aztecCodeGenerationHandler = new Handler();
    /**
     * Kept so that each tap on delete can show a new dialog from the same configured builder.
     */
    private AlertDialog.Builder confirmDeletionDialogBuilder;
    /**
     * Header shown instead of the zone header when a single-line ticket has the station-to-station
     * code type.
     */
    View wrapperHeaderStationToStation;

    /**
     * Order matters: views are bound before the null check, listeners and the dialog are set only
     * for an existing ticket, and showTicketData must run before the Aztec loop and the read
     * marking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_ticket);

        // Bind views
        final ImageView imageViewBack = findViewById(R.id.ivBack);
        final TextView textViewDelete = findViewById(R.id.tvDelete);

        wrapperSTHeader = findViewById(R.id.wrapperSTHeader);
        wrapperHeaderZoneToZone = findViewById(R.id.wrapperHeaderZoneToZone);
        wrapperHeaderStationToStation = findViewById(R.id.wrapperHeaderStationToStation);
        textRouteLineName = findViewById(R.id.textRouteLineName);
        textZoneFrom = findViewById(R.id.textZoneFrom);
        textZoneTo = findViewById(R.id.textZoneTo);
        textRouteValid = findViewById(R.id.textRouteValid);
        wrapperHeaderTwoLineRide = findViewById(R.id.wrapperHeaderTwoLineRide);
        wrapperLine1 = findViewById(R.id.wrapperLine1);
        wrapperLine2 = findViewById(R.id.wrapperLine2);
        textRouteLineName1 = findViewById(R.id.textRouteLineName1);
        textRouteValid1 = findViewById(R.id.textRouteValid1);
        textZoneFrom1 = findViewById(R.id.textZoneFrom1);
        textZoneTo1 = findViewById(R.id.textZoneTo1);
        textRouteLineName2 = findViewById(R.id.textRouteLineName2);
        textRouteValid2 = findViewById(R.id.textRouteValid2);
        textZoneFrom2 = findViewById(R.id.textZoneFrom2);
        textZoneTo2 = findViewById(R.id.textZoneTo2);
        textType = findViewById(R.id.textType);
        textTicketId = findViewById(R.id.textTicketId);
        imageAztec = findViewById(R.id.imageAztec);
        TextView textStationFromLabel = findViewById(R.id.textStationFromLabel);
        TextView textStationToLabel = findViewById(R.id.textStationToLabel);
        textStationFrom = findViewById(R.id.textStationFrom);
        textStationTo = findViewById(R.id.textStationTo);
        wrapperStationsSecondary = findViewById(R.id.wrapperStationsSecondary);
        TextView textStationFromLabel2 = findViewById(R.id.textStationFromLabel2);
        TextView textStationToLabel2 = findViewById(R.id.textStationToLabel2);
        textStationFrom2 = findViewById(R.id.textStationFrom2);
        textStationTo2 = findViewById(R.id.textStationTo2);
        textValid = findViewById(R.id.textValid);
        textPrice = findViewById(R.id.textPrice);
        wrapperRequisites = findViewById(R.id.wrapperRequisites);
        textRequisiteInfo = findViewById(R.id.textRequisiteInfo);
        View wrapperNotRecognized = findViewById(R.id.wrapperTicketNotRecognized);

        app = (App) getApplicationContext();

        // Receive arguments from calling activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is absent, so a missing id becomes a query for
            // ticket 0.
            long ticketId = extras.getLong(TICKET_ID);
            // findFirst gives null when no ticket has this id.
            currentSubscriptionTicket = app.getDatabase().where(SubscriptionTicket.class).equalTo("ticketId", ticketId).findFirst();
        }
        // Everything after this dereferences currentSubscriptionTicket, so without a stored
        // ticket there is nothing to show.
        if (currentSubscriptionTicket == null) {
            finish();
            return;
        }

        // Set listeners
        imageViewBack.setOnClickListener(this);
        textViewDelete.setOnClickListener(this);
        wrapperNotRecognized.setOnClickListener(this);

        // Deletion dialog initialization
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Stops the 5-second runnable before the delete so that it does not read
                        // currentSubscriptionTicket again after the stored row is removed.
                        aztecCodeGenerationHandler.removeCallbacksAndMessages(null);
                        TicketUtil.deleteSubscriptionTicket(currentSubscriptionTicket.getTicketId(), app.getDatabase());
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        confirmDeletionDialogBuilder = builder;
        builder.setMessage(R.string.ticket_delete_dialog)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener);

        // Show capitalized labels
        String displayedTextStationFromLabel = textStationFromLabel.getText().toString();
        // Capitalizes only the first character and lowercases the rest, so "FROM" becomes "From".
        // An empty label text would throw StringIndexOutOfBoundsException at substring(0, 1).
        displayedTextStationFromLabel = displayedTextStationFromLabel.substring(0, 1).toUpperCase() + displayedTextStationFromLabel.substring(1).toLowerCase();
        textStationFromLabel.setText(displayedTextStationFromLabel);
        // The same capitalized text is reused for the secondary row labels of two-line rides.
        textStationFromLabel2.setText(displayedTextStationFromLabel);
        String displayedTextStationToLabel = textStationToLabel.getText().toString();
        displayedTextStationToLabel = displayedTextStationToLabel.substring(0, 1).toUpperCase() + displayedTextStationToLabel.substring(1).toLowerCase();
        textStationToLabel.setText(displayedTextStationToLabel);
        textStationToLabel2.setText(displayedTextStationToLabel);

        // Everything else
        showTicketData();
        // Regenerates the Aztec code every 5 seconds so that it carries the current device time
        final Runnable aztecGenerator = new Runnable() {
            @Override
            public void run() {
                // A code type that matches neither constant leaves the image unchanged, but the
                // loop still reschedules itself.
                switch(currentSubscriptionTicket.getCodeType()) {
                    case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_ZONE_TO_ZONE:
                        generateZoneToZoneTicketAztecCode();
                        break;
                    case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_STATION_TO_STATION:
                        generateStationToStationTicketAztecCode();
                        break;
                }
                // The runnable reposts itself, so it keeps running until
                // removeCallbacksAndMessages clears the handler.
                aztecCodeGenerationHandler.postDelayed(this, 5000);
            }
        };

        // post defers the first encoding to a later main-loop pass, after onCreate has returned,
        // instead of running it inline.
        this.aztecCodeGenerationHandler.post(aztecGenerator);

        // Hands the ticket id and the database to TicketUtil.setSubscriptionTicketToRead after the
        // views are filled.
        TicketUtil.setSubscriptionTicketToRead(currentSubscriptionTicket.getTicketId(), app.getDatabase());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the three views given this listener in onCreate; each branch first calls
        // GeneralUtils.temporaryDisableWindowInteractivity.
        switch(v.getId()) {
            case R.id.ivBack:
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                finish();
                break;
            case R.id.tvDelete:
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                // Each show() builds and displays a new dialog from the stored builder; its yes
                // button deletes the ticket and finishes.
                confirmDeletionDialogBuilder.show();
                break;
            case R.id.wrapperTicketNotRecognized:
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                Intent intent = new Intent(this, ControlCodeActivity.class);
                // Forwards the ticket id under the same TICKET_ID key this activity reads.
                intent.putExtra(TICKET_ID, currentSubscriptionTicket.getTicketId());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending Aztec runnable before the handler is dropped, so no further run is
        // posted against a destroyed activity.
        aztecCodeGenerationHandler.removeCallbacksAndMessages(null);
        aztecCodeGenerationHandler = null;
    }

    /**
    *
     * Set subscription ticket data to views
    *
    * */
    private void showTicketData() {
        // Get station details
        int departure_station_id = currentSubscriptionTicket.getDepartureStationId();
        String departure_station_name = String.valueOf(departure_station_id);
        Station departure_station = app.getDatabase().where(Station.class).equalTo("id", departure_station_id).findFirst();
        if (departure_station != null) {
            departure_station_name = departure_station.getName();
        }
        textStationFrom.setText(departure_station_name);

        int arrival_station_id = currentSubscriptionTicket.getArrivalStationId();
        String arrival_station_name = String.valueOf(arrival_station_id);
        Station arrival_station = app.getDatabase().where(Station.class).equalTo("id", arrival_station_id).findFirst();
        if (arrival_station != null) {
            arrival_station_name = arrival_station.getName();
        }
        textStationTo.setText(arrival_station_name);

        // Detailed ride data
        if (currentSubscriptionTicket.getRouteLineId2() != null) {

            // Secondary station (for two lines rides)
            wrapperStationsSecondary.setVisibility(View.VISIBLE);
            int secondaryStationId = currentSubscriptionTicket.getTransferStationId();
            String secondary_station_name = String.valueOf(secondaryStationId);
            Station secondary_station = app.getDatabase().where(Station.class).equalTo("id", secondaryStationId).findFirst();
            if (secondary_station != null) {
                secondary_station_name = secondary_station.getName();
            }
            // Overwrites the arrival name set above, so the first row reads departure to transfer
            // and the second row reads transfer to arrival.
            textStationTo.setText(secondary_station_name);
            textStationFrom2.setText(secondary_station_name);
            textStationTo2.setText(arrival_station_name);

            // Two line header
            wrapperSTHeader.setVisibility(View.GONE);
            wrapperHeaderTwoLineRide.setVisibility(View.VISIBLE);

            // First line
            String routeLineHexColor1 = RouteLines.getRouteLineHexColorById(currentSubscriptionTicket.getRouteLineId());
            // RouteLines gives a hex value without the "#", so "FF0000" becomes "#FF0000".
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            wrapperLine1.setBackgroundColor(Color.parseColor("#" + routeLineHexColor1));
            String routeLineName1 = currentSubscriptionTicket.getRouteLine();
            textRouteLineName1.setText(routeLineName1);

            // Station keeps its zone id as a string, which is parsed to int for the Zone query. A
            // non-numeric value throws NumberFormatException. A station that is not stored leaves
            // its zone unnamed, as its name above falls back to the id.
            if (departure_station != null) {
                int departureZoneId = Integer.parseInt(departure_station.getZoneId());
                Zone departureZone = app.getDatabase().where(Zone.class).equalTo("id", departureZoneId).findFirst();
                // Expects a Zone row for the station's zone id, since the query result is used
                // without a null check.
                String fromZoneName = departureZone.getName();
                textZoneFrom1.setText(fromZoneName);
            }

            if (secondary_station != null) {
                int arrivalZoneId = Integer.parseInt(secondary_station.getZoneId());
                Zone arrivalZone = app.getDatabase().where(Zone.class).equalTo("id", arrivalZoneId).findFirst();
                String toZoneName = arrivalZone.getName();
                textZoneTo1.setText(toZoneName);
            }

            String routeLineValid1 = currentSubscriptionTicket.getRouteValid();
            textRouteValid1.setText(routeLineValid1);

            // Second line
            String routeLineHexColor2 = RouteLines.getRouteLineHexColorById(currentSubscriptionTicket.getRouteLineId2());
            wrapperLine2.setBackgroundColor(Color.parseColor("#" + routeLineHexColor2));
            String routeLineName2 = currentSubscriptionTicket.getRouteLine2();
            textRouteLineName2.setText(routeLineName2);

            if (secondary_station != null) {
                int departureZoneId2 = Integer.parseInt(secondary_station.getZoneId());
                Zone departureZone2 = app.getDatabase().where(Zone.class).equalTo("id", departureZoneId2).findFirst();
                String fromZoneName2 = departureZone2.getName();
                textZoneFrom2.setText(fromZoneName2);
            }

            if (arrival_station != null) {
                int arrivalZoneId2 = Integer.parseInt(arrival_station.getZoneId());
                Zone arrivalZone2 = app.getDatabase().where(Zone.class).equalTo("id", arrivalZoneId2).findFirst();
                String toZoneName2 = arrivalZone2.getName();
                textZoneTo2.setText(toZoneName2);
            }

            String routeLineValid2 = currentSubscriptionTicket.getRouteValid2();
            textRouteValid2.setText(routeLineValid2);

        } else {
            // Single line header
            wrapperStationsSecondary.setVisibility(View.GONE);
            wrapperSTHeader.setVisibility(View.VISIBLE);
            wrapperHeaderTwoLineRide.setVisibility(View.GONE);

            // Only the zone-to-zone type fills the single-line header. Station-to-station just
            // swaps which header wrapper is visible, because the station rows already show its
            // route.
            switch(currentSubscriptionTicket.getCodeType()) {
                case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_ZONE_TO_ZONE:
                    wrapperHeaderZoneToZone.setVisibility(View.VISIBLE);
                    wrapperHeaderStationToStation.setVisibility(View.GONE);
                    String routeLineHexColor = RouteLines.getRouteLineHexColorById(currentSubscriptionTicket.getRouteLineId());
                    wrapperHeaderZoneToZone.setBackgroundColor(Color.parseColor("#" + routeLineHexColor));
                    String routeLineName = currentSubscriptionTicket.getRouteLine();
                    textRouteLineName.setText(routeLineName);

                    // A station that is not stored leaves its zone unnamed.
                    if (departure_station != null) {
                        int fromZoneId = Integer.parseInt(departure_station.getZoneId());
                        Zone fromZone = app.getDatabase().where(Zone.class).equalTo("id", fromZoneId).findFirst();
                        String fromZoneName = fromZone.getName();
                        textZoneFrom.setText(fromZoneName);
                    }

                    if (arrival_station != null) {
                        int toZoneId = Integer.parseInt(arrival_station.getZoneId());
                        Zone toZone = app.getDatabase().where(Zone.class).equalTo("id", toZoneId).findFirst();
                        String toZoneName = toZone.getName();
                        textZoneTo.setText(toZoneName);
                    }

                    String routeLineValid = currentSubscriptionTicket.getRouteValid();
                    textRouteValid.setText(routeLineValid);
                    break;
                case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_STATION_TO_STATION:
                    wrapperHeaderZoneToZone.setVisibility(View.GONE);
                    wrapperHeaderStationToStation.setVisibility(View.VISIBLE);
                    break;
            }
        }

        String type = currentSubscriptionTicket.getType();
        textType.setText(type);

        long ticketId = currentSubscriptionTicket.getTicketId();
        textTicketId.setText(String.valueOf(ticketId));

        // Joins the stored from and to strings unchanged; the encoders later split the same
        // strings on dots.
        String validPeriod = currentSubscriptionTicket.getDateFrom() + " - " + currentSubscriptionTicket.getDateTo();
        textValid.setText(validPeriod);

        String price = currentSubscriptionTicket.getPrice();
        // Inserts the stored price string into the price_s_euro format resource.
        textPrice.setText(getString(R.string.price_s_euro, price));

        // Only the requisite name decides whether the block shows. A null code or address is still
        // concatenated and appears as the text "null".
        if (currentSubscriptionTicket.getRequisiteName() != null) {
            wrapperRequisites.setVisibility(View.VISIBLE);
            String requisiteData = currentSubscriptionTicket.getRequisiteName() + ", " + currentSubscriptionTicket.getRequisiteCode()
                    + ", " + currentSubscriptionTicket.getRequisiteAddress();
            textRequisiteInfo.setText(requisiteData);
        } else {
            wrapperRequisites.setVisibility(View.GONE);
        }
    }

    /**
     * getDateFrom and getDateTo must hold at least day and month separated by dots, because
     * indices 0 and 1 of the split are read. Shorter strings throw ArrayIndexOutOfBoundsException,
     * which the catch below absorbs.
     */
    private void generateZoneToZoneTicketAztecCode() {
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            String[] dateFromArray = currentSubscriptionTicket.getDateFrom().split("\\.");
            String dateFromDay = dateFromArray[0];
            String dateFromMonth = dateFromArray[1];
            // Day and month parts go through GeneralUtils.removeLeadingZero before being put into
            // the JSON.
            dateFromDay = GeneralUtils.removeLeadingZero(dateFromDay);
            dateFromMonth = GeneralUtils.removeLeadingZero(dateFromMonth);
            String codeType = String.valueOf(currentSubscriptionTicket.getCodeType());
            String[] dateToArray = currentSubscriptionTicket.getDateTo().split("\\.");
            String dateToDay = dateToArray[0];
            String dateToMonth = dateToArray[1];
            dateToDay = GeneralUtils.removeLeadingZero(dateToDay);
            dateToMonth = GeneralUtils.removeLeadingZero(dateToMonth);
            long zoneTariffId = currentSubscriptionTicket.getZoneTariffId();
            long typeId = currentSubscriptionTicket.getTypeId();
            long ticketId = currentSubscriptionTicket.getTicketId();
            String clientAppId = app.getSettings().getClientAppId();
            // Milliseconds since the epoch, read on every run, so each 5-second encoding carries a
            // different timestamp.
            long deviceTime = new Date().getTime();

            JSONObject ticketData = new JSONObject();
            ticketData.put("subscription_ticket_aztec_date_from_day", dateFromDay);
            ticketData.put("subscription_ticket_aztec_date_from_month", dateFromMonth);
            ticketData.put("subscription_ticket_aztec_code_type", codeType);
            ticketData.put("subscription_ticket_aztec_date_to_day", dateToDay);
            ticketData.put("subscription_ticket_aztec_date_to_month", dateToMonth);
            ticketData.put("subscription_ticket_aztec_zone_tariff_id", zoneTariffId);
            ticketData.put("subscription_ticket_aztec_type_id", typeId);
            ticketData.put("subscription_ticket_aztec_ticket_id", ticketId);
            ticketData.put("subscription_ticket_aztec_client_app_id", clientAppId);
            ticketData.put("subscription_ticket_aztec_client_device_time", deviceTime);

            // TicketGenerator turns the JSON into the string that is encoded as a 200 by 200 pixel
            // Aztec bitmap.
            Bitmap aztecBitmap = barcodeEncoder.encodeBitmap(TicketGenerator.generateZoneToZoneTicketData(ticketData, false),
                    BarcodeFormat.AZTEC, 200, 200);
            imageAztec.setImageBitmap(aztecBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same payload as the zone-to-zone encoder, with departure and arrival station ids
     * in place of the zone tariff id, and passes it to TicketGenerator's station-to-station
     * method.
     */
    private void generateStationToStationTicketAztecCode() {
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            String[] dateFromArray = currentSubscriptionTicket.getDateFrom().split("\\.");
            String dateFromDay = dateFromArray[0];
            String dateFromMonth = dateFromArray[1];
            dateFromDay = GeneralUtils.removeLeadingZero(dateFromDay);
            dateFromMonth = GeneralUtils.removeLeadingZero(dateFromMonth);
            String codeType = String.valueOf(currentSubscriptionTicket.getCodeType());
            String[] dateToArray = currentSubscriptionTicket.getDateTo().split("\\.");
            String dateToDay = dateToArray[0];
            String dateToMonth = dateToArray[1];
            dateToDay = GeneralUtils.removeLeadingZero(dateToDay);
            dateToMonth = GeneralUtils.removeLeadingZero(dateToMonth);
            long departureStationId = currentSubscriptionTicket.getDepartureStationId();
            long arrivalStationId = currentSubscriptionTicket.getArrivalStationId();
            long typeId = currentSubscriptionTicket.getTypeId();
            long ticketId = currentSubscriptionTicket.getTicketId();
            String clientAppId = app.getSettings().getClientAppId();
            long deviceTime = new Date().getTime();

            JSONObject ticketData = new JSONObject();
            ticketData.put("subscription_ticket_aztec_date_from_day", dateFromDay);
            ticketData.put("subscription_ticket_aztec_date_from_month", dateFromMonth);
            ticketData.put("subscription_ticket_aztec_code_type", codeType);
            ticketData.put("subscription_ticket_aztec_date_to_day", dateToDay);
            ticketData.put("subscription_ticket_aztec_date_to_month", dateToMonth);
            ticketData.put("subscription_ticket_aztec_departure_station_id", departureStationId);
            ticketData.put("subscription_ticket_aztec_arrival_station_id", arrivalStationId);
            ticketData.put("subscription_ticket_aztec_type_id", typeId);
            ticketData.put("subscription_ticket_aztec_ticket_id", ticketId);
            ticketData.put("subscription_ticket_aztec_client_app_id", clientAppId);
            ticketData.put("subscription_ticket_aztec_client_device_time", deviceTime);

            Bitmap aztecBitmap = barcodeEncoder.encodeBitmap(TicketGenerator.generateStationToStationTicketData(ticketData, false),
                    BarcodeFormat.AZTEC, 200, 200);
            imageAztec.setImageBitmap(aztecBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
