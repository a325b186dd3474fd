// Simulated device for running the app here: a USB CCID smart-card reader like the ACS ACR39U,
// and its cable, attached through Robolectric's UsbManager. Not part of the app.
package co.uk.ralledex.drivershours.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the reader's side of CCID over its bulk endpoints: PC_to_RDR_IccPowerOn gives a
 * RDR_to_PC_DataBlock with the card's ATR (empty with no card in), PC_to_RDR_XfrBlock carries an
 * APDU to the card and its reply back in a DataBlock.
 */
public final class SimulatedCcidReader {
    private static final Map<String, SimulatedCcidReader> PLUGGED = new ConcurrentHashMap<>();
    private static int lastAddress = 0;

    public final UsbDevice device;
    private final SimulatedDriverCard card;
    private final ByteArrayOutputStream pendingIn = new ByteArrayOutputStream();

    private SimulatedCcidReader(UsbDevice device, SimulatedDriverCard card) {
        this.device = device;
        this.card = card;
    }

    /** Forgets every plugged device, permission and request (state outlives a test). */
    public static void reset() {
        PLUGGED.clear();
        ShadowUsbManager.reset();
        ShadowPermissionUsbManager.clearRequest();
    }

    /** Plugs in a reader holding the card (null: an empty reader), without permission yet. */
    public static SimulatedCcidReader plug(Context context, SimulatedDriverCard card) {
        SimulatedCcidReader reader = new SimulatedCcidReader(
                usbDevice(0x072f, 0xb100, "ACR39U ICC Reader", UsbConstants.USB_CLASS_CSCID), card);
        PLUGGED.put(reader.device.getDeviceName(), reader);
        plugDevice(context, reader.device);
        return reader;
    }

    /** Plugs in any USB device, without permission yet. */
    public static void plugDevice(Context context, UsbDevice device) {
        usbManager(context).addOrUpdateUsbDevice(device, false);
        cable(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public static void unplug(Context context, UsbDevice device) {
        PLUGGED.remove(device.getDeviceName());
        usbManager(context).removeUsbDevice(device);
        cable(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /** A device with one interface of the given class, holding a bulk OUT and IN endpoint. */
    public static UsbDevice usbDevice(int vendorId, int productId, String product, int interfaceClass) {
        UsbInterface iface = new UsbInterface(0, 0, product, interfaceClass, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        });
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        String name = String.format("/dev/bus/usb/001/%03d", ++lastAddress);
        String serial = "SN" + lastAddress;
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "ACS", product, "1.00",
                new UsbConfiguration[] {config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** The plugged reader behind a device name, or null. */
    static SimulatedCcidReader forDevice(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    private static void cable(Context context, String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** One bulk transfer: OUT takes a CCID message, IN returns what is pending (-1 if nothing). */
    synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receive(buffer);
            return length;
        }
        byte[] pending = pendingIn.toByteArray();
        if (pending.length == 0) {
            return -1;
        }
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        pendingIn.reset();
        pendingIn.write(pending, n, pending.length - n);
        return n;
    }

    private void receive(byte[] message) {
        int length = (message[1] & 0xff) | (message[2] & 0xff) << 8;
        byte[] payload = new byte[length];
        System.arraycopy(message, 10, payload, 0, length);
        byte[] reply;
        if (message[0] == 0x62) { // PC_to_RDR_IccPowerOn
            reply = card != null ? card.atr() : new byte[0];
        } else if (message[0] == 0x6f) { // PC_to_RDR_XfrBlock
            reply = card != null ? card.process(payload) : new byte[0];
        } else {
            // Other CCID commands, such as GetSlotStatus or IccPowerOff, get no reply here,
            // whereas a real reader answers every command.
            return;
        }
        pendingIn.write(0x80); // RDR_to_PC_DataBlock
        pendingIn.write(reply.length);
        pendingIn.write(reply.length >> 8);
        pendingIn.write(0);
        pendingIn.write(0);
        pendingIn.write(message[5]); // slot
        pendingIn.write(message[6]); // sequence
        // Status and error are always 0 here, even for an empty slot, where a real reader reports
        // no card with a failed status.
        pendingIn.write(new byte[3], 0, 3); // status, error, chain
        pendingIn.write(reply, 0, reply.length);
    }
}
