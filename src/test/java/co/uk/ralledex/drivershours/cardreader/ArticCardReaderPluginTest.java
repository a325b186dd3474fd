/*
 * Exercises each ArticCardReader plugin job as the web page would, by posting calls through
 * PageBridge to a simulated ACR39U-style CCID reader that holds a simulated driver card. Each test
 * starts from cleared simulated USB state and a fresh activity. Jobs that need the reader open the
 * USB permission dialog: postUntilDialog waits for it, and callAndAnswerDialog answers it before
 * collecting the call's answer. The data and error helpers assert whether a call resolved or
 * rejected, then return its payload or message.
 */
package co.uk.ralledex.drivershours.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import co.uk.ralledex.drivershours.MainActivity;
import co.uk.ralledex.drivershours.PageBridge;
import co.uk.ralledex.drivershours.usb.ShadowPermissionUsbManager;
import co.uk.ralledex.drivershours.usb.ShadowReaderConnection;
import co.uk.ralledex.drivershours.usb.SimulatedCcidReader;
import co.uk.ralledex.drivershours.usb.SimulatedDriverCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The plugin's jobs, called through the bridge as the page calls them, with the simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class ArticCardReaderPluginTest {
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private PageBridge page;

    @Before
    public void launch() {
        // The plugged readers, the UsbManager shadow and the pending permission request are static
        // and outlive a test, so they are cleared before the new activity sees them.
        SimulatedCcidReader.reset();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        page = new PageBridge(activity);
    }

    /**
     * Plugs a reader holding a driver card with a full-length identification file; the reader
     * starts without USB permission.
     */
    private SimulatedCcidReader plugCard(String cardNumber, String surname, String firstNames) {
        return SimulatedCcidReader.plug(activity,
                SimulatedDriverCard.driverCard(cardNumber, surname, firstNames,
                        SimulatedDriverCard.WHOLE_IDENT_FILE));
    }

    /** Posts the call and waits until it opens the USB permission dialog. */
    private String postUntilDialog(String method) throws Exception {
        String callbackId = page.post(method, "{}");
        // Polls every 5 ms for up to 10 s; on timeout it still returns the id without failing, so
        // the caller's later steps are what detect the missing dialog.
        long end = System.currentTimeMillis() + 10_000;
        while (!ShadowPermissionUsbManager.isRequestPending() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return callbackId;
    }

    /** Posts the call, answers the USB permission dialog that it opens, and returns the answer. */
    private JSONObject callAndAnswerDialog(String method, boolean allow) throws Exception {
        String callbackId = postUntilDialog(method);
        // answer returns false when no request is pending, so this asserts the call really opened
        // the dialog; allowing grants permission on the device before the permission intent is
        // sent.
        assertTrue(ShadowPermissionUsbManager.answer(activity, allow));
        // Waits up to 10 s for the matching answer; null comes back if the call never settles.
        return page.answer(callbackId, 10_000);
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // Fails with the whole answer as its message when the call rejected; the result is null
        // when the answer carries no data object.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        // Fails when the call resolved instead, so each use also asserts the rejection.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void listReadersListsCcidReadersOnlyWithTheirDetails() throws Exception {
        SimulatedCcidReader reader = plugCard("1234567890123456", "SMITH", "JOHN");
        // A HID-class device plugged beside the reader shows that non-CCID devices are left out of
        // the list.
        SimulatedCcidReader.plugDevice(activity, SimulatedCcidReader.usbDevice(0x046d, 0xc077, "Mouse", UsbConstants.USB_CLASS_HID));

        // listReaders needs no permission, so it is called directly without a dialog.
        JSONArray readers = data(page.call("listReaders", "{}")).getJSONArray("readers");

        assertEquals(1, readers.length());
        JSONObject info = readers.getJSONObject(0);
        // The reader's id is its device name, taken from the simulated bus counter as
        // /dev/bus/usb/001/NNN.
        assertEquals(reader.device.getDeviceName(), info.getString("id"));
        assertEquals("ACR39U ICC Reader", info.getString("name"));
        assertEquals(0x072f, info.getInt("vendorId"));
        assertEquals(0xb100, info.getInt("productId"));
        // Plugging does not grant permission and no connect ran, so both flags are false.
        assertFalse(info.getBoolean("connected"));
        assertFalse(info.getBoolean("hasPermission"));
        assertEquals("acs", info.getString("family"));
        assertEquals("ACR39U", info.getString("modelHint"));
    }

    @Test
    public void getDiagnosticsReportsVersionDevicesAndSession() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        JSONObject diagnostics = data(page.call("getDiagnostics", "{}"));

        assertEquals("android", diagnostics.getString("platform"));
        assertTrue(diagnostics.getBoolean("usbHostAvailable"));
        assertFalse(diagnostics.getBoolean("sessionOpen"));
        assertFalse(diagnostics.getBoolean("pendingPermission"));
        // Only the reader is plugged, so the USB device count is one.
        assertEquals(1, diagnostics.getInt("apkVersionCode"));
        assertEquals("1.0", diagnostics.getString("apkVersionName"));
        assertEquals(1, diagnostics.getInt("usbDeviceCount"));
        assertEquals(1, diagnostics.getJSONArray("ccidReaders").length());
    }

    @Test
    public void connectAsksForPermissionThenOpensTheReader() throws Exception {
        SimulatedCcidReader reader = plugCard("1234567890123456", "SMITH", "JOHN");
        // Allowing the dialog is what lets connect go on to open the reader.
        JSONObject connected = data(callAndAnswerDialog("connect", true));

        assertTrue(connected.getBoolean("connected"));
        assertTrue(connected.getJSONObject("reader").getBoolean("connected"));
        JSONObject diagnostics = data(page.call("getDiagnostics", "{}"));
        assertTrue(diagnostics.getBoolean("sessionOpen"));
        // The session records the same device name the simulated bus assigned.
        assertEquals(reader.device.getDeviceName(), diagnostics.getString("connectedDevice"));
    }

    @Test
    public void disconnectClosesTheSession() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        data(callAndAnswerDialog("connect", true));

        // disconnect must resolve; its data is not checked.
        data(page.call("disconnect", "{}"));

        JSONObject diagnostics = data(page.call("getDiagnostics", "{}"));
        assertFalse(diagnostics.getBoolean("sessionOpen"));
        // Once no session is open, connectedDevice is absent from the data rather than present as
        // null.
        assertFalse(diagnostics.has("connectedDevice"));
    }

    @Test
    public void readCardIdentificationReadsTheDriverCard() throws Exception {
        // A first-names field containing a space checks that the whole field is kept.
        plugCard("1234567890123456", "SMITH", "JOHN PAUL");
        JSONObject ident = data(callAndAnswerDialog("readCardIdentification", true));

        assertEquals("1234567890123456", ident.getString("cardNumber"));
        // The driver name is built from the first names, a space, then the surname.
        assertEquals("JOHN PAUL SMITH", ident.getString("driverName"));
        assertEquals("native", ident.getString("source"));
        assertTrue(ident.getBoolean("partialRead"));
        assertTrue(ident.getString("partialMessage").contains("not yet implemented"));
        assertEquals("selector1", ident.getString("identSelector"));
    }

    @Test
    public void readCardActivitiesGivesTheCardAndAnEmptyPartialList() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        JSONObject read = data(callAndAnswerDialog("readCardActivities", true));

        assertEquals("1234567890123456", read.getString("cardNumber"));
        // No activities are returned yet, so the list is empty and the read is flagged partial.
        assertEquals(0, read.getJSONArray("activities").length());
        assertTrue(read.getBoolean("partialRead"));
    }

    @Test
    public void testUsbReadReportsTheReadStepByStep() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        // testUsbRead reports power-on, the ATR and each identification read separately, plus a
        // combined message, diagnostic text and log.
        JSONObject test = data(callAndAnswerDialog("testUsbRead", true));

        assertTrue(test.getBoolean("ok"));
        assertEquals(1, test.getJSONArray("readers").length());
        assertTrue(test.getJSONObject("atr").getBoolean("ok"));
        assertEquals("powerOn", test.getJSONArray("steps").getString(0));
        assertTrue(test.getJSONObject("identSteps").getJSONObject("readIdent1x128").getBoolean("ok"));
        assertEquals("1234567890123456", test.getString("cardNumber"));
        assertEquals("JOHN SMITH", test.getString("driverName"));
        // The message joins the driver name and card number with a middle dot.
        assertEquals("Read card: JOHN SMITH · 1234567890123456", test.getString("message"));
        assertTrue(test.getString("diagnosticText").contains("identSteps="));
        // Each log line starts with nine characters that are skipped here, so only the message
        // text is compared.
        assertEquals("testUsbRead start", test.getJSONArray("log").getString(0).substring(9));
    }

    @Test
    public void shortIdentificationFileIsReadWithTheExactLengthRetry() throws Exception {
        // A file cut to 100 bytes still holds the BCD card number at bytes 14 to 21 and the
        // surname from byte 75. The first names at byte 111 fall outside it, so the driver name is
        // just SMITH.
        SimulatedCcidReader.plug(activity,
                SimulatedDriverCard.driverCard("1234567890123456", "SMITH", "JOHN", 100));
        JSONObject ident = data(callAndAnswerDialog("readCardIdentification", true));
        assertEquals("1234567890123456", ident.getString("cardNumber"));
        assertEquals("SMITH", ident.getString("driverName"));

        // Permission was granted by the dialog above, so testUsbRead runs directly.
        JSONObject steps = data(page.call("testUsbRead", "{}")).getJSONObject("identSteps");
        // The first read asks for more than the 100-byte file holds, so the card answers 6c64,
        // that is 0x6c00 | (100 - 0), giving the exact length available.
        assertEquals("6c64", steps.getJSONObject("readIdent1x128").getString("sw"));
        // The retry repeats READ BINARY at offset 0 with Le 0x64, the 100 bytes the card reported.
        assertEquals("00 b0 00 00 64", steps.getJSONObject("readIdentRetry1").getString("apduHex"));
        assertTrue(steps.getJSONObject("readIdentRetry1").getBoolean("ok"));
    }

    @Test
    public void getNativeLogGivesTheRecentLines() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        // A successful read runs first so that the log ends with its OK line.
        data(callAndAnswerDialog("readCardIdentification", true));

        JSONObject log = data(page.call("getNativeLog", "{}"));

        JSONArray lines = log.getJSONArray("lines");
        // Both the line array and the joined text must end with the last logged line.
        assertTrue(lines.getString(lines.length() - 1).endsWith("readCardIdentification OK"));
        assertTrue(log.getString("text").endsWith("readCardIdentification OK"));
    }

    @Test
    public void getDiagnosticTextNamesTheReaderAndAtr() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        // Connecting powers the card on, so the diagnostic text can include the ATR.
        data(callAndAnswerDialog("connect", true));

        String text = data(page.call("getDiagnosticText", "{}")).getString("text");

        assertTrue(text.startsWith("ARTIC card reader diagnostic\napkVersionCode=1 apkVersionName=1.0\n"));
        // Vendor 0x072f and product 0xb100 print in decimal as 1839 and 45312; the simulated ATR
        // is eight bytes starting 3b 9f.
        assertTrue(text.contains("reader=ACR39U ICC Reader vid=1839 pid=45312\natrLen=8 atr=3b 9f"));
        assertTrue(text.contains("--- native log ---"));
    }

    @Test
    public void plugAndUnplugDropSessionsAndPendingPermission() throws Exception {
        SimulatedCcidReader first = plugCard("1234567890123456", "SMITH", "JOHN");
        data(callAndAnswerDialog("connect", true));
        // Unplugging the connected reader ends the session.
        SimulatedCcidReader.unplug(activity, first.device);
        assertFalse(data(page.call("getDiagnostics", "{}")).getBoolean("sessionOpen"));

        SimulatedCcidReader second = plugCard("1234567890123456", "SMITH", "JOHN");
        data(callAndAnswerDialog("connect", true));
        // Plugging another reader while connected also ends the open session.
        SimulatedCcidReader third = plugCard("9876543210987654", "JONES", "MARY");
        assertFalse(data(page.call("getDiagnostics", "{}")).getBoolean("sessionOpen"));

        // With the second reader gone, connect asks permission for the third reader, the only one
        // left.
        SimulatedCcidReader.unplug(activity, second.device);
        String callbackId = postUntilDialog("connect");
        // Unplugging that reader while its dialog is open rejects the waiting connect.
        SimulatedCcidReader.unplug(activity, third.device);
        assertTrue(error(page.answer(callbackId, 10_000)).startsWith("USB reader unplugged — "));
    }

    @Test
    public void shutdownRejectsPermissionWaitAndUnregistersReceivers() throws Exception {
        plugCard("1234567890123456", "SMITH", "JOHN");
        // The connect call is left waiting on the dialog when the activity is destroyed.
        String callbackId = postUntilDialog("connect");

        app.pause().stop().destroy();

        // Destroying the activity rejects the waiting call with the shutdown message.
        assertEquals("Card reader plugin shutting down.", error(page.answer(callbackId, 10_000)));
        ShadowApplication application = Shadows.shadowOf(activity.getApplication());
        // After shutdown, no receiver for the detach broadcast remains registered.
        assertFalse(application.hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
    }

    @Test
    public void jobsRejectMissingReaderDeniedPermissionEmptyReaderAndOtherCards() throws Exception {
        // With nothing plugged, connect finds no reader.
        assertEquals("No CCID USB reader found. Plug in a reader via USB OTG and try again.",
                error(page.call("connect", "{}")));
        // Reading without a connected reader is rejected before any dialog opens.
        assertEquals("No CCID USB reader connected.", error(page.call("readCardIdentification", "{}")));
        // testUsbRead resolves even when it fails, and reports ok false with the reason in its
        // data.
        JSONObject test = data(page.call("testUsbRead", "{}"));
        assertFalse(test.getBoolean("ok"));
        assertEquals("No CCID USB reader detected.", test.getString("error"));

        SimulatedCcidReader reader = plugCard("1234567890123456", "SMITH", "JOHN");
        // Denying sends the permission intent with granted false and stores no permission.
        assertEquals("USB permission denied for the card reader.", error(callAndAnswerDialog("connect", false)));
        SimulatedCcidReader.unplug(activity, reader.device);

        // A reader with no card answers power-on with an empty data block, that is, an empty ATR.
        reader = SimulatedCcidReader.plug(activity, (SimulatedDriverCard) null);
        assertTrue(error(callAndAnswerDialog("connect", true)).startsWith("Reader powered on but ATR is empty"));
        // The failed connect must leave no session open.
        assertFalse(data(page.call("getDiagnostics", "{}")).getBoolean("sessionOpen"));
        // The connection was closed, so no interface stays claimed for the device.
        assertFalse(ShadowReaderConnection.isHeld(reader.device));
        SimulatedCcidReader.unplug(activity, reader.device);

        // A card without the tachograph application answers SELECT by AID with 6a82, and the
        // plugin turns that into the driver-card message.
        SimulatedCcidReader.plug(activity, SimulatedDriverCard.otherCard());
        assertEquals("Tachograph application not found on this card (SW=6a82). "
                + "Insert a driver card (not vehicle unit card).",
                error(callAndAnswerDialog("readCardIdentification", true)));
    }
}
