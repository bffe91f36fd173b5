/*
 * Shows a stored subscription ticket as an Aztec barcode, built from the ticket's fields plus a
 * control code passed in the launching intent. onCreate looks the ticket up by the "ticket_id"
 * extra, finishes when none is found, and otherwise picks a generator by the ticket's code type.
 * Each generator collects the ticket values into a JSONObject, turns it into a string with
 * TicketGenerator and draws that string as a 300x300 Aztec bitmap into imageFallbackAztec. Both
 * back controls return to MainActivity rather than simply finishing.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.custom.TicketGenerator;
import lv.welsalix.pasazieruvilciens.database.SubscriptionTicket;
import lv.welsalix.pasazieruvilciens.models.SubscriptionTicketModel;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;

import org.json.JSONObject;

/**
 * ----- activity_fallback_aztec -----
 */

public class FallbackAztecActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Vilciens | " + FallbackAztecActivity.class.getSimpleName();

    // ----- Variables -----
    private App app;

    // - Intent params -
    private SubscriptionTicket currentSubscriptionTicket;
    /**
     * Overwritten from the intent extras; Bundle.getString returns null when "control_code" is
     * missing, and a null value passed to JSONObject.put removes that key instead of storing it.
     */
    private String controlCode = "";

    // ----- UI - activity_fallback_aztec -----
    ImageView imageFallbackAztec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fallback_aztec);

        // ----- Init UI - activity_fallback_aztec -----
        View ivBack = findViewById(R.id.ivBack);
        imageFallbackAztec = findViewById(R.id.imageFallbackAztec);
        View wrapperBackToTicket = findViewById(R.id.wrapperBackToTicket);

        // ----- Variables -----
        app = (App) getApplicationContext();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getLong yields 0 when the extra is absent, so the lookup then searches for ticket id
            // 0.
            long ticketId = bundle.getLong("ticket_id");
            // findFirst returns null when no stored ticket has this id, which the check below
            // turns into an early exit.
            currentSubscriptionTicket = app.getDatabase().where(SubscriptionTicket.class).equalTo("ticketId", ticketId).findFirst();
            controlCode = bundle.getString("control_code");
        }

        // Without extras, or for a ticket id that is not stored, there is no code to show.
        if (currentSubscriptionTicket == null) {
            // finish() only schedules the activity to close, so the return is needed to keep the
            // listener setup and rendering from running on a null ticket.
            finish();
            return;
        }

        // ----- Init listeners -----
        ivBack.setOnClickListener(this);
        wrapperBackToTicket.setOnClickListener(this);

        // ----- Render FALLBACK AZTEC CODE -----
        switch (currentSubscriptionTicket.getCodeType()) {
            case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_ZONE_TO_ZONE:
                // zone to zone ticket
                generateSecondaryZoneToZoneTicketAztecCode();
                break;
            case SubscriptionTicketModel.SUBSCRIPTION_TICKET_CODE_TYPE_STATION_TO_STATION:
                // station to station ticket
                generateSecondaryStationToStationTicketAztecCode();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
            case R.id.wrapperBackToTicket:
                // return back to MAIN ACTIVITY / TICKET fragment
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                Intent intent = new Intent(FallbackAztecActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity
                // and delivers the intent to that instance rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    // ----- ZONE - TO - ZONE -----
    private void generateSecondaryZoneToZoneTicketAztecCode() {
        // Generate ticket aztec code from ticket values
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            // The dates are expected as dot-separated strings, and split takes a regex, so the dot
            // must be escaped. For example "05.09.2023" splits into "05", "09" and "2023", and the
            // first two parts go through removeLeadingZero. A date with no dot makes index 1
            // throw; the catch below swallows that and no barcode appears.
            String dateFromDay = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateFrom().split("\\.")[0]);
            String dateFromMonth = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateFrom().split("\\.")[1]);
            // The numeric code type is stored as a string, the same value that chose this branch
            // in onCreate.
            String codeType = String.valueOf(currentSubscriptionTicket.getCodeType());

            String dateToDay = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateTo().split("\\.")[0]);
            String dateToMonth = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateTo().split("\\.")[1]);
            long zoneTariffId = currentSubscriptionTicket.getZoneTariffId();
            long typeId = currentSubscriptionTicket.getTypeId();
            long ticketId = currentSubscriptionTicket.getTicketId();
            // The client app id comes from app settings, not from the ticket, so the same ticket
            // encodes differently on another installation.
            String clientAppId = app.getSettings().getClientAppId();

            // Generate encoded ticket data
            JSONObject parameters = new JSONObject();
            parameters.put("subscription_ticket_aztec_date_from_day", dateFromDay);
            parameters.put("subscription_ticket_aztec_date_from_month", dateFromMonth);
            parameters.put("subscription_ticket_aztec_code_type", codeType);
            parameters.put("subscription_ticket_aztec_date_to_day", dateToDay);
            parameters.put("subscription_ticket_aztec_date_to_month", dateToMonth);
            parameters.put("subscription_ticket_aztec_zone_tariff_id", zoneTariffId);
            parameters.put("subscription_ticket_aztec_type_id", typeId);
            parameters.put("subscription_ticket_aztec_ticket_id", ticketId);
            parameters.put("subscription_ticket_aztec_client_app_id", clientAppId);
            parameters.put("subscription_ticket_aztec_control_code", controlCode);
            // The true flag is passed as-is to TicketGenerator; the JSON keys above must match the
            // ones that method reads.
            String encodedTicket = TicketGenerator.generateZoneToZoneTicketData(parameters, true);

            // Encoding can throw for input the Aztec writer can't handle, which also lands in the
            // catch below.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(encodedTicket, BarcodeFormat.AZTEC, 300, 300);
            imageFallbackAztec.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----- STATION - TO - STATION -----
    private void generateSecondaryStationToStationTicketAztecCode() {
        // Mirrors the zone-to-zone path, except that it puts departure and arrival station ids
        // where that path puts the zone tariff id, and it calls the station-to-station generator.
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            // Generate ticket aztec code from ticket values
            String dateFromDay = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateFrom().split("\\.")[0]);
            // Same "day.month" split as the zone path; a malformed date throws and is caught
            // below.
            String dateFromMonth = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateFrom().split("\\.")[1]);
            String codeType = String.valueOf(currentSubscriptionTicket.getCodeType());

            String dateToDay = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateTo().split("\\.")[0]);
            String dateToMonth = GeneralUtils.removeLeadingZero(currentSubscriptionTicket.getDateTo().split("\\.")[1]);
            long departureStationId = currentSubscriptionTicket.getDepartureStationId();
            long arrivalStationId = currentSubscriptionTicket.getArrivalStationId();
            long typeId = currentSubscriptionTicket.getTypeId();
            long ticketId = currentSubscriptionTicket.getTicketId();
            String clientAppId = app.getSettings().getClientAppId();

            // Generate encoded ticket data
            JSONObject parameters = new JSONObject();
            parameters.put("subscription_ticket_aztec_date_from_day", dateFromDay);
            parameters.put("subscription_ticket_aztec_date_from_month", dateFromMonth);
            parameters.put("subscription_ticket_aztec_code_type", codeType);
            parameters.put("subscription_ticket_aztec_date_to_day", dateToDay);
            parameters.put("subscription_ticket_aztec_date_to_month", dateToMonth);
            // These two station ids replace the single zone tariff id of the zone-to-zone payload.
            parameters.put("subscription_ticket_aztec_departure_station_id", departureStationId);
            parameters.put("subscription_ticket_aztec_arrival_station_id", arrivalStationId);
            parameters.put("subscription_ticket_aztec_type_id", typeId);
            parameters.put("subscription_ticket_aztec_ticket_id", ticketId);
            parameters.put("subscription_ticket_aztec_client_app_id", clientAppId);
            parameters.put("subscription_ticket_aztec_control_code", controlCode);
            // The JSON keys here must match the ones generateStationToStationTicketData reads.
            String encodedTicket = TicketGenerator.generateStationToStationTicketData(parameters, true);

            Bitmap bitmap = barcodeEncoder.encodeBitmap(encodedTicket, BarcodeFormat.AZTEC, 300, 300);
            imageFallbackAztec.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
