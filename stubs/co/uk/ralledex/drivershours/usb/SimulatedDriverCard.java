// Simulated device for running the app here: a tachograph driver card (ISO 7816) in the
// simulated USB reader, standing in for a real card. Not part of the app.
package co.uk.ralledex.drivershours.usb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A card holding the tachograph application (AID FF 54 41 43 48 4F) with its identification
 * file (FID 0520): BCD card number at byte 14 (16 bytes), surname at 75 and first names at 111
 * (36 bytes each). Answers SELECT by AID and by file id and READ BINARY; plain ISO errors else.
 */
public final class SimulatedDriverCard {
    /** The identification file's whole length in the code's layout. */
    public static final int WHOLE_IDENT_FILE = 147;
    private static final byte[] TACHO_AID = {(byte) 0xff, 0x54, 0x41, 0x43, 0x48, 0x4f};
    private static final byte[] IDENT_FID = {0x05, 0x20};
    private static final byte[] ATR = {0x3b, (byte) 0x9f, (byte) 0x96, (byte) 0x80, 0x1f, (byte) 0xc7, (byte) 0x80, 0x31};

    private final boolean tachoApp;
    private final byte[] identFile;
    private boolean tachoSelected;
    private byte[] currentFile;

    private SimulatedDriverCard(boolean tachoApp, byte[] identFile) {
        this.tachoApp = tachoApp;
        this.identFile = identFile;
    }

    /** A driver card; identFileLength below WHOLE_IDENT_FILE cuts the identification file short. */
    public static SimulatedDriverCard driverCard(
            String cardNumber, String surname, String firstNames, int identFileLength) {
        byte[] file = new byte[WHOLE_IDENT_FILE];
        Arrays.fill(file, 14, 30, (byte) 0xff);
        for (int i = 0; i < cardNumber.length() && i < 32; i++) {
            int digit = cardNumber.charAt(i) - '0';
            int at = 14 + i / 2;
            file[at] = (byte) (i % 2 == 0 ? (digit << 4) | 0x0f : (file[at] & 0xf0) | digit);
        }
        putName(file, 75, surname);
        putName(file, 111, firstNames);
        return new SimulatedDriverCard(true, Arrays.copyOf(file, identFileLength));
    }

    /** A smart card without the tachograph application. */
    public static SimulatedDriverCard otherCard() {
        return new SimulatedDriverCard(false, new byte[0]);
    }

    private static void putName(byte[] file, int offset, String name) {
        byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, file, offset, Math.min(text.length, 36));
    }

    public byte[] atr() {
        return ATR.clone();
    }

    /** Runs one command APDU and returns the response APDU (data and status word). */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6e00);
        }
        int p1 = apdu[2] & 0xff;
        int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        switch (apdu[1] & 0xff) {
            case 0xa4: // SELECT
                if (p1 == 0x04) {
                    tachoSelected = tachoApp && Arrays.equals(data, TACHO_AID);
                    currentFile = null;
                    return sw(tachoSelected ? 0x9000 : 0x6a82);
                }
                if (p1 == 0x02 && tachoSelected && Arrays.equals(data, IDENT_FID)) {
                    currentFile = identFile;
                    return sw(0x9000);
                }
                return sw(p1 == 0x02 ? 0x6a82 : 0x6a86);
            case 0xb0: // READ BINARY
                if (currentFile == null) {
                    return sw(0x6986);
                }
                // Bit 8 of P1 is dropped here; under ISO 7816-4 it selects short-file-id
                // addressing.
                int offset = ((p1 & 0x7f) << 8) | (apdu[3] & 0xff);
                int le = apdu.length == 5 ? apdu[4] & 0xff : 0;
                int length = le == 0 ? 256 : le;
                if (offset >= currentFile.length) {
                    return sw(0x6b00);
                }
                if (offset + length > currentFile.length) {
                    return sw(0x6c00 | (currentFile.length - offset));
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(currentFile, offset, length);
                out.write(0x90);
                out.write(0x00);
                return out.toByteArray();
            default:
                // Only SELECT and READ BINARY are known here. Other instructions a driver card
                // supports, like GET CHALLENGE, get 6D00.
                return sw(0x6d00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
