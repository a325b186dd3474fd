/*
 * Exposes a USB smart-card reader to the JavaScript side of a Capacitor app. Plugin methods find a
 * reader among the attached USB devices, get the user's USB permission, open a CCID session on it
 * and pass that session to TachographCardIdentification to read the card. Only one reader is open
 * at a time. Its state lives in shared fields (connection, claimed interfaces, session, device),
 * which openDevice fills and disconnectInternal clears. Calls that need the reader go through
 * ensureDeviceOpen, which either runs their work at once or parks the call and its work in the
 * pending-permission fields until the permission broadcast arrives. A receiver registered at load
 * drops the session when its reader is unplugged or a different reader appears.
 */
package co.uk.ralledex.drivershours.cardreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Native Android CCID tacho-card reader plugin.
 * <p>
 * Handles USB OTG card readers (ACS ACR39U and other CCID class-11 devices).
 */
@CapacitorPlugin(name = "ArticCardReader")
public class ArticCardReaderPlugin extends Plugin {

  /**
   * Custom broadcast action used both by the PendingIntent given to requestPermission and by the
   * permission receiver's filter; if the two differ, the grant is never seen.
   */
  private static final String ACTION_USB_PERMISSION =
      "co.uk.ralledex.drivershours.USB_PERMISSION";

  /**
   * Devices with this vendor id get the family and modelHint fields in deviceToInfo and are also
   * in the fallback vendor list below.
   */
  private static final int ACS_VENDOR_ID = 0x072f;
  /**
   * Smart-card interface class. openDevice talks only to an interface of this class, while
   * isCcidReader treats it as proof of a reader.
   */
  private static final int CCID_CLASS = UsbConstants.USB_CLASS_CSCID;

  /**
   * A device whose interfaces don't report the CCID class is still listed as a reader if its
   * vendor id is here. openDevice still needs a CCID-class interface, so such a device can be
   * offered but then fail to open.
   */
  private static final int[] CCID_VENDOR_IDS = {
      0x04e6, ACS_VENDOR_ID, // ACS
      0x076b, 0x096e,
  };

  /**
   * These four fields describe the one open reader. openDevice sets them and disconnectInternal
   * clears them, and a non-null session is taken everywhere to mean a reader is open.
   */
  private UsbDeviceConnection deviceConnection;
  private UsbDevice connectedDevice;
  /**
   * Filled by claimReaderInterfaces and kept so disconnectInternal can release each interface
   * before closing the connection.
   */
  private ArrayList<UsbInterface> claimedInterfaces = new ArrayList<>();
  private CcidSession session;

  /**
   * At most one call waits for USB permission. pendingPermissionAction is its work, or null when
   * the call came from connect and only needs the connected result.
   */
  private PluginCall pendingPermissionCall;
  private DeviceReadyCallback pendingPermissionAction;
  /**
   * Created on the first permission wait and kept until handleOnDestroy.
   */
  private BroadcastReceiver permissionReceiver;
  private BroadcastReceiver usbAttachDetachReceiver;

  @Override
  public void load() {
    // Registering here lets plug and unplug events reach the plugin before any JS method runs.
    super.load();
    registerUsbAttachDetachReceiver();
  }

  /**
   * Work to run once a session is open. Unlike Runnable it may throw, and callers turn a thrown
   * exception into a rejected call.
   */
  private interface DeviceReadyCallback {
    void run() throws Exception;
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    // Reports available on Android without checking for USB host support; getDiagnostics reports
    // that separately.
    JSObject ret = new JSObject();
    ret.put("available", true);
    ret.put("platform", "android");
    call.resolve(ret);
  }

  @PluginMethod
  public void listReaders(PluginCall call) {
    try {
      JSObject ret = new JSObject();
      ret.put("readers", enumerateReaders());
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public void getDiagnostics(PluginCall call) {
    try {
      // Null when the plugin has no context or the system gives no USB service; the output then
      // shows usbHostAvailable=false and an empty reader list.
      UsbManager manager = getUsbManager();
      JSObject ret = new JSObject();
      ret.put("platform", "android");
      ret.put("usbHostAvailable", manager != null);
      ret.put("sessionOpen", session != null);
      ret.put("connectedDevice", connectedDevice != null ? connectedDevice.getDeviceName() : null);
      ret.put("pendingPermission", pendingPermissionCall != null);
      ret.put("apkVersionCode", getApkVersionCode());
      ret.put("apkVersionName", getApkVersionName());
      ret.put("smartcardioAvailable", false);

      if (manager != null) {
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        // Counts every attached USB device, while ccidReaders below lists only those that
        // isCcidReader accepts.
        ret.put("usbDeviceCount", devices.size());
        JSArray ccid = new JSArray();
        for (UsbDevice device : devices.values()) {
          if (isCcidReader(device)) {
            ccid.put(deviceToInfo(device, manager.hasPermission(device)));
          }
        }
        ret.put("ccidReaders", ccid);
      } else {
        ret.put("usbDeviceCount", 0);
        ret.put("ccidReaders", new JSArray());
      }
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public void connect(PluginCall call) {
    try {
      // Opens the requested reader, or the first CCID reader found, and resolves {connected,
      // reader}. Without permission, the call is kept alive and later resolved with the same shape
      // by the permission receiver.
      UsbManager manager = getUsbManager();
      if (manager == null) {
        call.reject("USB host not available on this device.");
        return;
      }

      String readerId = call.getString("readerId");
      UsbDevice device = findDevice(manager, readerId);
      if (device == null) {
        call.reject("No CCID USB reader found. Plug in a reader via USB OTG and try again.");
        return;
      }

      if (!manager.hasPermission(device)) {
        // Null work tells the permission path to resolve the connected result itself.
        beginPermissionWait(call, null, device, manager);
        return;
      }

      openDevice(manager, device);

      JSObject ret = new JSObject();
      ret.put("connected", true);
      ret.put("reader", deviceToInfo(device, true));
      call.resolve(ret);
    } catch (Exception e) {
      // openDevice can fail after storing the connection or claiming interfaces, so teardown runs
      // here to release whatever it took.
      disconnectInternal();
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // Safe to call with nothing open, because disconnectInternal checks each field. It doesn't
    // cancel a pending permission wait.
    disconnectInternal();
    call.resolve();
  }

  /**
   * Returns the native log lines collected by the plugin (for diagnostics / screenshots).
   */
  @PluginMethod
  public void getNativeLog(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("lines", CardReaderLog.toJsArray());
    ret.put("text", CardReaderLog.toPlainText());
    call.resolve(ret);
  }

  /**
   * Copy/paste-friendly bundle — no Logcat required.
   */
  @PluginMethod
  public void getDiagnosticText(PluginCall call) {
    try {
      JSObject ret = new JSObject();
      ret.put("text", buildDiagnosticText(null, null));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  /**
   * Refreshes card power and reads the card identification.
   */
  @PluginMethod
  public void readCardIdentification(PluginCall call) {
    try {
      // The result is delivered inside the work, since that work may run later from the permission
      // receiver rather than before this method returns.
      ensureDeviceOpen(
          call,
          () -> {
            try {
              CardReaderLog.line("readCardIdentification start");
              if (session != null) {
                session.refreshCardPower();
              }
              // The work catches its own errors and rejects here, so ensureDeviceOpen's catch only
              // sees failures from opening the device.
              JSObject ident = TachographCardIdentification.read(session);
              CardReaderLog.line("readCardIdentification OK");
              call.resolve(ident);
            } catch (Exception e) {
              CardReaderLog.line("readCardIdentification FAIL: " + e.getMessage());
              call.reject(e.getMessage(), e);
            }
          });
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public void testUsbRead(PluginCall call) {
    try {
      // Clearing first makes the returned log cover this test only.
      CardReaderLog.clear();
      CardReaderLog.line("testUsbRead start");
      // Kept alive because the result may come later from the permission broadcast; the resolves
      // below are each paired with release.
      call.setKeepAlive(true);
      UsbManager manager = getUsbManager();
      if (manager == null) {
        call.reject("USB host not available on this device.");
        return;
      }

      JSArray readers = enumerateReaders();
      // No reader is reported as a resolved result with ok=false rather than a rejection, so JS
      // still gets the reader list and log.
      if (readers.length() == 0) {
        JSObject fail = new JSObject();
        fail.put("ok", false);
        fail.put("error", "No CCID USB reader detected.");
        fail.put("readers", readers);
        fail.put("log", CardReaderLog.toJsArray());
        call.resolve(fail);
        call.release(getBridge());
        return;
      }

      ensureDeviceOpen(
          call,
          () -> {
            JSObject result = new JSObject();
            JSArray steps = new JSArray();
            // Read failures are caught here and written into the result as ok=false with error and
            // errorClass, so the call still resolves with the log and diagnostic text.
            try {
              result.put("readers", readers);
              result.put("reader", deviceToInfo(connectedDevice, true));
              // ATR from the power-on done while opening the session; an empty array gives
              // atr.ok=false.
              byte[] atr = session.getLastAtr();
              JSObject atrStep = new JSObject();
              atrStep.put("length", atr.length);
              atrStep.put("ok", atr.length > 0);
              result.put("atr", atrStep);
              steps.put("powerOn");

              JSObject identSteps = new JSObject();
              // readWithSteps fills identSteps as it goes. If it throws, identSteps is never put
              // into the result, so the diagnostic text has no identSteps line.
              JSObject ident =
                  TachographCardIdentification.readWithSteps(session, identSteps);
              result.put("identSteps", identSteps);

              result.put("cardNumber", ident.getString("cardNumber", ""));
              result.put("driverName", ident.getString("driverName", ""));
              result.put("ok", true);
              result.put(
                  "message",
                  "Read card: "
                      + ident.getString("driverName", "")
                      + " · "
                      + ident.getString("cardNumber", ""));
              CardReaderLog.line("testUsbRead OK");
            } catch (Exception e) {
              result.put("ok", false);
              String err = formatNativeError(e);
              result.put("error", err);
              result.put("errorClass", e.getClass().getSimpleName());
              CardReaderLog.line("testUsbRead FAIL: " + err);
            }
            result.put("steps", steps);
            result.put("log", CardReaderLog.toJsArray());
            // Built after ok and error are set, so a failed test adds a testError line to the
            // text.
            result.put("diagnosticText", buildDiagnosticText(result, null));
            call.resolve(result);
            call.release(getBridge());
          });
    } catch (Exception e) {
      CardReaderLog.line("testUsbRead error: " + e.getMessage());
      call.reject(e.getMessage(), e);
    }
  }

  /**
   * Reads the card identification only; activity download is not implemented,
   * so an empty activity list is returned as a partial read.
   */
  @PluginMethod
  public void readCardActivities(PluginCall call) {
    try {
      // Returns the same identification object as readCardIdentification plus an empty activities
      // array, without the power refresh.
      ensureDeviceOpen(
          call,
          () -> {
            try {
              JSObject ident = TachographCardIdentification.read(session);
              ident.put("activities", new JSArray());
              // The has checks keep a flag or message already set by the identification reader,
              // and add defaults only when it left them out.
              if (!ident.has("partialRead")) {
                ident.put("partialRead", true);
              }
              if (!ident.has("partialMessage")) {
                ident.put(
                    "partialMessage",
                    "Card ID read via native USB — full activity download is not yet implemented. "
                        + "Import a .ddd file for activities or enter times manually.");
              }
              call.resolve(ident);
            } catch (Exception e) {
              call.reject(e.getMessage(), e);
            }
          });
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  // ------------------------------------------------------------------
  // Internal helpers
  // ------------------------------------------------------------------

  private void ensureDeviceOpen(PluginCall call, DeviceReadyCallback whenReady) {
    // Runs whenReady on an open session for the requested reader. It takes one of four paths:
    // reject when there is no USB host or no reader; reuse the open session when it is for the
    // same device; wait for permission; or open the device and run at once. For example, with
    // reader A open and readerId naming reader B, A is closed first and B then goes through the
    // permission or open path.
    UsbManager manager = getUsbManager();
    if (manager == null) {
      call.reject("USB host not available on this device.");
      return;
    }

    String readerId = call.getString("readerId");
    // A readerId that names no attached CCID device falls back to the first CCID reader, so an old
    // id still works when one reader is plugged in.
    UsbDevice device = findDevice(manager, readerId);
    if (device == null) {
      // With no reader attached, any session still held refers to a device that is gone, so it is
      // torn down.
      disconnectInternal();
      call.reject("No CCID USB reader connected.");
      return;
    }

    if (session != null && !isSessionForDevice(device)) {
      disconnectInternal();
    }

    if (session != null) {
      try {
        // Exceptions the work lets escape are caught here, the session closed and the call
        // rejected.
        whenReady.run();
      } catch (Exception e) {
        disconnectInternal();
        call.reject(e.getMessage(), e);
      }
      return;
    }

    if (!manager.hasPermission(device)) {
      beginPermissionWait(call, whenReady, device, manager);
      return;
    }

    try {
      openDevice(manager, device);
      whenReady.run();
    } catch (Exception e) {
      disconnectInternal();
      call.reject(e.getMessage(), e);
      // Releases a call that its job set keep-alive (testUsbRead), so it isn't left saved.
      call.release(getBridge());
    }
  }

  private boolean isSessionForDevice(UsbDevice device) {
    // Compares the names that UsbManager uses as device-list keys, which are also the "id" in
    // deviceToInfo.
    return connectedDevice != null
        && device != null
        && connectedDevice.getDeviceName().equals(device.getDeviceName());
  }

  private JSArray enumerateReaders() {
    // Empty when USB host is unavailable. Each entry carries its current permission state.
    UsbManager manager = getUsbManager();
    JSArray readers = new JSArray();
    if (manager == null) {
      return readers;
    }
    HashMap<String, UsbDevice> devices = manager.getDeviceList();
    for (UsbDevice device : devices.values()) {
      if (!isCcidReader(device)) continue;
      readers.put(deviceToInfo(device, manager.hasPermission(device)));
    }
    return readers;
  }

  /**
   * Parks the call and its work, keeps the call alive and asks the system for permission; the
   * answer reaches permissionReceiver. A different call already waiting is rejected first, since
   * only one can be pending, while the same call coming back is kept.
   */
  private void beginPermissionWait(
      PluginCall call,
      DeviceReadyCallback whenReady,
      UsbDevice device,
      UsbManager manager) {
    if (pendingPermissionCall != null && pendingPermissionCall != call) {
      cancelPendingPermission("USB permission request replaced by a new card sync.");
    }
    pendingPermissionCall = call;
    pendingPermissionAction = whenReady;
    // Keep-alive stops Capacitor from dropping the call when the plugin method returns unresolved;
    // finishPermissionCall or cancelPendingPermission releases it later.
    call.setKeepAlive(true);
    // Registers only on the first wait; later waits reuse the same receiver.
    registerPermissionReceiver();

    // The device id is the request code, so permission requests for two different readers get
    // distinct PendingIntents instead of one replacing the other. The intent names this app's
    // package, as Android 14 allows a mutable PendingIntent only for an explicit intent.
    PendingIntent permissionIntent = PendingIntent.getBroadcast(
        getContext(),
        device.getDeviceId(),
        new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
        pendingIntentFlags());

    // Covers permission granted since the caller checked. The pending fields are cleared so the
    // receiver can't run the work a second time, and the finally releases the keep-alive set
    // above.
    if (manager.hasPermission(device)) {
      pendingPermissionCall = null;
      pendingPermissionAction = null;
      try {
        openDevice(manager, device);
        if (whenReady != null) {
          whenReady.run();
        } else {
          JSObject ret = new JSObject();
          ret.put("connected", true);
          ret.put("reader", deviceToInfo(device, true));
          call.resolve(ret);
        }
      } catch (Exception e) {
        disconnectInternal();
        call.reject(e.getMessage(), e);
      } finally {
        call.release(getBridge());
      }
      return;
    }

    // The answer comes back asynchronously as an ACTION_USB_PERMISSION broadcast.
    manager.requestPermission(device, permissionIntent);
  }

  private void cancelPendingPermission(String reason) {
    // Fields are cleared before rejecting, so a permission broadcast arriving later finds no call.
    // A failing reject is ignored and release still runs.
    PluginCall call = pendingPermissionCall;
    pendingPermissionCall = null;
    pendingPermissionAction = null;
    if (call != null) {
      try {
        call.reject(reason);
      } catch (Exception ignored) {
      } finally {
        call.release(getBridge());
      }
    }
  }

  /**
   * On success, onSuccess must resolve or reject the call itself, and an exception it throws
   * rejects the call. On denial, the call is rejected with a fixed message. In every case the
   * keep-alive call is released.
   */
  private void finishPermissionCall(PluginCall call, boolean success, Runnable onSuccess) {
    if (call == null) return;
    try {
      if (success) {
        if (onSuccess != null) {
          try {
            onSuccess.run();
          } catch (Exception e) {
            call.reject(e.getMessage(), e);
          }
        }
      } else {
        call.reject("USB permission denied for the card reader.");
      }
    } finally {
      call.release(getBridge());
    }
  }

  private UsbManager getUsbManager() {
    Context ctx = getContext();
    if (ctx == null) return null;
    return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
  }

  private UsbDevice findDevice(UsbManager manager, String readerId) {
    // The exact lookup uses the device-name key. A readerId naming a non-CCID device is skipped,
    // and the scan then returns the first CCID reader in HashMap iteration order, which is
    // unspecified when several are attached.
    HashMap<String, UsbDevice> devices = manager.getDeviceList();
    if (readerId != null && !readerId.isEmpty()) {
      UsbDevice exact = devices.get(readerId);
      if (exact != null && isCcidReader(exact)) return exact;
    }
    for (UsbDevice device : devices.values()) {
      if (isCcidReader(device)) return device;
    }
    return null;
  }

  private boolean isCcidReader(UsbDevice device) {
    if (device == null) return false;
    // Any CCID-class interface is enough; the vendor list is checked only when none is found.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (iface.getInterfaceClass() == CCID_CLASS) {
        return true;
      }
    }
    return hasKnownVendor(device.getVendorId());
  }

  private boolean hasKnownVendor(int vendorId) {
    for (int id : CCID_VENDOR_IDS) {
      if (id == vendorId) return true;
    }
    return false;
  }

  private void openDevice(UsbManager manager, UsbDevice device) throws IOException {
    CardReaderLog.line("Open device " + formatDeviceName(device));
    // Closes any previous reader first, so the shared fields only ever describe this device.
    disconnectInternal();

    UsbInterface ccidIface = null;
    UsbEndpoint bulkIn = null;
    UsbEndpoint bulkOut = null;
    // Picks the first CCID-class interface with both a bulk IN and a bulk OUT endpoint, and
    // ignores interrupt endpoints. If an interface has several bulk endpoints in one direction,
    // the last one wins.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (iface.getInterfaceClass() == CCID_CLASS) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int e = 0; e < iface.getEndpointCount(); e++) {
          UsbEndpoint ep = iface.getEndpoint(e);
          if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
              in = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
              out = ep;
            }
          }
        }
        if (in != null && out != null) {
          ccidIface = iface;
          bulkIn = in;
          bulkOut = out;
          break;
        }
      }
    }

    // Checked before the device is opened, so this failure leaves nothing to close.
    if (ccidIface == null || bulkIn == null || bulkOut == null) {
      throw new IOException("No CCID smart-card interface on this device.");
    }

    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null) {
      throw new IOException("Could not open USB device.");
    }
    // Stored before claiming, so if claiming or power-on fails the caller's disconnectInternal
    // releases the interfaces and closes the connection.
    deviceConnection = connection;

    // Claiming every interface needs the open connection, and must happen before the session sends
    // anything.
    claimReaderInterfaces(connection, device, ccidIface);

    // The session is stored before open is called, so if open throws, the caller's
    // disconnectInternal still closes it.
    session = new CcidSession(connection, ccidIface, bulkIn, bulkOut);
    session.open(true);
    // The device field is set only after session.open succeeds, so a failed open never reports a
    // connected reader.
    connectedDevice = device;
    CardReaderLog.line("CCID session ready");
  }

  /**
   * "connected" matches this device to the open reader by name. Callers pass hasPermission, and
   * they pass true right after opening.
   */
  private JSObject deviceToInfo(UsbDevice device, boolean hasPermission) {
    JSObject info = new JSObject();
    info.put("id", device.getDeviceName());
    info.put("name", formatDeviceName(device));
    info.put("vendorId", device.getVendorId());
    info.put("productId", device.getProductId());
    info.put("connected", connectedDevice != null
        && device.getDeviceName().equals(connectedDevice.getDeviceName()));
    info.put("hasPermission", hasPermission);
    if (device.getVendorId() == ACS_VENDOR_ID) {
      info.put("family", "acs");
      info.put("modelHint", "ACR39U");
    }
    return info;
  }

  private void claimReaderInterfaces(
      UsbDeviceConnection connection,
      UsbDevice device,
      UsbInterface ccidIface) throws IOException {
    // Each interface is claimed with force=true, which lets Android detach a kernel driver bound
    // to it. A failure on another interface is only logged, but on the CCID interface it throws.
    // Interfaces claimed before a throw stay listed so disconnectInternal releases them.
    claimedInterfaces.clear();
    boolean ccidClaimed = false;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      if (connection.claimInterface(iface, true)) {
        claimedInterfaces.add(iface);
        if (iface.getId() == ccidIface.getId()) {
          ccidClaimed = true;
        }
      } else if (iface.getId() == ccidIface.getId()) {
        throw new IOException("Could not claim USB CCID interface.");
      } else {
        CardReaderLog.line("Warn: could not claim iface " + iface.getId());
      }
    }
    // Covers a device where no interface id matched the chosen CCID interface.
    if (!ccidClaimed) {
      throw new IOException("Could not claim USB CCID interface.");
    }
    CardReaderLog.line("Claimed " + claimedInterfaces.size() + " USB interface(s)");
  }

  private int getApkVersionCode() {
    try {
      Context ctx = getContext();
      // 0 stands for an unknown version, as does the NameNotFoundException path.
      if (ctx == null) return 0;
      PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      // getLongVersionCode exists from API 28. Casting it to int keeps only its low 32 bits, which
      // hold the plain version code.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return (int) info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  private String getApkVersionName() {
    try {
      Context ctx = getContext();
      if (ctx == null) return "";
      PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return info.versionName != null ? info.versionName : "";
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /** Prefer exception message over bare class name for UI alerts. */
  private String formatNativeError(Exception e) {
    // For example, an IOException with a null or empty message is shown as "IOException".
    if (e == null) return "Unknown error";
    String msg = e.getMessage();
    if (msg == null || msg.isEmpty()) {
      msg = e.getClass().getSimpleName();
    }
    return msg;
  }

  /** Plain text for paste to support / export. */
  private String buildDiagnosticText(JSObject testResult, String extraError) {
    // Builds a header, the app version, the reader when one is open, the ATR when a session
    // exists, then any extra error, test fields and the native log; trim drops the last newline.
    StringBuilder sb = new StringBuilder();
    sb.append("ARTIC card reader diagnostic\n");
    sb.append("apkVersionCode=").append(getApkVersionCode());
    sb.append(" apkVersionName=").append(getApkVersionName()).append('\n');
    if (connectedDevice != null) {
      sb.append("reader=").append(formatDeviceName(connectedDevice))
          .append(" vid=").append(connectedDevice.getVendorId())
          .append(" pid=").append(connectedDevice.getProductId()).append('\n');
    }
    if (session != null) {
      byte[] atr = session.getLastAtr();
      sb.append("atrLen=").append(atr.length);
      if (atr.length > 0) {
        sb.append(" atr=").append(CcidSession.hexFull(atr));
      }
      sb.append('\n');
    }
    if (extraError != null && !extraError.isEmpty()) {
      sb.append("error=").append(extraError).append('\n');
    }
    if (testResult != null) {
      if (testResult.has("error")) {
        sb.append("testError=").append(testResult.getString("error", "")).append('\n');
      }
      if (testResult.has("identSteps")) {
        sb.append("identSteps=").append(testResult.getJSObject("identSteps").toString()).append('\n');
      }
    }
    String log = CardReaderLog.toPlainText();
    if (!log.isEmpty()) {
      sb.append("\n--- native log ---\n").append(log).append('\n');
    }
    return sb.toString().trim();
  }

  private String formatDeviceName(UsbDevice device) {
    // Product name can be null when the device doesn't report one. The fallback prints four-digit
    // upper-case hex, so vendor 0x0ABC and product 0x0001 give "CCID reader 0ABC:0001".
    String product = device.getProductName();
    if (product != null && !product.isEmpty()) {
      return product;
    }
    return String.format(
        Locale.UK, "CCID reader %04X:%04X", device.getVendorId(), device.getProductId());
  }

  private void disconnectInternal() {
    // Teardown goes session, then interfaces, then connection, with each step checking its own
    // field, so the partial states openDevice can leave behind are all closed.
    if (session != null) {
      session.close(false);
      session = null;
    }
    if (deviceConnection != null && claimedInterfaces.size() > 0) {
      // Release errors are ignored so that the remaining interfaces and the connection close still
      // run.
      for (UsbInterface iface : claimedInterfaces) {
        try {
          deviceConnection.releaseInterface(iface);
        } catch (Exception ignored) {
        }
      }
      claimedInterfaces.clear();
    }
    if (deviceConnection != null) {
      deviceConnection.close();
      deviceConnection = null;
    }
    connectedDevice = null;
  }

  private int pendingIntentFlags() {
    // From Android 12 a PendingIntent must state its mutability. It is mutable so the system can
    // add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return PendingIntent.FLAG_MUTABLE;
    }
    return 0;
  }

  /**
   * Long-lived listener so plug-in / disconnect work even when JS never called {@link #connect}.
   */
  private void registerUsbAttachDetachReceiver() {
    // Guards against registering twice.
    if (usbAttachDetachReceiver != null) {
      return;
    }
    usbAttachDetachReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          onUsbDeviceDetached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          onUsbDeviceAttached(device);
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // The flag-taking overload exists from API 33, and RECEIVER_NOT_EXPORTED stops other apps from
    // delivering broadcasts to this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(
          usbAttachDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getContext().registerReceiver(usbAttachDetachReceiver, filter);
    }
  }

  /**
   * A CCID reader was plugged in; drops the current session if it belongs
   * to a different reader.
   */
  private void onUsbDeviceAttached(UsbDevice device) {
    // Devices that aren't readers are ignored. The new reader isn't opened here; the next call
    // opens it through ensureDeviceOpen.
    if (device == null || !isCcidReader(device)) return;
    UsbManager manager = getUsbManager();
    if (manager == null) return;
    if (session != null && connectedDevice != null
        && !connectedDevice.getDeviceName().equals(device.getDeviceName())) {
      disconnectInternal();
    }
  }

  /**
   * Card reader removed — drop the session, release claimed interfaces and
   * close the UsbDeviceConnection. Also rejects any in-flight permission wait.
   */
  private void onUsbDeviceDetached(UsbDevice device) {
    // Closes only the reader that is open, but a pending permission wait is rejected on any device
    // detach.
    if (device == null) return;
    if (connectedDevice != null
        && connectedDevice.getDeviceName().equals(device.getDeviceName())) {
      disconnectInternal();
    }
    if (pendingPermissionCall != null) {
      cancelPendingPermission("USB reader unplugged — plug it back in and tap Sync tacho card again.");
    }
  }

  private void registerPermissionReceiver() {
    if (permissionReceiver != null) return;
    permissionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The receiver sees only its own action, but the check keeps any other action from
        // consuming the pending call.
        if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // The call and work are taken and the fields cleared before any work runs, so a repeated
        // broadcast for the same request finds no call and returns.
        PluginCall call = pendingPermissionCall;
        DeviceReadyCallback action = pendingPermissionAction;
        pendingPermissionCall = null;
        pendingPermissionAction = null;
        if (call == null) return;

        // A grant with no device extra is treated as a denial.
        if (granted && device != null) {
          finishPermissionCall(call, true, () -> {
            try {
              // openDevice closes any session opened meanwhile, so only the granted device stays
              // open.
              openDevice(getUsbManager(), device);
              if (action != null) {
                action.run();
              } else {
                JSObject ret = new JSObject();
                ret.put("connected", true);
                ret.put("reader", deviceToInfo(device, true));
                call.resolve(ret);
              }
            } catch (Exception e) {
              disconnectInternal();
              call.reject(e.getMessage(), e);
            }
          });
          return;
        }

        finishPermissionCall(call, false, null);
      }
    };
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getContext().registerReceiver(permissionReceiver, filter);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // The waiting call is rejected before the device closes. Unregister errors are ignored so that
    // teardown finishes and reaches super.handleOnDestroy.
    cancelPendingPermission("Card reader plugin shutting down.");
    disconnectInternal();
    if (permissionReceiver != null) {
      try {
        getContext().unregisterReceiver(permissionReceiver);
      } catch (Exception ignored) {
      }
      permissionReceiver = null;
    }
    if (usbAttachDetachReceiver != null) {
      try {
        getContext().unregisterReceiver(usbAttachDetachReceiver);
      } catch (Exception ignored) {
      }
      usbAttachDetachReceiver = null;
    }
    super.handleOnDestroy();
  }
}
