package co.a8b.justwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pushhost.PushHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final String SITE = "http://www.pushhost.example/";

  PushHost host;

  @Before
  public void startHost() throws Exception {
    // The app keeps its views and push state in statics, which outlive a test's activities.
    MainActivity.wvMain = null;
    MainActivity.UID = null;
    MainActivity.URL = null;
    MainActivity.Message_ID = null;
    host = new PushHost();
  }

  @After
  public void stopHost() {
    if (host != null) {
      host.stop();
    }
  }

  static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
  }

  /** Waits for another thread to post a task on the main looper. */
  static void awaitPost() throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int i = 0; i < 200 && looper.getNextScheduledTaskTime().isZero(); i++) {
      Thread.sleep(10);
    }
  }

  static String loaded() {
    return shadowOf(MainActivity.wvMain).getLastLoadedUrl();
  }

  static WebViewClient client() {
    return shadowOf(MainActivity.wvMain).getWebViewClient();
  }

  static int splashImage() {
    return shadowOf(MainActivity.ivSplash.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void startLoadsSiteBehindSplashWithAdBelow() {
    MainActivity activity = start();

    assertEquals(SITE, loaded());
    assertEquals(View.VISIBLE, MainActivity.ivSplash.getVisibility());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertSame(activity.findViewById(R.id.llMain), root.getChildAt(0));
    assertTrue(root.getChildAt(1) instanceof AdView);
  }

  @Test
  public void siteDownShowsErrorThenFinishes() {
    host.stop();
    host = null;
    MainActivity activity = start();
    idle(0);

    assertEquals(R.drawable.solecism, splashImage());
    assertEquals(View.VISIBLE, MainActivity.ivSplash.getVisibility());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
    idle(9);
    assertFalse(activity.isFinishing());
    idle(1);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageErrorShowsError() {
    start();
    client().onReceivedError(MainActivity.wvMain, WebViewClient.ERROR_CONNECT, "down", SITE);
    idle(0);

    assertEquals(R.drawable.solecism, splashImage());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
  }

  @Test
  public void pageFinishedShowsLutThenWebView() throws Exception {
    start();
    client().onPageFinished(MainActivity.wvMain, SITE);
    awaitPost();

    idle(2);
    assertEquals(R.drawable.lut, splashImage());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
    idle(3);
    assertEquals(View.VISIBLE, MainActivity.wvMain.getVisibility());
    assertEquals(View.GONE, MainActivity.ivSplash.getVisibility());
  }

  @Test
  public void linkLoadsInWebView() {
    start();

    assertTrue(client().shouldOverrideUrlLoading(MainActivity.wvMain, SITE + "page.html"));
    assertEquals(SITE + "page.html", loaded());
  }

  @Test
  public void backGoesBackInWebViewElseToActivity() {
    MainActivity activity = start();
    WebView webView = MainActivity.wvMain;
    // The engine's part: two pages in the history.
    shadowOf(webView).pushEntryToHistory(SITE);
    shadowOf(webView).pushEntryToHistory(SITE + "page.html");

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    activity.dispatchKeyEvent(back);
    activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.dispatchKeyEvent(back);
    activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void secondActivityTakesOverWebView() {
    start();
    WebView webView = MainActivity.wvMain;
    MainActivity second = start();
    idle(0);

    assertSame(webView, MainActivity.wvMain);
    ViewGroup layout = (ViewGroup) second.findViewById(R.id.llMain);
    assertSame(layout, webView.getParent());
    assertEquals(2, layout.getChildCount());
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertEquals(View.GONE, MainActivity.ivSplash.getVisibility());
  }
}
