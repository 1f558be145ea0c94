// Stand-in for the GCM client library's GCMRegistrar: the push service on the device can't be had
// here. It sends the registration request and keeps the id that the service's answer brought.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
  private static final String REQUEST_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
  private static final String PREFERENCES = "com.google.android.gcm";
  private static final String REGISTRATION_ID = "regId";

  private GCMRegistrar() {
  }

  /** Nothing to check: the stand-in needs no push service on the device. */
  public static void checkDevice(Context context) {
  }

  /** Fails when the manifest does not declare the app's C2D_MESSAGE permission. */
  public static void checkManifest(Context context) {
    String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
    try {
      context.getPackageManager().getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Application does not define permission " + permission);
    }
  }

  /** The id kept from the last registration, or "" before one. */
  public static String getRegistrationId(Context context) {
    // The library also drops the stored id when the app's version code changes; this stub keeps it
    // across versions.
    return preferences(context).getString(REGISTRATION_ID, "");
  }

  static void setRegistrationId(Context context, String registrationId) {
    preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
  }

  /** Asks the push service for an id; its answer comes as a REGISTRATION broadcast. */
  public static void register(Context context, String... senderIds) {
    Intent intent = new Intent(REQUEST_REGISTRATION);
    intent.setPackage("com.google.android.gsf");
    // The library puts a PendingIntent under "app"; this stub puts the package name instead.
    intent.putExtra("app", context.getPackageName());
    intent.putExtra("sender", TextUtils.join(",", senderIds));
    context.startService(intent);
  }

  /** Nothing is held for the activity. */
  public static void onDestroy(Context context) {
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
