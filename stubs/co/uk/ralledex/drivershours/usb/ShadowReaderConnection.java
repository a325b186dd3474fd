// Simulated device for running the app here: Robolectric shadow of UsbDeviceConnection that
// hands the app's transfers to the simulated reader it was opened for. Not part of the app.
package co.uk.ralledex.drivershours.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    /** Names of devices whose connection claimed an interface and was not closed since. */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    @RealObject private UsbDeviceConnection realConnection;

    public static boolean isHeld(UsbDevice device) {
        return HELD.contains(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        if (reader() == null) {
            return false;
        }
        HELD.add(device().getDeviceName());
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return reader() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        SimulatedCcidReader reader = reader();
        // The timeout is ignored: an empty IN returns -1 at once, while Android's bulkTransfer
        // waits up to timeout ms.
        return reader == null ? -1 : reader.bulkTransfer(endpoint, buffer, length);
    }

    @Implementation
    protected void close() {
        HELD.remove(device().getDeviceName());
    }

    private UsbDevice device() {
        return Reflector.reflector(ConnectionReflector.class, realConnection).getDevice();
    }

    private SimulatedCcidReader reader() {
        return SimulatedCcidReader.forDevice(device());
    }

    @ForType(UsbDeviceConnection.class)
    interface ConnectionReflector {
        @Accessor("mDevice")
        UsbDevice getDevice();
    }
}
