/*
 * Reuses a push host that is already listening, or starts its own and stops it at the end. It
 * drives MainActivity through AppTest's helpers, prints the screen twice, and stands in for the
 * missing rendering by reporting the page as finished.
 */
package co.a8b.justwords;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.AdView;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushhost.PushHost;

/**
 * The start: `mvn -q test -Dtest=Launch` runs MainActivity in Robolectric, its host, against the
 * push host stand-in, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    // A host that is already running, for instance one started through PushHost.main, is neither
    // started again nor stopped here.
    PushHost host = running() ? null : new PushHost();
    try {
      MainActivity activity = AppTest.start();
      print("started", activity);
      // Robolectric's WebView renders nothing: do the engine's part, report the page finished.
      String url = AppTest.loaded();
      // The URL is null when the WebView was never asked to load anything; in that case there is
      // no page finish to report.
      if (url != null) {
        AppTest.client().onPageFinished(MainActivity.wvMain, url);
        AppTest.awaitPost();
      }
      AppTest.idle(5);
      print("5 s after the page finished", activity);
    } finally {
      if (host != null) {
        host.stop();
      }
    }
  }

  private static boolean running() {
    try (Socket socket = new Socket("127.0.0.1", PushHost.PORT)) {
      return true;
    } catch (java.io.IOException e) {
      return false;
    }
  }

  private static void print(String when, MainActivity activity) {
    ImageView splash = MainActivity.ivSplash;
    String image = splash.getVisibility() != View.VISIBLE ? "nothing (hidden)"
        : activity.getResources().getResourceEntryName(AppTest.splashImage());
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    // Relies on the root layout's second child being the ad, as AppTest's start test asserts.
    View ad = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    System.out.println(when + ":\n  splash image view shows " + image
        + "\n  WebView " + (MainActivity.wvMain.getVisibility() == View.VISIBLE ? "shows" : "hidden")
        + ", asked to load " + AppTest.loaded()
        + "\n  under it: " + (ad instanceof AdView ? "the ad banner, " + ((AdView) ad).getText() : "no ad"));
  }
}
