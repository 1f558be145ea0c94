/*
 * Wraps an activity's inflated layout and a banner ad in one vertical LinearLayout, so callers can
 * pass the result straight to setContentView. The ad request is built and starts loading before
 * the layout exists. The ad is added last, so it sits below the content.
 */
package co.a8b.justwords;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Ad {
  /**
   * Create a linear layout, add the incoming view and the ad view. Returns the
   * linear layout.
   * 
   * @param activity
   *          The activity to which this content will be tied
   * @param contentId
   *          The resource id for the main content view.
   * @return The complete view w/ ads.
   * 
   */
  public static View makeContentView(Activity activity, int contentId) {
    AdView adView = new AdView(activity, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");

    AdRequest adRequest = new AdRequest();
    // The emulator and two fixed devices are registered as test devices, so those receive test ads
    // instead of live ones.
    adRequest.addTestDevice("1500671E5B52514E3CF989809D8B5904");
    adRequest.addTestDevice("B42CDC53C15426491518AD4952289BBC");
    adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
    adView.loadAd(adRequest);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 lets the content take all vertical space left over after the
    // wrap-content ad, which keeps the banner at the bottom.
    LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
    LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    adParams.setMargins(0, 0, 0, 0);
    lps.setMargins(0, 0, 0, 0);
    // Inflating with a null parent means the layout's own root layout params are ignored, and the
    // params passed to addView below apply instead.
    View mainView = ((LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(contentId,
        null);
    root.addView(mainView, lps);
    root.addView(adView, adParams);
    return root;
  }
}
