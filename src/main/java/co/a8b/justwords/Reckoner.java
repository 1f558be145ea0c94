/*
 * Asks the server in the background where the WebView should go. When a uid is known and push
 * registration succeeded, it posts the sender id and uid as JSON. If the reply is a network url on
 * the same host as the main site, it loads that url into the WebView on the UI thread.
 */
package co.a8b.justwords;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class Reckoner extends AsyncTask<Void, Void, Void> {
  private static final String SERVER = "http://www.pushhost.example/reckoning";

  @Override
  protected Void doInBackground(Void... params) {
    try {
      if (MainActivity.UID != null) {
        if (GCMIntentService.getRegisterFlag() == true) {
          HttpResponse response = Http.post(
              SERVER,
              ("{'senderid': '" + MainActivity.SENDER_ID + "', 'uid': '" + MainActivity.UID + "'}")
                  .replace('\'', '"'));
          // Http.post returns null when the request failed
          if (response == null) {
            return null;
          }
          BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity()
              .getContent()));
          String line = "";
          String buf = "";
          while ((line = rd.readLine()) != null) {
            // Lines are joined without separators, so a multi-line reply becomes one string.
            buf += line;
          }
          rd.close();
          String site = MainActivity.instance.getString(R.string.url);
          // A reply of OK means the WebView stays where it is; a url on any other host is ignored
          // too.
          if (!buf.equals("OK") && URLUtil.isNetworkUrl(buf)
              && Uri.parse(site).getHost().equalsIgnoreCase(Uri.parse(buf).getHost())) {
            final String url = buf;
            MainActivity.wvMain.post(new Runnable() {
              public void run() {
                MainActivity.wvMain.loadUrl(url);
              }
            });
          }
        }
      }
    } catch (final ClientProtocolException e) {
    } catch (final IOException e) {
    }
    return null;
  }
}
