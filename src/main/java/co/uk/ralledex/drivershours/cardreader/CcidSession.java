/*
 * Drives a USB smart-card reader over CCID bulk endpoints. open claims the interface, discards
 * stale bulk-in bytes and powers the card on, caching the ATR; transceive then wraps each APDU in
 * an XfrBlock message and waits for the reader's data block. Every outgoing message carries a
 * 10-byte header with a little-endian payload length and a sequence number from the shared seq
 * counter, and readCompleteMessage reassembles replies using the same length field. Slot-status
 * and parameter notifications are skipped up to MAX_CCID_RESPONSES times before giving up.
 * close(false) leaves the interface claimed for callers that own it.
 */
package co.uk.ralledex.drivershours.cardreader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * CCID USB reader: power on, then relay ISO7816 APDUs.
 */
public class CcidSession {
    /**
     * Timeout for every normal bulk read and write, so a silent reader blocks each transfer for up
     * to 12 s.
     */
    private static final int BULK_TIMEOUT_MS = 12_000;
    /**
     * Kept short so drainStaleInput stops as soon as nothing is queued on bulk-in.
     */
    private static final int DRAIN_TIMEOUT_MS = 50;
    /**
     * Caps how many notification messages are tolerated before a data block, so a reader that only
     * sends slot status cannot loop forever.
     */
    private static final int MAX_CCID_RESPONSES = 16;

    /**
     * CCID host-to-reader message types, written into byte 0 of the header.
     */
    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6f;

    /**
     * Reader-to-host message types, compared against byte 0 of each response.
     */
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    private static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    private static final byte RDR_TO_PC_PARAMETERS = (byte) 0x82;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    private final int maxPacketSize;
    /**
     * Last sequence number used; nextSeq increments before use, so the first message carries 1.
     */
    private int seq = 0;
    /**
     * Starts empty so refreshCardPower powers on when no ATR has been received yet.
     */
    private byte[] lastAtr = new byte[0];

    public CcidSession(
            UsbDeviceConnection connection,
            UsbInterface usbInterface,
            UsbEndpoint bulkIn,
            UsbEndpoint bulkOut) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        int mps = bulkIn.getMaxPacketSize();
        // Falls back to 64 when the endpoint reports no packet size; readCompleteMessage uses this
        // as its read chunk size.
        this.maxPacketSize = mps > 0 ? mps : 64;
    }

    public void open() throws IOException {
        open(false);
    }

    /**
     * Pass true when the caller has already claimed the interface, so only the drain and power-on
     * run.
     */
    public void open(boolean interfaceAlreadyClaimed) throws IOException {
        CardReaderLog.line("CCID open — claim interface");
        if (!interfaceAlreadyClaimed) {
            boolean claimed = connection.claimInterface(usbInterface, true);
            if (!claimed) {
                throw new IOException("Could not claim USB CCID interface.");
            }
        }
        // Draining first discards replies left over from earlier exchanges that would otherwise be
        // read as the power-on answer.
        drainStaleInput();
        powerOn();
    }

    /** Raw ATR from last power-on (empty if not powered). */
    public byte[] getLastAtr() {
        // A copy keeps callers from altering the cached ATR that refreshCardPower tests.
        byte[] copy = new byte[lastAtr.length];
        System.arraycopy(lastAtr, 0, copy, 0, lastAtr.length);
        return copy;
    }

    private int nextSeq() {
        // Masking keeps the value within one byte: after 255 the next sequence number is 0.
        seq = (seq + 1) & 0xff;
        return seq;
    }

    /** Build a CCID host→reader message (10-byte header + payload). */
    private byte[] buildMessage(byte type, byte[] data) {
        return buildMessage(type, data, (byte) 0);
    }

    private byte[] buildMessage(byte type, byte[] data, byte extraByte) {
        int bodyLen = (data != null) ? data.length : 0;
        byte[] msg = new byte[10 + bodyLen];

        msg[0] = type;
        // Bytes 1 to 4 hold the payload length little-endian; for example a 7-byte APDU gives a
        // 17-byte message with msg[1]=7 and msg[2..4]=0.
        msg[1] = (byte) (bodyLen & 0xff);
        msg[2] = (byte) ((bodyLen >> 8) & 0xff);
        msg[3] = (byte) ((bodyLen >> 16) & 0xff);
        msg[4] = (byte) ((bodyLen >> 24) & 0xff);

        msg[5] = 0x00; /* slot 0 */
        msg[6] = (byte) nextSeq();
        // powerOn passes 1 here (logged as 5V); transceive leaves it 0.
        msg[7] = extraByte;
        msg[8] = 0x00; /* RFU */
        msg[9] = 0x00; /* RFU */

        if (data != null && bodyLen > 0) {
            System.arraycopy(data, 0, msg, 10, bodyLen);
        }
        return msg;
    }

    private void transferOut(byte[] message) throws IOException {
        CardReaderLog.line("USB out " + message.length + " B type=" + String.format("%02x", message[0]));
        int sent = connection.bulkTransfer(bulkOut, message, message.length, BULK_TIMEOUT_MS);
        // A negative return from bulkTransfer means failure and becomes an IOException carrying
        // that code.
        if (sent < 0) {
            throw new IOException("USB write failed (code " + sent + ").");
        }
    }

    /**
     * Read one complete CCID message from bulk-in, assembling multiple transfers if needed.
     */
    private byte[] readCompleteMessage() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(320);
        int chunkSize = Math.max(maxPacketSize, 64);

        // The cap allows a 10-byte header plus up to 65535 payload bytes; reaching it ends the
        // loop in the incomplete-message exception.
        while (buffer.size() < 10 + 65535) {
            byte[] chunk = new byte[chunkSize];
            int received = connection.bulkTransfer(bulkIn, chunk, chunk.length, BULK_TIMEOUT_MS);

            // A failed read after some bytes arrived ends the loop and leads to the
            // incomplete-message exception below; a failure before any bytes throws at once.
            if (received < 0) {
                if (buffer.size() > 0) {
                    break;
                }
                throw new IOException("USB read failed (code " + received + ").");
            }
            // A zero-length read before any data is retried; once data has arrived it ends the
            // loop.
            if (received == 0) {
                if (buffer.size() > 0) {
                    break;
                }
                continue;
            }

            buffer.write(chunk, 0, received);
            byte[] soFar = buffer.toByteArray();
            // Once the 10-byte header is in, its length field says how many bytes to wait for; for
            // example length 2 means 12 bytes total, and anything received beyond 12 is discarded.
            if (soFar.length >= 10) {
                int expectedPayload = messagePayloadLength(soFar);
                int expectedTotal = 10 + expectedPayload;
                if (soFar.length >= expectedTotal) {
                    byte[] complete = new byte[expectedTotal];
                    System.arraycopy(soFar, 0, complete, 0, expectedTotal);
                    CardReaderLog.line("USB in " + complete.length + " B type=" + String.format("%02x", complete[0])
                            + " payload=" + expectedPayload);
                    return complete;
                }
            }
            // A chunk under 64 bytes that still leaves the message incomplete ends the read with
            // the exception below.
            if (received < 64) {
                break;
            }
        }

        throw new IOException("Incomplete CCID message from reader ("
                + buffer.size()
                + " bytes received).");
    }

    private static int messagePayloadLength(byte[] header) {
        // Little-endian: header bytes 1 to 4 of 01 02 00 00 give 0x0201 = 513.
        return (header[1] & 0xff)
                | ((header[2] & 0xff) << 8)
                | ((header[3] & 0xff) << 16)
                | ((header[4] & 0xff) << 24);
    }

    /** Read and discard leftover bulk-in data. */
    private void drainStaleInput() {
        byte[] scratch = new byte[512];
        int drained = 0;
        while (true) {
            int n = connection.bulkTransfer(bulkIn, scratch, scratch.length, DRAIN_TIMEOUT_MS);
            // Stops at the first read that returns nothing or fails within the 50 ms timeout.
            if (n <= 0) {
                break;
            }
            drained += n;
        }
        if (drained > 0) {
            CardReaderLog.line("Drained " + drained + " stale USB bytes");
        }
    }

    private byte[] extractPayload(byte[] resp) throws IOException {
        if (resp.length < 10) {
            throw new IOException("CCID response too short (" + resp.length + " bytes).");
        }
        int len = messagePayloadLength(resp);
        int available = Math.max(0, resp.length - 10);
        // Clipping to the bytes actually present means a header claiming more than arrived yields
        // a shorter payload instead of an out-of-range copy.
        int copyLen = Math.min(len, available);
        byte[] data = new byte[copyLen];
        if (copyLen > 0) {
            System.arraycopy(resp, 10, data, 0, copyLen);
        }
        return data;
    }

    /**
     * Read messages until RDR_to_PC_DataBlock. Skips slot status / parameters messages
     * that arrive before the data block.
     */
    private byte[] readUntilDataBlock() throws IOException {
        for (int i = 0; i < MAX_CCID_RESPONSES; i++) {
            byte[] resp = readCompleteMessage();
            if (resp.length == 0) {
                continue;
            }
            byte type = resp[0];
            if (type == RDR_TO_PC_DATA_BLOCK) {
                return extractPayload(resp);
            }
            // Any type other than data block, slot status or parameters aborts the exchange.
            if (type != RDR_TO_PC_SLOT_STATUS && type != RDR_TO_PC_PARAMETERS) {
                throw new IOException("Unexpected CCID data response (type "
                        + String.format("%02x", type) + ").");
            }
            CardReaderLog.line("CCID notify type " + String.format("%02x", type) + " — waiting for data block");
        }
        throw new IOException("Timed out waiting for CCID data block from reader.");
    }

    public void powerOn() throws IOException {
        CardReaderLog.line("ICC power on (5V)");
        // Power-on has no payload; byte 7 is set to 1.
        transferOut(buildMessage(PC_TO_RDR_ICC_POWER_ON, null, (byte) 1));
        for (int i = 0; i < MAX_CCID_RESPONSES; i++) {
            byte[] resp = readCompleteMessage();
            if (resp.length == 0) {
                throw new IOException("Empty CCID power-on response.");
            }
            byte type = resp[0];
            if (type == RDR_TO_PC_DATA_BLOCK) {
                lastAtr = extractPayload(resp);
                CardReaderLog.line("ATR " + lastAtr.length + " B: " + hexPreview(lastAtr, 24));
                // The empty ATR is cached before throwing, so a later refreshCardPower sees no ATR
                // and powers on again.
                if (lastAtr.length == 0) {
                    throw new IOException(
                            "Reader powered on but ATR is empty — re-seat driver card (chip up) and try again.");
                }
                return;
            }
            if (type == RDR_TO_PC_SLOT_STATUS || type == RDR_TO_PC_PARAMETERS) {
                CardReaderLog.line("CCID notify type " + String.format("%02x", type) + " — waiting for ATR");
                continue;
            }
            throw new IOException("Unexpected CCID power-on response (type "
                    + String.format("%02x", type) + ").");
        }
        throw new IOException("Timed out waiting for CCID power-on from reader.");
    }

    /**
     * Ensure the card is powered; skips re-powering when an ATR is already cached.
     */
    public void refreshCardPower() throws IOException {
        // The cached ATR is the only test; nothing here queries the reader's slot state.
        if (lastAtr.length > 0) {
            CardReaderLog.line("Card already powered (ATR " + lastAtr.length + " B) — skip re-power");
            return;
        }
        CardReaderLog.line("No ATR cached — power on");
        powerOn();
    }

    public byte[] transceive(byte[] apdu) throws IOException {
        CardReaderLog.line("APDU " + hexFull(apdu));
        transferOut(buildMessage(PC_TO_RDR_XFR_BLOCK, apdu));
        byte[] payload = readUntilDataBlock();
        if (payload.length >= 2) {
            // The status word is the last two bytes, so a reply ending 90 00 gives 0x9000; the
            // preview covers only the data bytes before it.
            int sw = ((payload[payload.length - 2] & 0xff) << 8) | (payload[payload.length - 1] & 0xff);
            CardReaderLog.line("APDU resp " + payload.length + " B SW=" + String.format("%04x", sw)
                    + " data=" + hexPreview(payload, payload.length - 2));
        } else {
            CardReaderLog.line("APDU resp " + payload.length + " B");
        }
        return payload;
    }

    public void close() {
        close(true);
    }

    public void close(boolean releaseInterface) {
        if (releaseInterface) {
            // With false nothing is released, leaving the interface to its owner.
            try {
                connection.releaseInterface(usbInterface);
            } catch (Exception ignored) {
                /* already released or device gone */
            }
        }
    }

    /** Short hex for logs (first bytes only). */
    private static String hexPreview(byte[] bytes, int max) {
        // Null or empty gives ""; otherwise up to max bytes as space-separated lowercase hex, with
        // an ellipsis when truncated, e.g. bytes 3b 9f with max 1 give "3b…".
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int n = Math.min(bytes.length, max);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.UK, "%02x", bytes[i] & 0xff));
        }
        if (bytes.length > max) {
            sb.append('…');
        }
        return sb.toString();
    }

    /** Full hex for APDU logs (no truncation). */
    static String hexFull(byte[] bytes) {
        // Package-visible so TachographCardIdentification can record full APDUs in its steps; same
        // format as hexPreview without the limit.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.UK, "%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
