// Stand-in for the ad SDK's AdView (the ad service is not rebuilt here): a plain view of the
// ad's size that says it holds an ad's place. It keeps the request it is given; no network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
  private final AdSize adSize;
  AdRequest request;

  /**
   * adUnitId is ignored here, whereas the SDK's AdView uses it to choose the ads it requests.
   */
  public AdView(Activity activity, AdSize adSize, String adUnitId) {
    super(activity);
    this.adSize = adSize;
    setText("Ad placeholder");
    setGravity(Gravity.CENTER);
    setTextColor(Color.BLACK);
    setBackgroundColor(Color.LTGRAY);
  }

  public void loadAd(AdRequest request) {
    this.request = request;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
  }
}
