/*
 * Launches MainActivity on Robolectric and checks, through PageBridge, that the Capacitor bridge
 * and its WebView exist. It then checks that the page's isAvailable call resolves with available
 * true and platform android. Finally, once the main looper has run, it checks that the last
 * evaluated script assigns the native card reader object on window.
 */
package co.uk.ralledex.drivershours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsBridgeRegistersPluginAndInjectsBridgeScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());

        PageBridge page = new PageBridge(activity);
        JSONObject answer = page.call("isAvailable", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("available"));
        assertEquals("android", answer.getJSONObject("data").getString("platform"));

        // Runs main-looper work scheduled up to 25 seconds ahead, so scripts posted with a delay
        // are evaluated before lastScript is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(page.lastScript().contains("window.ArticNativeCardReader=p"));
    }
}
