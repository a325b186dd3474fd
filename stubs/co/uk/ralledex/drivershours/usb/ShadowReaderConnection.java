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

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    @RealObject private UsbDeviceConnection realConnection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return reader() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        SimulatedCcidReader reader = reader();
        return reader == null ? -1 : reader.bulkTransfer(endpoint, buffer, length);
    }

    @Implementation
    protected void close() {}

    private SimulatedCcidReader reader() {
        return SimulatedCcidReader.forDevice(
                Reflector.reflector(ConnectionReflector.class, realConnection).getDevice());
    }

    @ForType(UsbDeviceConnection.class)
    interface ConnectionReflector {
        @Accessor("mDevice")
        UsbDevice getDevice();
    }
}
