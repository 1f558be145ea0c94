/*
 * Robolectric tests that run MainActivity and GCMIntentService against a PushHost HTTP server,
 * which is started fresh before each test and stopped after it. The app shares its views and push
 * state through statics, so each test begins by resetting them and clearing cookies. The helpers
 * split the work between threads. start and idle drive the main looper's clock, and awaitPost and
 * awaitTasks wait for background work. deliver acts as the push service and runs the intent
 * service by hand. Each test then checks what the WebView was asked to load, the splash drawable,
 * view visibility, and what the host logged or recorded.
 */
package co.a8b.justwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pushhost.PushHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The first URL the app is expected to load; assertions build page URLs and the uid cookie from
   * it.
   */
  static final String SITE = "http://www.pushhost.example/";

  /**
   * A fresh host for each test; tests that need a down site stop it and set this to null so that
   * stopHost does not stop it twice.
   */
  PushHost host;

  @Before
  public void startHost() throws Exception {
    // The app keeps its views and push state in statics, which outlive a test's activities.
    MainActivity.wvMain = null;
    MainActivity.UID = null;
    MainActivity.URL = null;
    MainActivity.Message_ID = null;
    // Clears any uid cookie that startAs set in an earlier test, so that the uid cannot leak into
    // the next one.
    CookieManager.getInstance().removeAllCookie();
    // The host binds a fixed port, so this would fail if the previous test's host were still
    // listening; stopHost runs after every test to prevent that.
    host = new PushHost();
  }

  @After
  public void stopHost() {
    if (host != null) {
      host.stop();
    }
  }

  static MainActivity start() {
    // setup() takes the activity through create, start and resume until it is visible, so its
    // onCreate work has run by the time this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void idle(int seconds) {
    // Advances the main looper's clock and runs the tasks that fall due; idle(0) runs only the
    // tasks already due.
    shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
  }

  /** Waits for another thread to post a task on the main looper. */
  static void awaitPost() throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // An empty queue reports a zero time. This polls up to 200 × 10 ms = 2 s, then returns without
    // error even if nothing was posted.
    for (int i = 0; i < 200 && looper.getNextScheduledTaskTime().isZero(); i++) {
      Thread.sleep(10);
    }
  }

  /** Waits for the AsyncTasks started so far: they run one after another. */
  static void awaitTasks() throws Exception {
    // A no-op task queued on the serial executor can only finish after every task queued before
    // it; a stall throws TimeoutException after 10 s. Posts that those tasks make to the main
    // looper still need idle().
    FutureTask<Void> done = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(done);
    done.get(10, TimeUnit.SECONDS);
  }

  static MainActivity startAs(String uid) {
    // The app is expected to take the uid from this site's cookie, as the registerPush and
    // reckoning assertions show.
    CookieManager.getInstance().setCookie(SITE, "uid=" + uid);
    return start();
  }

  /** Plays the push service: its broadcast goes through GCMBroadcastReceiver to GCMIntentService. */
  static void deliver(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(intent);
    // Delivers the broadcast. The receiver then starts a service intent.
    idle(0);
    Intent service;
    // Started intents are popped in order, so intents without a component (such as the implicit
    // REGISTER request) are skipped until the one addressed to GCMIntentService; the loop assumes
    // one was started.
    do {
      service = shadowOf(app).getNextStartedService();
    } while (service.getComponent() == null);
    // handleIntent runs onHandleIntent on the test thread, so the app's callbacks have finished
    // when deliver returns.
    Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
  }

  static Notification deliverMessage() {
    deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello")
        .putExtra("title", "News").putExtra("url", SITE + "page.html").putExtra("message_id", "m1"));
    // Notification id 1 is the id the app is expected to post under.
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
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
    // The content frame's first child is the activity's root layout: llMain comes first, with the
    // ad banner after it.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertSame(activity.findViewById(R.id.llMain), root.getChildAt(0));
    assertTrue(root.getChildAt(1) instanceof AdView);
  }

  @Test
  public void siteDownShowsErrorThenFinishes() {
    // The host is stopped before start so that the first page load fails; the null keeps stopHost
    // from stopping it again.
    host.stop();
    host = null;
    MainActivity activity = start();
    idle(0);

    assertEquals(R.drawable.solecism, splashImage());
    assertEquals(View.VISIBLE, MainActivity.ivSplash.getVisibility());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
    // The error image is up at t=0. At 9 s the activity is still open; one more second (10 s in
    // all) is expected to finish it.
    idle(9);
    assertFalse(activity.isFinishing());
    idle(1);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageErrorShowsError() {
    start();
    // The WebView loads nothing here, so the test calls the client's error callback directly, as
    // the engine would.
    client().onReceivedError(MainActivity.wvMain, WebViewClient.ERROR_CONNECT, "down", SITE);
    idle(0);

    assertEquals(R.drawable.solecism, splashImage());
    assertEquals(View.GONE, MainActivity.wvMain.getVisibility());
  }

  @Test
  public void pageFinishedShowsLutThenWebView() throws Exception {
    start();
    client().onPageFinished(MainActivity.wvMain, SITE);
    // The finish is expected to hand work to another thread that posts back; the clock is advanced
    // only after that post is queued.
    awaitPost();

    // At 2 s the lut image is expected while the WebView is still hidden; at 5 s in all the
    // WebView shows and the splash is gone.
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

    // A true result means the app handled the link itself, by loading it in the same WebView.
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
    // With two history entries, the first back press calls goBack once and the activity stays
    // open.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.dispatchKeyEvent(back);
    activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
    // The goBack count stays at 1, so there was nothing left to go back to; the second press is
    // expected to reach the activity and finish it.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void secondActivityTakesOverWebView() {
    start();
    WebView webView = MainActivity.wvMain;
    // wvMain is still set from the first activity, so the second is expected to reuse that WebView
    // instead of creating one.
    MainActivity second = start();
    idle(0);

    assertSame(webView, MainActivity.wvMain);
    ViewGroup layout = (ViewGroup) second.findViewById(R.id.llMain);
    assertSame(layout, webView.getParent());
    assertEquals(2, layout.getChildCount());
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertEquals(View.GONE, MainActivity.ivSplash.getVisibility());
  }

  @Test
  public void startPostsPlayerWhileGcmIdIsUnknown() throws Exception {
    MainActivity activity = startAs("alice");
    awaitTasks();

    // The expected text ends at regid= because no registration id has arrived yet; with no
    // registration, the flag is expected to stay false.
    assertTrue(host.log.contains("POST /registerPush device_type=Android&uid=alice&appid="
        + activity.getString(R.string.sender_id) + "&regid="));
    assertFalse(GCMIntentService.getRegisterFlag());
  }

  @Test
  public void gcmRegistrationIsKeptAndSentToHost() throws Exception {
    MainActivity activity = startAs("alice");
    // The first started service is GCMRegistrar's REGISTER request; it has to be read before
    // deliver pops the started services.
    Intent request = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
    assertEquals(activity.getString(R.string.sender_id), request.getStringExtra("sender"));

    // Acts as the push service's reply to that request.
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
        .putExtra("registration_id", "reg-1"));
    awaitTasks();
    assertEquals("reg-1", GCMRegistrar.getRegistrationId(activity));
    assertEquals("reg-1", host.registrations.get("alice"));
    assertTrue(GCMIntentService.getRegisterFlag());
  }

  @Test
  public void messageSendsReceiptAndNotifies() throws Exception {
    startAs("alice");
    Notification notification = deliverMessage();
    awaitTasks();

    assertEquals(List.of("m1"), host.received.get("alice"));
    assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void openedMessageLoadsItsPageAndPostsOpen() throws Exception {
    startAs("alice");
    Notification notification = deliverMessage();
    // Opens the activity with the notification's saved intent, as a tap on the notification would.
    Robolectric.buildActivity(MainActivity.class,
        shadowOf(notification.contentIntent).getSavedIntent()).setup();
    awaitTasks();

    assertEquals(SITE + "page.html", loaded());
    // The pending page URL is expected to be consumed once it has been loaded.
    assertEquals(null, MainActivity.URL);
    assertEquals(List.of("m1"), host.opened.get("alice"));
  }

  @Test
  public void reckoningLoadsAnsweredSitePageOnUiThread() throws Exception {
    startAs("alice");
    // With the flag set, each start is expected to ask /reckoning which page to show.
    GCMIntentService.setRegisterFlag(true);
    start();
    awaitTasks();
    // The host answers "OK" for a uid with no page, and the site stays loaded.
    assertEquals(SITE, loaded());

    host.pages.put("alice", SITE + "page.html");
    // Hold the reckoning until the activity is up, so that only the test idles the UI thread.
    CountDownLatch up = new CountDownLatch(1);
    // This task blocks the serial executor, so the reckoning task queued during start() cannot run
    // until countDown.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        up.await();
      } catch (InterruptedException e) {
      }
    });
    start();
    up.countDown();
    awaitTasks();
    assertEquals(SITE, loaded()); // the load waits for the UI thread
    idle(0);
    assertEquals(SITE + "page.html", loaded());

    // The host now answers with a page on another site, which the app is expected not to load;
    // page.html remains the last load.
    host.pages.put("alice", "http://elsewhere.example/");
    start();
    awaitTasks();
    idle(0);
    assertEquals(SITE + "page.html", loaded());
    assertTrue(host.log.contains("POST /reckoning {\"senderid\": \""
        + MainActivity.SENDER_ID + "\", \"uid\": \"alice\"}"));
  }

  @Test
  public void registerPushClearsFlagWhenHostIsDown() throws Exception {
    start();
    GCMIntentService.setRegisterFlag(true);
    // With the host gone, registerPush's POST fails, and the flag is expected to be cleared.
    host.stop();
    host = null;
    GCMIntentService.registerPush("alice", "reg-1");
    awaitTasks();

    assertFalse(GCMIntentService.getRegisterFlag());
  }
}
