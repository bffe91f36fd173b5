/*
 * Builds a ticket's byte payload from a JSON object in one of two layouts, zone to zone or station
 * to station, each in a shorter back end form or a longer full form. Each method allocates a
 * fixed-size array and passes each JSON field to an AztecDataEncoding helper together with a fixed
 * byte offset. It then logs the values and every byte through GeneralUtils and turns the array
 * into a string. The helpers write into the shared array in place, so the offsets and array
 * lengths must stay consistent with each other. Both methods are static and keep no state between
 * calls.
 */
package lv.welsalix.pasazieruvilciens.custom;

import lv.welsalix.pasazieruvilciens.util.GeneralUtils;

import org.json.JSONObject;

/**
 * Packs ticket fields from JSON into a fixed byte layout. The bytes are returned as a
 * one-char-per-byte string, or an empty string when a field is missing or mistyped.
 */
public class TicketGenerator {

    /**
     * Log tag shared by every log call in both methods.
     */
    private static final String TAG = "Vilciens | " + TicketGenerator.class.getSimpleName();

    /**
     * The field offsets are date_from 0, code_type 2, date_to 3, device_key_hash 5, zone_tariff_id
     * 27, ticket_type_id 29, ticket_id 30, client_app_id 34 and the last field 56. isForBackEnd
     * picks both the array length and that last field, control_code or client_device_time. The
     * device key hash is written last, and its return value is used only in the log text. A null
     * ticketJSON throws inside the try and gives the empty string.
     */
    public static String generateZoneToZoneTicketData(JSONObject ticketJSON, boolean isForBackEnd) {

        // Stays empty unless both filling and encoding succeed.
        String barcodeAsString = "";
        // Readable summary of the filled values, used only for the log line after filling.
        String dataStringForVisualization = "";
        byte[] ticketByteArray;

        // 1. create
        if (isForBackEnd) {
            // With the last field at 56, a 59-byte array leaves room for three bytes, 56 to 58,
            // for control_code.
            ticketByteArray = new byte[59]; // zone to zone data product
        } else {
            // The 64-byte form leaves room for eight bytes, 56 to 63, for client_device_time,
            // which makes it five bytes longer than the back end form.
            ticketByteArray = new byte[64]; // zone to zone full ticket
        }

        // 2. fill
        try {

            // date_from
            String subscription_ticket_aztec_date_from_day = ticketJSON.getString("subscription_ticket_aztec_date_from_day");
            String subscription_ticket_aztec_date_from_month = ticketJSON.getString("subscription_ticket_aztec_date_from_month");
            // The next field starts at 2, so date_from has room for two bytes, 0 and 1.
            AztecDataEncoding.buildTicketDateFrom(ticketByteArray, 0, subscription_ticket_aztec_date_from_day, subscription_ticket_aztec_date_from_month);
            dataStringForVisualization += "date_from: " + subscription_ticket_aztec_date_from_day + subscription_ticket_aztec_date_from_month;

            // code_type
            String subscription_ticket_aztec_code_type = ticketJSON.getString("subscription_ticket_aztec_code_type");
            // The code type gets the single byte at 2, before date_to starts at 3.
            AztecDataEncoding.buildTicketCodeType(ticketByteArray, 2, subscription_ticket_aztec_code_type.toCharArray());
            dataStringForVisualization += "\ncode_type:" + subscription_ticket_aztec_code_type;

            // date_to
            String subscription_ticket_aztec_date_to_day = ticketJSON.getString("subscription_ticket_aztec_date_to_day");
            String subscription_ticket_aztec_date_to_month = ticketJSON.getString("subscription_ticket_aztec_date_to_month");
            // date_to has bytes 3 and 4; from byte 5 on, space is kept for the device key hash
            // written at the end.
            AztecDataEncoding.buildTicketDateTo(ticketByteArray, 3, subscription_ticket_aztec_date_to_day, subscription_ticket_aztec_date_to_month);
            dataStringForVisualization += "\ndate_to: " + subscription_ticket_aztec_date_to_day + subscription_ticket_aztec_date_to_month;

            // zone_tariff_id
            long subscription_ticket_aztec_zone_tariff_id = ticketJSON.getLong("subscription_ticket_aztec_zone_tariff_id");
            // Bytes 5 to 26, 22 bytes, stay for the hash, and the zone tariff id starts at 27,
            // leaving it room for 27 and 28.
            AztecDataEncoding.buildTicketZoneTariffId(ticketByteArray, 27, subscription_ticket_aztec_zone_tariff_id);
            dataStringForVisualization += "\nzone_tariff_id: " + subscription_ticket_aztec_zone_tariff_id;

            // ticket_type_id
            long subscription_ticket_aztec_type_id = ticketJSON.getLong("subscription_ticket_aztec_type_id");
            // ticket_type_id has room for one byte, 29, since ticket_id starts at 30.
            AztecDataEncoding.buildTicketTicketTypeId(ticketByteArray, 29, subscription_ticket_aztec_type_id);
            dataStringForVisualization += "\nticket_type_id: " + subscription_ticket_aztec_type_id;

            // ticket_id
            long subscription_ticket_aztec_ticket_id = ticketJSON.getLong("subscription_ticket_aztec_ticket_id");
            // ticket_id has room for four bytes, 30 to 33.
            AztecDataEncoding.buildTicketTicketId(ticketByteArray, 30, subscription_ticket_aztec_ticket_id);
            dataStringForVisualization += "\nticket_id: " + subscription_ticket_aztec_ticket_id;

            // client_app_id
            String subscription_ticket_aztec_client_app_id = ticketJSON.getString("subscription_ticket_aztec_client_app_id");
            // client_app_id has room for 22 bytes, 34 to 55, up to the last field.
            AztecDataEncoding.buildTicketClientAppId(ticketByteArray, 34, subscription_ticket_aztec_client_app_id);
            dataStringForVisualization += "\nclient_app_id: " + subscription_ticket_aztec_client_app_id;

            // control_code | client_device_time
            if (isForBackEnd) {
                String subscription_ticket_aztec_control_code = ticketJSON.getString("subscription_ticket_aztec_control_code");
                // In the back end form, control_code fills the tail at 56 in place of the device
                // time.
                AztecDataEncoding.buildTicketControlCode(ticketByteArray, 56, subscription_ticket_aztec_control_code);
                dataStringForVisualization += "\ncontrol_code: " + subscription_ticket_aztec_control_code;
            } else {
                long subscription_ticket_aztec_client_device_time = ticketJSON.getLong("subscription_ticket_aztec_client_device_time");
                // In the full form, the device time fills the tail at 56 in place of the control
                // code.
                AztecDataEncoding.buildTicketClientDeviceTime(ticketByteArray, 56, subscription_ticket_aztec_client_device_time);
                dataStringForVisualization += "\nclient_device_time: " + subscription_ticket_aztec_client_device_time;
            }

            // device_key_hash
            dataStringForVisualization += "\ndevice_key_hash: " + AztecDataEncoding.buildTicketDeviceKeyHash(ticketByteArray, 5);

        } catch (Exception e) {
            // A missing or mistyped key stops filling at that field. The partly filled array is
            // not a ticket, so the empty string is returned.
            e.printStackTrace();
            // Returning here also skips the logging and encoding steps, so a partial array is
            // neither logged nor converted.
            return barcodeAsString;
        }

        // 3. show
        GeneralUtils.log(TAG, "dataStringForVisualization: " + dataStringForVisualization);
        // Logs the length, 59 or 64, so the chosen form can be checked.
        GeneralUtils.log(TAG, "defaultTicketByteArray: " + ticketByteArray.length);

        // One log call per byte, so a full zone ticket writes 64 of these lines.
        for (int i = 0; i < ticketByteArray.length; i++) {

            // Bytes are signed, so values above 127 log as negative. For example, 0xC8 logs as -56.
            GeneralUtils.log(TAG, "defaultTicketByteArray byte: " + i + " | " + ticketByteArray[i]);
        }

        // 4. make backend ready
        try {
            // If this conversion throws, the catch leaves barcodeAsString empty, the same result
            // as a missing field.
            barcodeAsString = new String(ticketByteArray, "ISO_8859_1");

            GeneralUtils.log(TAG, "barcodeAsStringISO_8859_1: " + barcodeAsString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any byte that no helper writes keeps its 0 from allocation and still appears in the
        // returned string.
        return barcodeAsString;
    }






    /**
     * Follows the same steps as the zone method, but two station ids replace the single zone
     * tariff id: departure at 27 and arrival at 29. Every later field therefore sits two bytes
     * further on: ticket_type_id at 31, ticket_id at 32, client_app_id at 36 and the last field at
     * 58.
     */
    public static String generateStationToStationTicketData(JSONObject ticketJSON, boolean isForBackEnd) {

        String barcodeAsString = "";
        String dataStringForVisualization = "";
        byte[] ticketByteArray;

        // 1. create
        if (isForBackEnd) {
            // 59 + 2 = 61 bytes, so the tail at 58 keeps its three bytes, 58 to 60.
            ticketByteArray = new byte[61]; // station to station data product
        } else {
            // 64 + 2 = 66 bytes, leaving room for eight bytes, 58 to 65, for the device time.
            ticketByteArray = new byte[66]; // station to station full ticket
        }

        // 2. fill
        try {

            // date_from
            String subscription_ticket_aztec_date_from_day = ticketJSON.getString("subscription_ticket_aztec_date_from_day");
            String subscription_ticket_aztec_date_from_month = ticketJSON.getString("subscription_ticket_aztec_date_from_month");
            AztecDataEncoding.buildTicketDateFrom(ticketByteArray, 0, subscription_ticket_aztec_date_from_day, subscription_ticket_aztec_date_from_month);
            dataStringForVisualization += "date_from: " + subscription_ticket_aztec_date_from_day + subscription_ticket_aztec_date_from_month;

            // code_type
            String subscription_ticket_aztec_code_type = ticketJSON.getString("subscription_ticket_aztec_code_type");
            AztecDataEncoding.buildTicketCodeType(ticketByteArray, 2, subscription_ticket_aztec_code_type.toCharArray());
            dataStringForVisualization += "\ncode_type: " + subscription_ticket_aztec_code_type;

            // date_to
            String subscription_ticket_aztec_date_to_day = ticketJSON.getString("subscription_ticket_aztec_date_to_day");
            String subscription_ticket_aztec_date_to_month = ticketJSON.getString("subscription_ticket_aztec_date_to_month");
            AztecDataEncoding.buildTicketDateTo(ticketByteArray, 3, subscription_ticket_aztec_date_to_day, subscription_ticket_aztec_date_to_month);
            dataStringForVisualization += "\ndate_to: " + subscription_ticket_aztec_date_to_day + subscription_ticket_aztec_date_to_month;

            // departure_station_id
            long subscription_ticket_aztec_departure_station_id = ticketJSON.getLong("subscription_ticket_aztec_departure_station_id");
            // The departure id takes the offset where the zone method puts its tariff id, with
            // room for bytes 27 and 28.
            AztecDataEncoding.buildTicketDepartureStationId(ticketByteArray, 27, subscription_ticket_aztec_departure_station_id);
            dataStringForVisualization += "\ndeparture_station_id: " + subscription_ticket_aztec_departure_station_id;

            // arrival_station_id
            long subscription_ticket_aztec_arrival_station_id = ticketJSON.getLong("subscription_ticket_aztec_arrival_station_id");
            // The arrival id at 29 and 30 is the extra field that moves every later field two
            // bytes on.
            AztecDataEncoding.buildTicketArrivalStationId(ticketByteArray, 29, subscription_ticket_aztec_arrival_station_id);
            dataStringForVisualization += "\narrival_station_id: " + subscription_ticket_aztec_arrival_station_id;

            // ticket_type_id
            long subscription_ticket_aztec_type_id = ticketJSON.getLong("subscription_ticket_aztec_type_id");
            // ticket_type_id keeps its single byte, now 31.
            AztecDataEncoding.buildTicketTicketTypeId(ticketByteArray, 31, subscription_ticket_aztec_type_id);
            dataStringForVisualization += "\nticket_type_id: " + subscription_ticket_aztec_type_id;

            // ticket_id
            long subscription_ticket_aztec_ticket_id = ticketJSON.getLong("subscription_ticket_aztec_ticket_id");
            AztecDataEncoding.buildTicketTicketId(ticketByteArray, 32, subscription_ticket_aztec_ticket_id);
            dataStringForVisualization += "\nticket_id: " + subscription_ticket_aztec_ticket_id;

            // client_app_id
            String subscription_ticket_aztec_client_app_id = ticketJSON.getString("subscription_ticket_aztec_client_app_id");
            // client_app_id still has room for 22 bytes, 36 to 57.
            AztecDataEncoding.buildTicketClientAppId(ticketByteArray, 36, subscription_ticket_aztec_client_app_id);
            dataStringForVisualization += "\nclient_app_id: " + subscription_ticket_aztec_client_app_id;

            // control_code | client_device_time
            if (isForBackEnd) {
                String subscription_ticket_aztec_control_code = ticketJSON.getString("subscription_ticket_aztec_control_code");
                // Both forms put the tail at 58, as the zone method puts it at 56.
                AztecDataEncoding.buildTicketControlCode(ticketByteArray, 58, subscription_ticket_aztec_control_code);
                dataStringForVisualization += "\ncontrol_code: " + subscription_ticket_aztec_control_code;
            } else {
                long subscription_ticket_aztec_client_device_time = ticketJSON.getLong("subscription_ticket_aztec_client_device_time");
                AztecDataEncoding.buildTicketClientDeviceTime(ticketByteArray, 58, subscription_ticket_aztec_client_device_time);
                dataStringForVisualization += "\nclient_device_time: " + subscription_ticket_aztec_client_device_time;
            }

            // device_key_hash
            dataStringForVisualization += "\ndevice_key_hash: " + AztecDataEncoding.buildTicketDeviceKeyHash(ticketByteArray, 5);

        } catch (Exception e) {
            // As in the zone variant, the first failing key makes the result the empty string.
            e.printStackTrace();
            // Nothing is logged or encoded after a field fails.
            return barcodeAsString;
        }

        // 3. show
        GeneralUtils.log(TAG, "dataStringForVisualization: " + dataStringForVisualization);
        // Logs 61 or 66, depending on isForBackEnd.
        GeneralUtils.log(TAG, "defaultTicketByteArray: " + ticketByteArray.length);

        for (int i = 0; i < ticketByteArray.length; i++) {

            // One log call per byte, so a full station ticket writes 66 of these lines.
            GeneralUtils.log(TAG, "defaultTicketByteArray byte: " + i + " | " + ticketByteArray[i]);
        }

        // 4. make backend ready
        try {
            // A failure here is only printed, and the method still returns with barcodeAsString
            // empty.
            barcodeAsString = new String(ticketByteArray, "ISO_8859_1");

            GeneralUtils.log(TAG, "barcodeAsStringISO_8859_1: " + barcodeAsString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On success the string has one char per array byte, so its length is 61 or 66.
        return barcodeAsString;
    }
}
