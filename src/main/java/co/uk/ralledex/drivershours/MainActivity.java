/*
 * Registers the card reader plugin with the Capacitor bridge and repeatedly injects a script that
 * exposes it to web code as window.ArticNativeCardReader. Injection is scheduled on create and on
 * each resume, first waiting for the WebView, then running at once and at staggered delays up to
 * 20 seconds; the script sets the global only once per page.
 */
package co.uk.ralledex.drivershours;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import co.uk.ralledex.drivershours.cardreader.ArticCardReaderPlugin;

public class MainActivity extends BridgeActivity {

  /**
   * Exposes the ArticCardReader plugin as window.ArticNativeCardReader and fires
   * 'artic-native-bridge-ready' once it is available.
   */
  private static final String NATIVE_BRIDGE_JS =
      "(function(){try{var p=window.Capacitor&&window.Capacitor.Plugins&&window.Capacitor.Plugins.ArticCardReader;"
          + "if(p&&!window.ArticNativeCardReader){window.ArticNativeCardReader=p;"
          + "document.dispatchEvent(new CustomEvent('artic-native-bridge-ready'));}"
          + "return !!(p||window.ArticNativeCardReader);}catch(e){return false;}})();";

  private final Handler bridgeHandler = new Handler(Looper.getMainLooper());
  /**
   * One shared runnable, so every queued copy is removed together in onDestroy.
   */
  private final Runnable bridgeInjection =
      new Runnable() {
        @Override
        public void run() {
          WebView wv = getBridge() != null ? getBridge().getWebView() : null;
          if (wv != null) {
            wv.evaluateJavascript(NATIVE_BRIDGE_JS, null);
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge and loads its plugins.
    registerPlugin(ArticCardReaderPlugin.class);
    super.onCreate(savedInstanceState);
    scheduleBridgeInjection();
  }

  @Override
  public void onResume() {
    super.onResume();
    scheduleBridgeInjection();
  }

  @Override
  public void onDestroy() {
    // Queued injections and WebView polls are dropped, so none runs on or holds a destroyed
    // activity.
    bridgeHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void scheduleBridgeInjection() {
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) {
      // Polls every 150 ms until the bridge has a WebView.
      bridgeHandler.postDelayed(this::scheduleBridgeInjection, 150);
      return;
    }
    wv.post(bridgeInjection);
    // Retry a few times while the page and plugins finish loading.
    long[] delays = {150, 400, 900, 2000, 4500, 8000, 12000, 20000};
    // Each delay counts from this call, not from the previous run, so the last run comes 20 s
    // after scheduling.
    for (long d : delays) {
      bridgeHandler.postDelayed(bridgeInjection, d);
    }
  }
}
