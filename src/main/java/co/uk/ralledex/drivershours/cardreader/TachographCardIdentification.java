/*
 * Reads a driver card's identification through a CcidSession: it selects the tachograph
 * application by AID, trying two P2 values, then tries four file selectors in turn until one
 * selects and a READ BINARY returns enough data, and decodes card number and name from fixed
 * offsets. Each APDU exchange can be recorded into an optional stepsOut object keyed by step name,
 * which is returned under "steps". Every step goes through session.transceive, so the session is
 * expected to be open with the card powered. Failures at application select, file read or decoding
 * throw IOException with a user-facing message.
 */
package co.uk.ralledex.drivershours.cardreader;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.Locale;

/**
 * ISO7816 tachograph application + identification EF read.
 */
public final class TachographCardIdentification {
    /**
     * Application identifier appended to both SELECT-by-name commands below.
     */
    private static final byte[] TACHO_AID = {
            (byte) 0xff, 0x54, 0x41, 0x43, 0x48, 0x4f
    };

    private TachographCardIdentification() {
    }

    public static JSObject read(CcidSession session) throws IOException {
        // Same as readWithSteps but records no steps, so the result has no "steps" entry.
        return readWithSteps(session, null);
    }

    public static JSObject readWithSteps(CcidSession session, JSObject stepsOut) throws IOException {
        // Both commands are SELECT by name (INS a4, P1 04) with Lc 6 and then the AID; they differ
        // only in P2, and the second is sent only if the first does not return 9000.
        byte[][] tachoSelects = new byte[][]{
                concat(new byte[]{0x00, (byte) 0xa4, 0x04, 0x0c, 0x06}, TACHO_AID),
                /* Fallback SELECT with P2=0x00. */
                concat(new byte[]{0x00, (byte) 0xa4, 0x04, 0x00, 0x06}, TACHO_AID),
        };
        int appSw = 0;
        for (int t = 0; t < tachoSelects.length; t++) {
            byte[] selectApp = tachoSelects[t];
            CardReaderLog.line("SELECT TACHO application P2=" + String.format("%02x", selectApp[3] & 0xff));
            byte[] appResp = session.transceive(selectApp);
            appSw = swCode(appResp);
            // Step keys are numbered from 1, e.g. "selectTacho2" for the fallback.
            addApduStep(stepsOut, "selectTacho" + (t + 1), selectApp, appResp, appSw);
            if (appSw == 0x9000) {
                break;
            }
        }
        // appSw holds the status of the last attempt, so when both fail the message shows the
        // fallback's SW.
        if (appSw != 0x9000) {
            throw new IOException(
                    "Tachograph application not found on this card (SW="
                            + Integer.toHexString(appSw)
                            + "). Insert a driver card (not vehicle unit card).");
        }

        // Tried in order; the entries differ in P1/P2 and the last one names a different file
        // identifier.
        byte[][] fileSelectors = new byte[][]{
                {0x00, (byte) 0xa4, 0x02, 0x0c, 0x02, 0x05, 0x20},
                {0x00, (byte) 0xa4, 0x02, 0x00, 0x02, 0x05, 0x20},
                {0x00, (byte) 0xa4, 0x01, 0x02, 0x02, 0x05, 0x20},
                {0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x05, 0x01},
        };

        byte[] identData = null;
        String selectorUsed = null;
        for (int i = 0; i < fileSelectors.length; i++) {
            byte[] sel = fileSelectors[i];
            CardReaderLog.line("SELECT EF_Identification path #" + (i + 1));
            byte[] selResp = session.transceive(sel);
            int selSw = swCode(selResp);
            addApduStep(stepsOut, "selectIdent" + (i + 1), sel, selResp, selSw);
            if (selSw == 0x9000) {
                // A selector that returns 9000 but gives no usable read falls through to the next
                // selector.
                identData = readIdentificationFile(session, stepsOut, i + 1);
                if (identData != null) {
                    selectorUsed = "selector" + (i + 1);
                    break;
                }
            }
        }

        if (identData == null) {
            throw new IOException(
                    "Could not read driver card identification file from the chip. "
                            + "Try re-seating the card or import a .ddd file.");
        }

        ParsedIdentification parsed = parseIdentificationBytes(identData);
        CardReaderLog.line("Parsed card: " + (parsed.driverName.isEmpty() ? "?" : parsed.driverName)
                + " · " + (parsed.cardNumber.isEmpty() ? "?" : parsed.cardNumber));

        JSObject result = new JSObject();
        result.put("cardNumber", parsed.cardNumber);
        result.put("driverName", parsed.driverName);
        result.put("source", "native");
        // partialRead is set to true on every success, since only identification data is read
        // here.
        result.put("partialRead", true);
        result.put(
                "partialMessage",
                "Card ID read via native USB — full activity download is not yet implemented. "
                        + "Import a .ddd file for activities or enter times manually.");
        if (selectorUsed != null) {
            result.put("identSelector", selectorUsed);
        }
        if (stepsOut != null) {
            // stepsOut is attached as the same object, so it holds every step recorded above.
            result.put("steps", stepsOut);
        }
        return result;
    }

    private static byte[] readIdentificationFile(CcidSession session, JSObject stepsOut, int selectorIndex)
            throws IOException {
        // Le values tried in turn: 128, 255 and 64; the byte cast below turns 255 into 0xff.
        int[] readLens = {0x80, 0xff, 0x40};
        for (int readLen : readLens) {
            byte[] readApdu = {0x00, (byte) 0xb0, 0x00, 0x00, (byte) readLen};
            CardReaderLog.line("READ BINARY " + readLen + " bytes");
            byte[] readResp = session.transceive(readApdu);
            int readSw = swCode(readResp);
            addApduStep(stepsOut, "readIdent" + selectorIndex + "x" + readLen, readApdu, readResp, readSw);
            // Accepts only 9000 with more than 80 bytes including the status word, i.e. at least
            // 79 data bytes; the status word is stripped before returning.
            if (readSw == 0x9000 && readResp.length > 80) {
                return slice(readResp, 0, readResp.length - 2);
            }
            // SW 6Cxx carries the correct length in xx; e.g. 6C 8F after Le=255 retries once with
            // Le=143.
            if ((readSw & 0xff00) == 0x6c00 && readResp.length >= 1) {
                int exact = readResp[readResp.length - 1] & 0xff;
                if (exact > 0 && exact != readLen) {
                    byte[] retry = {0x00, (byte) 0xb0, 0x00, 0x00, (byte) exact};
                    CardReaderLog.line("READ BINARY retry Le=" + exact);
                    byte[] retryResp = session.transceive(retry);
                    int retrySw = swCode(retryResp);
                    addApduStep(stepsOut, "readIdentRetry" + selectorIndex, retry, retryResp, retrySw);
                    if (retrySw == 0x9000 && retryResp.length > 80) {
                        return slice(retryResp, 0, retryResp.length - 2);
                    }
                }
            }
        }
        // null tells readWithSteps to move on to the next file selector.
        return null;
    }

    private static void addApduStep(JSObject stepsOut, String key, byte[] apdu, byte[] resp, int sw) {
        if (stepsOut == null) {
            return;
        }
        JSObject step = new JSObject();
        /* Full APDU hex (no ellipsis). */
        step.put("apduHex", CcidSession.hexFull(apdu));
        step.put("sw", String.format(Locale.UK, "%04x", sw));
        // length counts the whole response including the status word; dataHex is added only when
        // data bytes precede it.
        step.put("length", resp != null ? resp.length : 0);
        step.put("ok", sw == 0x9000);
        if (resp != null && resp.length > 2) {
            step.put("dataHex", CcidSession.hexFull(slice(resp, 0, resp.length - 2)));
        }
        stepsOut.put(key, step);
    }

    private static int swCode(byte[] resp) {
        // Responses shorter than two bytes report 0, which never matches 9000 or the 6Cxx test.
        if (resp == null || resp.length < 2) {
            return 0;
        }
        return ((resp[resp.length - 2] & 0xff) << 8) | (resp[resp.length - 1] & 0xff);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] slice(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }

    private static ParsedIdentification parseIdentificationBytes(byte[] data) throws IOException {
        // The 75-byte minimum covers the card number field; names start at offset 75 and
        // decodeName stops at the array end, so a shorter buffer yields empty names rather than an
        // exception.
        if (data.length < 75) {
            throw new IOException("Identification data too short — card may be empty or unsupported generation.");
        }
        String cardNumber = decodeBcdCardNumber(data, 14, 16);
        String surname = decodeName(data, 75, 36);
        String firstNames = decodeName(data, 111, 36);
        String driverName = joinNames(firstNames, surname);
        // Succeeds if either field decoded, e.g. a blank name with a card number still returns.
        if (cardNumber.isEmpty() && driverName.isEmpty()) {
            throw new IOException("Could not decode card holder name or card number from the chip.");
        }
        return new ParsedIdentification(cardNumber, driverName);
    }

    /**
     * Joins with one space and drops an empty part, e.g. ("JO", "") gives "JO".
     */
    private static String joinNames(String first, String last) {
        if (first.isEmpty()) {
            return last.trim();
        }
        if (last.isEmpty()) {
            return first.trim();
        }
        return (first + " " + last).trim();
    }

    private static String decodeBcdCardNumber(byte[] bytes, int off, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < len && off + i < bytes.length; i++) {
            // Each byte gives two digits, high nibble first; nibbles above 9 are dropped, so 12 3f
            // yields "123", and 16 bytes give at most 32 digits.
            int b = bytes[off + i] & 0xff;
            int hi = (b >> 4) & 0x0f;
            int lo = b & 0x0f;
            if (hi <= 9) {
                out.append(hi);
            }
            if (lo <= 9) {
                out.append(lo);
            }
        }
        return out.toString().replaceAll("(?i)f", "").trim();
    }

    private static String decodeName(byte[] bytes, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len && off + i < bytes.length; i++) {
            int c = bytes[off + i] & 0xff;
            // A zero byte ends the name; other non-printable bytes become spaces and whitespace
            // runs collapse, so 'A', 0x01, 0x01, 'B' gives "A B".
            if (c == 0) {
                break;
            }
            if (c >= 32 && c < 127) {
                s.append((char) c);
            } else {
                s.append(' ');
            }
        }
        return s.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Carries the two decoded strings from parseIdentificationBytes back to readWithSteps.
     */
    private static final class ParsedIdentification {
        final String cardNumber;
        final String driverName;

        ParsedIdentification(String cardNumber, String driverName) {
            this.cardNumber = cardNumber;
            this.driverName = driverName;
        }
    }
}
