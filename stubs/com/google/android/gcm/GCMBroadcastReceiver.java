// Stand-in for the GCM client library's GCMBroadcastReceiver: the push service on the device can't
// be had here. It hands the push service's broadcasts to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Intent service = new Intent(intent);
    service.setClassName(context, context.getPackageName() + ".GCMIntentService");
    // The service is started without the wake lock that the library's receiver takes.
    context.startService(service);
  }
}
