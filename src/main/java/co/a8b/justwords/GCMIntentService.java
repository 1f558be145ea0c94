/*
 * Handles push-messaging callbacks. On registration it sends the registration id and
 * MainActivity.UID to the push server in the background, and records the result in a preference
 * flag that MainActivity and Reckoner read. On each incoming message it stores the url and message
 * id in MainActivity's statics, posts a receipt asynchronously, and shows a notification that
 * reopens MainActivity, whose onCreate then loads the stored url. The preference helpers go
 * through MainActivity.instance, so MainActivity.onCreate must have run first.
 */
package co.a8b.justwords;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONStringer;

public class GCMIntentService extends GCMBaseIntentService {
  private static final String PUSH_SERVER = "http://www.pushhost.example/registerPush";
  private static final String RECEIPT = "http://www.pushhost.example/ajax/messageReceipt";
  private static final String PUSH_KEY = "push_registered";

  private static final int HELLO_ID = 1;

  public GCMIntentService() {
    // SENDER_ID is only set in MainActivity.onCreate and starts as null, so the activity has to be
    // created before this service is constructed.
    super(MainActivity.SENDER_ID);
  }

  /**
   * Method called on device registered
   **/
  @Override
  protected void onRegistered(Context context, String registrationId) {
    // Without a uid the server call is skipped; MainActivity.onCreate registers later, once it
    // reads the uid cookie and finds the flag unset.
    if (MainActivity.UID != null) {
      registerPush(MainActivity.UID, registrationId);
    }
  }

  public static void registerPush(String uid, String registrationId) {
    new RegisterPush().execute(uid, registrationId);
  }

  static String convertStreamToString(InputStream is, String encoding) {
    String str;
    try {
      // The \A delimiter matches only at the start of input, so next() returns the whole stream as
      // one token; an empty stream throws NoSuchElementException, which yields an empty string.
      java.util.Scanner s = new java.util.Scanner(is, encoding).useDelimiter("\\A");
      str = s.next();
    } catch (NoSuchElementException e) {
      str = "";
    }
    return str;
  }

  static void setRegisterFlag(boolean flag) {
    // The flag lives in MainActivity's private preferences, so instance must already be set.
    SharedPreferences prefs = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(PUSH_KEY, flag);
    edit.commit();
  }

  public static boolean getRegisterFlag() {
    SharedPreferences prefs = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
    // Defaults to false, so a fresh install counts as unregistered.
    return prefs.getBoolean(PUSH_KEY, false);
  }

  /**
   * Method called on device un registered
   * */
  @Override
  protected void onUnregistered(Context context, String registrationId) {
  }

  /**
   * Method called on Receiving a new message
   * */
  @Override
  protected void onMessage(Context context, Intent intent) {
    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Displays a notification message.
    String message = intent.getStringExtra("message");
    String title = intent.getStringExtra("title");
    // These statics hand the message's target to MainActivity.onCreate, which loads URL and then
    // clears it; a newer message overwrites one not yet opened.
    MainActivity.URL = intent.getStringExtra("url");
    MainActivity.Message_ID = intent.getStringExtra("message_id");

    // A JSONException while building the receipt is swallowed, so no receipt is sent but the
    // notification still shows.
    try {
      Http.postAsync(
          RECEIPT,
          new JSONStringer().object().key("appid").value(MainActivity.SENDER_ID).key("player_id")
              .value(MainActivity.UID).key("message_id").value(MainActivity.Message_ID).endObject()
              .toString());
    } catch (JSONException e) {
    }

    long when = System.currentTimeMillis();

    Notification notification = new Notification(R.drawable.ic_launcher, message, when);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
        MainActivity.class), 0);
    notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
    notification.defaults = Notification.DEFAULT_ALL;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    // A fixed id means each new message replaces the previous notification instead of adding
    // another; auto-cancel removes it once tapped.
    mNM.notify(HELLO_ID, notification);
  }

  /**
   * Method called on error
   * */
  @Override
  protected void onError(Context context, String errorId) {
  }

  /**
   * Expects uid and then registration id as its two params.
   */
  static class RegisterPush extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... p) {
      // Create a new HttpClient and Post Header
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(PUSH_SERVER);
      String uid = p[0];
      String rid = p[1];

      try {
        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("device_type", "Android"));
        nameValuePairs.add(new BasicNameValuePair("uid", uid.trim()));
        nameValuePairs.add(new BasicNameValuePair("appid", MainActivity.SENDER_ID));
        nameValuePairs.add(new BasicNameValuePair("regid", rid));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Execute HTTP Post Request
        HttpResponse response = httpclient.execute(httppost);
        String text = convertStreamToString(response.getEntity().getContent(), "UTF-8");
        httpclient.getConnectionManager().shutdown();

        // Only a body of exactly OK sets the flag. Any other reply leaves it unchanged, while
        // network errors clear it.
        if (text.equals("OK")) {
          setRegisterFlag(true);
        }
      } catch (ClientProtocolException e) {
        setRegisterFlag(false);
      } catch (IOException e) {
        setRegisterFlag(false);
      }
      return null;
    }
  }
}
