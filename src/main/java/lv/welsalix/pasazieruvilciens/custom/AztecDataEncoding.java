package lv.welsalix.pasazieruvilciens.custom;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Writes the ticket fields into the byte layout TicketGenerator builds. Numbers are unsigned and
 * big-endian in the width of their field; ids and the hash are ASCII text.
 */
public class AztecDataEncoding {

    /**
     * Both the client app id and the device key hash are 16 bytes in URL-safe Base64 without
     * padding, which is 22 characters.
     */
    private static final int COMPRESSED_LENGTH = 22;

    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * The 16 bytes of the UUID (most significant half first) as a 22-character id.
     */
    public static String compressGuid(UUID guid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(guid.getMostSignificantBits());
        buffer.putLong(guid.getLeastSignificantBits());
        return Base64.encodeToString(buffer.array(), BASE64_FLAGS);
    }

    /**
     * 2 bytes: day, then month, each given as decimal text such as "5".
     */
    public static void buildTicketDateFrom(byte[] ticket, int offset, String day, String month) {
        writeDayMonth(ticket, offset, day, month);
    }

    /**
     * 1 byte: the code type digits as a number, e.g. "5" gives 5.
     */
    public static void buildTicketCodeType(byte[] ticket, int offset, char[] codeType) {
        writeNumber(ticket, offset, 1, Long.parseLong(new String(codeType)));
    }

    /**
     * 2 bytes: day, then month, as in buildTicketDateFrom.
     */
    public static void buildTicketDateTo(byte[] ticket, int offset, String day, String month) {
        writeDayMonth(ticket, offset, day, month);
    }

    /**
     * 2 bytes.
     */
    public static void buildTicketZoneTariffId(byte[] ticket, int offset, long zoneTariffId) {
        writeNumber(ticket, offset, 2, zoneTariffId);
    }

    /**
     * 2 bytes.
     */
    public static void buildTicketDepartureStationId(byte[] ticket, int offset, long stationId) {
        writeNumber(ticket, offset, 2, stationId);
    }

    /**
     * 2 bytes.
     */
    public static void buildTicketArrivalStationId(byte[] ticket, int offset, long stationId) {
        writeNumber(ticket, offset, 2, stationId);
    }

    /**
     * 1 byte.
     */
    public static void buildTicketTicketTypeId(byte[] ticket, int offset, long typeId) {
        writeNumber(ticket, offset, 1, typeId);
    }

    /**
     * 4 bytes.
     */
    public static void buildTicketTicketId(byte[] ticket, int offset, long ticketId) {
        writeNumber(ticket, offset, 4, ticketId);
    }

    /**
     * 22 bytes: the id's ASCII characters. A shorter id throws.
     */
    public static void buildTicketClientAppId(byte[] ticket, int offset, String clientAppId) {
        System.arraycopy(clientAppId.getBytes(StandardCharsets.US_ASCII), 0, ticket, offset, COMPRESSED_LENGTH);
    }

    /**
     * 3 bytes: the five digits as one number, e.g. "01234" gives 1234.
     */
    public static void buildTicketControlCode(byte[] ticket, int offset, String controlCode) {
        writeNumber(ticket, offset, 3, Long.parseLong(controlCode));
    }

    /**
     * 8 bytes: milliseconds since the epoch.
     */
    public static void buildTicketClientDeviceTime(byte[] ticket, int offset, long deviceTime) {
        writeNumber(ticket, offset, 8, deviceTime);
    }

    /**
     * Hashes every byte of the ticket except the 22 at offset with SHA-256, writes the first 16
     * bytes of the hash there as URL-safe Base64 and returns that text. It must run after all other
     * fields are written.
     */
    public static String buildTicketDeviceKeyHash(byte[] ticket, int offset) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(ticket, 0, offset);
        digest.update(ticket, offset + COMPRESSED_LENGTH, ticket.length - offset - COMPRESSED_LENGTH);
        byte[] hash = digest.digest();

        String deviceKeyHash = Base64.encodeToString(hash, 0, 16, BASE64_FLAGS);
        System.arraycopy(deviceKeyHash.getBytes(StandardCharsets.US_ASCII), 0, ticket, offset, COMPRESSED_LENGTH);
        return deviceKeyHash;
    }

    private static void writeDayMonth(byte[] ticket, int offset, String day, String month) {
        writeNumber(ticket, offset, 1, Long.parseLong(day));
        writeNumber(ticket, offset + 1, 1, Long.parseLong(month));
    }

    /**
     * Writes the lowest width bytes of value, most significant first.
     */
    private static void writeNumber(byte[] ticket, int offset, int width, long value) {
        for (int i = width - 1; i >= 0; i--) {
            ticket[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
