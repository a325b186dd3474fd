package co.uk.ralledex.drivershours;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the web page's part on Robolectric: posts plugin calls to Capacitor's androidBridge
 * interface as the page's JavaScript does, and reads the window.Capacitor.fromNative answers that
 * the bridge evaluates on the WebView.
 */
public final class PageBridge {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";
    private final WebView webView;
    private int lastCallbackId = 0;

    public PageBridge(MainActivity activity) {
        this.webView = activity.getBridge().getWebView();
    }

    /** Posts the call and returns its callbackId. */
    public String post(String method, String optionsJson) {
        // Ids count from 1 per PageBridge and are sent as strings, which is how the answer echoes
        // them back.
        String callbackId = String.valueOf(++lastCallbackId);
        // optionsJson is spliced in as raw JSON, not quoted; null gives {}.
        String message = "{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"ArticCardReader\",\"methodName\":\"" + method
                + "\",\"options\":" + (optionsJson == null ? "{}" : optionsJson) + "}";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        return callbackId;
    }

    /** Runs the main looper until the call's answer arrives; null when none comes in time. */
    public JSONObject answer(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // Runs queued main-looper work so the bridge can evaluate answers posted from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is seen, so an answer overwritten by a later script
            // before this poll is missed.
            String js = lastScript();
            if (js != null && js.startsWith(ANSWER_PREFIX)) {
                try {
                    // Strips the prefix and the final parenthesis:
                    // window.Capacitor.fromNative({...}) becomes {...}.
                    JSONObject answer = new JSONObject(js.substring(ANSWER_PREFIX.length(), js.length() - 1));
                    if (callbackId.equals(answer.optString("callbackId"))) {
                        return answer;
                    }
                } catch (JSONException e) {
                    // A malformed answer fails loudly instead of looking like a timeout.
                    throw new IllegalStateException(js, e);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and null returned, as for a timeout.
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Posts the call and waits for its answer. */
    public JSONObject call(String method, String optionsJson) {
        return answer(post(method, optionsJson), 10_000);
    }

    public String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
