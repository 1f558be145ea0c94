/*
 * Small HTTP helpers built on Apache HttpClient: a blocking UTF-8 POST that returns null on any
 * failure, a status check that decides whether a url goes into MainActivity's WebView or the error
 * screen shows, and postAsync, which runs the POST on an AsyncTask and discards the response.
 */
package co.a8b.justwords;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Http {
  public static HttpResponse post(String url, String json) {
    try {
      // Create a new HttpClient and Post Header
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(url);
      httppost.setEntity(new StringEntity(json, "UTF-8"));

      // Execute HTTP Post Request
      return httpclient.execute(httppost);
    } catch (final UnsupportedEncodingException uee) {
    } catch (final ClientProtocolException e) {
    } catch (final IOException e) {
    }
    // Every caught failure falls through to here, so callers must treat null as a failed request.
    return null;
  }

  /**
   * Determine if the URL is ok, and only if it is, ask the webview to load the
   * URL.
   * 
   * @param url
   */
  public static void safeLoadUrl(String url) {
    // The check issues a full GET, so the page is fetched once here and again by the WebView. Any
    // final status other than 200, or -1 from a failure, shows the error screen.
    if (Http.head(url) == HttpStatus.SC_OK) {
      MainActivity.wvMain.loadUrl(url);
    } else {
      MainActivity.showError();
    }
  }

  /**
   * return the HTTP response code for a GET request. -1 on failure
   * 
   * @param url
   *          The URL to access
   * @return The status code, or -1 on failure
   */
  public static int head(String url) {
    try {
      HttpClient client = new DefaultHttpClient();
      // Any exception, including a malformed url, maps to -1 rather than propagating.
      HttpUriRequest request = new HttpGet(url);
      HttpResponse response = client.execute(request);
      client.getConnectionManager().shutdown();
      return response.getStatusLine().getStatusCode();
    } catch (Exception e) {
      return -1;
    }
  }

  public static void postAsync(String url, String json) {
    new Poster().execute(url, json);
  }

  static class Poster extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... p) {
      // Params are url and then body; with no params nothing is sent.
      if (p.length != 0) {
        Http.post(p[0], (p.length > 1 ? p[1] : null));
      }
      return null;
    }
  }
}
