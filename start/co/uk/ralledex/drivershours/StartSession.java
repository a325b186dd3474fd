/*
 * Drives MainActivity on Robolectric from a script, after clearing the simulated USB state and
 * letting the bridge's start-up work run. Each line of the file named by the session system
 * property plugs or unplugs a simulated reader, answers the permission dialog, or posts a plugin
 * call through PageBridge. Posted calls collect in a waiting list, and after every step
 * printAnswers reports those that resolved or rejected. The final app shutdown is followed by one
 * more report, so calls settled by destroying the activity are shown too.
 */
package co.uk.ralledex.drivershours;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.uk.ralledex.drivershours.usb.ShadowPermissionUsbManager;
import co.uk.ralledex.drivershours.usb.SimulatedCcidReader;
import co.uk.ralledex.drivershours.usb.SimulatedDriverCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches MainActivity on Robolectric with the simulated USB reader, then runs the
 * session file named by -Dsession (plug, call, allow, deny, unplug; # comments), printing each
 * step and its answer. Closing the app at the end of the session is its last step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    /**
     * Callback ids of posted calls whose answers have not been printed yet.
     */
    private final List<String> waiting = new ArrayList<>();
    private PageBridge page;

    @Test
    public void run() throws Exception {
        SimulatedCcidReader.reset();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        page = new PageBridge(activity);
        // Runs main-looper work scheduled up to 25 seconds ahead, so the bridge script has been
        // evaluated before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        System.out.println("bridge script injected: " + page.lastScript().contains("ArticNativeCardReader"));

        SimulatedCcidReader reader = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            // Splits into the step word and the rest; a blank line yields a single empty word and
            // is skipped like a # line.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "plug":
                    // Two spaces of padding give a third element when only number and surname are
                    // given: "123 SMITH" becomes ["123", "SMITH", ""], while "123 SMITH JOHN PAUL"
                    // keeps "JOHN PAUL" whole. An empty rest plugs a reader with no card, and card
                    // is never indexed in that case.
                    String[] card = (rest + "  ").split(" +", 3);
                    reader = SimulatedCcidReader.plug(activity, rest.isEmpty() ? null
                            : SimulatedDriverCard.driverCard(card[0], card[1], card[2].trim(),
                            SimulatedDriverCard.WHOLE_IDENT_FILE));
                    break;
                case "unplug":
                    // Acts on the reader from the latest plug step; before any plug, the step does
                    // nothing.
                    if (reader != null) {
                        SimulatedCcidReader.unplug(activity, reader.device);
                    }
                    break;
                case "allow":
                case "deny":
                    System.out.println(ShadowPermissionUsbManager.answer(activity, words[0].equals("allow"))
                            ? "answered" : "no permission request pending");
                    break;
                case "call":
                    String[] call = rest.split("\\s+", 2);
                    // The first word after call is the method; anything after it is passed as the
                    // options JSON, and {} is used when there is none.
                    waiting.add(page.post(call[0], call.length > 1 ? call[1] : "{}"));
                    break;
                default:
                    System.out.println("unknown step");
            }
            printAnswers();
        }
        System.out.println("> (app closed)");
        // Destroying the activity shuts the plugin down, which can settle calls still waiting, so
        // the answers are printed once more.
        app.pause().stop().destroy();
        printAnswers();
    }

    /** Prints the answers that came; a call waiting for the USB permission dialog stays waiting. */
    private void printAnswers() {
        // Iterates over a copy because answered ids are removed from waiting inside the loop.
        for (String callbackId : new ArrayList<>(waiting)) {
            long end = System.currentTimeMillis() + 10_000;
            JSONObject answer;
            // Polls in 20 ms slices for up to 10 s, but stops as soon as a USB permission request
            // is pending, since that call cannot settle until a later allow or deny step.
            do {
                answer = page.answer(callbackId, 20);
            } while (answer == null && !ShadowPermissionUsbManager.isRequestPending()
                    && System.currentTimeMillis() < end);
            if (answer == null) {
                System.out.println("  (call " + callbackId + " has no answer yet)");
                continue;
            }
            waiting.remove(callbackId);
            boolean success = answer.optBoolean("success");
            // A resolved call prints its data and a rejected call prints its error object.
            System.out.println((success ? "  resolved " : "  rejected ") + answer.opt(success ? "data" : "error"));
        }
    }
}
