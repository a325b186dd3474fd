// Simulated device for running the app here: Android's USB permission dialog on Robolectric's
// UsbManager shadow. Not part of the app.
package co.uk.ralledex.drivershours.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionUsbManager extends ShadowUsbManager {
    private static UsbDevice requestDevice;
    private static PendingIntent requestIntent;

    /** The app asks the user; the dialog waits for {@link #answer}. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Unlike Android, no dialog shows and no intent is sent here; the request waits for
        // answer.
        synchronized (ShadowPermissionUsbManager.class) {
            requestDevice = device;
            requestIntent = pi;
        }
    }

    public static synchronized boolean isRequestPending() {
        return requestIntent != null;
    }

    static synchronized void clearRequest() {
        requestDevice = null;
        requestIntent = null;
    }

    /** The user allows or denies the pending request; false when none is pending. */
    public static boolean answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        UsbDevice device;
        PendingIntent pi;
        synchronized (ShadowPermissionUsbManager.class) {
            device = requestDevice;
            pi = requestIntent;
            clearRequest();
        }
        if (pi == null) {
            return false;
        }
        if (granted) {
            ShadowPermissionUsbManager manager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
            manager.grantPermission(device);
        }
        pi.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }
}
