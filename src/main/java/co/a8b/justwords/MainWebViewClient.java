/*
 * Keeps every link inside the app's WebView and drives the splash sequence. When a page finishes
 * loading without an error, the splash image shows for two seconds, switches image for three more,
 * and then the WebView is revealed. An error shows MainActivity's error screen instead.
 */
package co.a8b.justwords;

import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainWebViewClient extends WebViewClient {
  /**
   * Set by onReceivedError and reset after each finished page, so only the load that failed skips
   * the splash sequence.
   */
  private boolean failed = false;

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // With this call, all links will be pushed to our
    // main page so that it can render.
    view.loadUrl(url);
    return true;
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    failed = true;
    MainActivity.showError();
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (!failed) {
      (new HideSplash()).start();
    }
    failed = false;
    CookieSyncManager.getInstance().sync();
  }

  protected class HideSplash extends Thread {

    @Override
    public void run() {
      // Pause the background for 2 seconds, then show the IP.
      MainActivity.ivSplash.postDelayed(new Runnable() {

        @Override
        public void run() {
          MainActivity.switchSplash();

          // Pause the IP for 3 seconds, then switch to the main view.
          MainActivity.ivSplash.postDelayed(new Runnable() {

            @Override
            public void run() {
              MainActivity.hideSplash();
            }
          }, 3 * 1000);
        }
      }, 2 * 1000);
    }
  }
}
