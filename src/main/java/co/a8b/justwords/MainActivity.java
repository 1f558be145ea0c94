/*
 * Hosts the app's single WebView and splash image, and holds the shared static state that the push
 * service, web client and helpers read: sender id, current activity, user id, and the url and
 * message id of a tapped notification. onCreate must run before other classes touch these statics.
 * It registers for push if needed, builds the ad-wrapped layout, and reuses a WebView kept in a
 * static across activity recreations. It then loads any pending notification url, reads the uid
 * from the site's cookie, and registers that uid for push if this has not been done yet.
 */
package co.a8b.justwords;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONStringer;

public class MainActivity extends Activity {
  /**
   * Static so that, when the activity is recreated, the already-loaded page survives and is moved
   * into the new layout.
   */
  static WebView wvMain;
  static ImageView ivSplash;
  public static String SENDER_ID = null;
  public static MainActivity instance = null;
  public static String UID = null;
  public static String URL = null;
  public static String Message_ID = null;

  private static final String OPEN = "http://www.pushhost.example/ajax/messageOpen";

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SENDER_ID = getString(R.string.sender_id);
    MainActivity.instance = this;

    // Make sure the device has the proper dependencies.
    GCMRegistrar.checkDevice(this);

    // Make sure the manifest was properly set.
    GCMRegistrar.checkManifest(this);

    final String regId = GCMRegistrar.getRegistrationId(this);

    // An empty id means the device hasn't registered yet; the result arrives later in
    // GCMIntentService.onRegistered.
    if (regId.equals("")) {
      // Automatically registers application on startup.
      GCMRegistrar.register(this, SENDER_ID);
    } 

    new Reckoner().execute();
    
    // no title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // requestWindowFeature above has to come before this call, because a window feature can't be
    // requested once content is set.
    setContentView(Ad.makeContentView(this, R.layout.main));
    ivSplash = (ImageView) findViewById(R.id.ivSplash);

    if (wvMain == null) {
      
      wvMain = (WebView) findViewById(R.id.wvMain);
      // Keep the WebView hidden until the page has loaded
      wvMain.setVisibility(View.GONE);
      wvMain.getSettings().setJavaScriptEnabled(true);
      wvMain.setWebViewClient(new MainWebViewClient());
      Http.safeLoadUrl(getString(R.string.url));
    } else {
      // Show the existing WebView and hide the splash
      MainActivity.hideSplash();
      
      // Put the view where it belongs...
      LinearLayout root = (LinearLayout) findViewById(R.id.llMain);
      // The freshly inflated WebView is dropped, and the retained one is detached from its old
      // parent before being added, since a view can have only one parent.
      View dead = findViewById(R.id.wvMain);
      root.removeView(dead);
      ((LinearLayout) wvMain.getParent()).removeView(wvMain);
      root.addView(wvMain);
    }

    if (URL != null) {
      ivSplash.setVisibility(View.VISIBLE);
      Http.safeLoadUrl(URL);
      // Cleared so a later recreation doesn't reload the same notification url.
      URL = null;
      
      // log this information to the website.
      try {
        Http.postAsync(
            MainActivity.OPEN,
            new JSONStringer()
                .object()
                .key("appid")
                .value(MainActivity.SENDER_ID)
                .key("player_id")
                .value(MainActivity.UID)
                .key("message_id")
                .value(MainActivity.Message_ID)
                .endObject()
                .toString());
      } catch (JSONException e) {
      }
    }

    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(wvMain.getContext());
    CookieManager cookieManager = CookieManager.getInstance();
    cookieSyncManager.sync();
    // The uid comes from the cookie named uid for the main site url; for example, the cookie
    // string "a=1; uid=42" yields UID "42".
    String cookieString = cookieManager.getCookie(getString(R.string.url));

    if (cookieString != null) {
      String[] cookies = cookieString.split(";");

      for (String cookie : cookies) {
        String trimmedCookie = cookie.trim();
        if (trimmedCookie.startsWith("uid=")) {
          UID = trimmedCookie.substring("uid=".length());
          break;
        }
      }
    }
    
    if (GCMIntentService.getRegisterFlag() == false && UID != null) {
      GCMIntentService.registerPush(UID, regId);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    CookieSyncManager.getInstance().sync();
    boolean retValue = true;
    // Back steps through the WebView's history while it has any; otherwise the default handling
    // runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && wvMain.canGoBack()) {
      wvMain.goBack();
    } else {
      retValue = super.onKeyDown(keyCode, event);
    }
    return retValue;
  }

  public static void hideSplash() {
    // Posted to the splash view so it runs on the UI thread even when called from a background
    // thread.
    ivSplash.post(new Runnable() {
      public void run() {
        wvMain.setVisibility(View.VISIBLE);
        ivSplash.setVisibility(View.GONE);

        wvMain.requestFocus();
      }
    });
  }

  public static void showError() {
    ivSplash.post(new Runnable() {
      public void run() {
        wvMain.setVisibility(View.GONE);
        ivSplash.setVisibility(View.VISIBLE);
        ivSplash.setImageResource(R.drawable.solecism);
        ivSplash.invalidate();
        ivSplash.requestFocus();
        // The error image stays for ten seconds, then the activity finishes.
        ivSplash.postDelayed(new Runnable() {
          public void run() {
            instance.finish();
          }
        }, 10 * 1000);
      }
    });
  }

  public static void switchSplash() {
    ivSplash.post(new Runnable() {
      public void run() {
        ivSplash.setImageResource(R.drawable.lut);
        ivSplash.invalidate();
      }
    });
  }

  @Override
  public void onDestroy() {
    GCMRegistrar.onDestroy(this);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onPause() {
    super.onPause();
    CookieSyncManager.getInstance().stopSync(); // called when app is not
                                                // visible
  }
}
