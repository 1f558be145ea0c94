// Stand-in for the GCM client library's GCMBaseIntentService: the push service on the device can't
// be had here. It hands the push service's intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
  static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  /** The sender ids are the push service's to check. */
  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService");
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    String action = intent.getAction();
    // Unlike the GCM library, which calls onUnregistered for an unregistration reply, a
    // REGISTRATION carrying neither an id nor an error is ignored here.
    if (REGISTRATION.equals(action)) {
      String registrationId = intent.getStringExtra("registration_id");
      String error = intent.getStringExtra("error");
      if (registrationId != null) {
        GCMRegistrar.setRegistrationId(this, registrationId);
        onRegistered(this, registrationId);
      } else if (error != null) {
        onError(this, error);
      }
    } else if (RECEIVE.equals(action)) {
      onMessage(this, intent);
    }
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onError(Context context, String errorId);
}
