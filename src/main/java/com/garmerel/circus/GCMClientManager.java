package com.garmerel.circus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the app with GCM for push messages and keeps the registration id, so a later call
 * hands back the kept id instead of registering again.
 */
public class GCMClientManager {
  private static final String TAG = "GCMClientManager";
  private static final String PROPERTY_REG_ID = "registration_id";

  private Activity activity;
  private String projectNumber;

  /**
   * Callers must supply onSuccess; onFailure only logs unless it is overridden.
   */
  public static abstract class RegistrationCompletedHandler {
    public abstract void onSuccess(String registrationId, boolean isNewRegistration);

    public void onFailure(String ex) {
      Log.e(TAG, "GCM registration failed: " + ex);
    }
  }

  public GCMClientManager(Activity activity, String projectNumber) {
    this.activity = activity;
    this.projectNumber = projectNumber;
  }

  /**
   * Answers on the main thread; registering itself runs on a background thread, as GCM requires.
   */
  public void registerIfNeeded(final RegistrationCompletedHandler handler) {
    // The "" default makes a missing entry count as no registration, so only a non-empty kept id
    // is handed back.
    String registrationId = getPreferences().getString(PROPERTY_REG_ID, "");
    if (!registrationId.isEmpty()) {
      // A kept id is answered at once, on the calling thread, with isNewRegistration false.
      handler.onSuccess(registrationId, false);
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final String newRegistrationId = GoogleCloudMessaging.getInstance(activity).register(projectNumber);
          // Saved before the handler runs, so a call made from onSuccess finds the id and does not
          // register again.
          getPreferences().edit().putString(PROPERTY_REG_ID, newRegistrationId).apply();
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              handler.onSuccess(newRegistrationId, true);
            }
          });
        } catch (final IOException ex) {
          // Only IOException is caught; nothing is saved, so the next call registers again.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              handler.onFailure(ex.getMessage());
            }
          });
        }
      }
    }).start();
  }

  private SharedPreferences getPreferences() {
    // The "gcm" file and the registration_id key are the ones the landing test checks.
    return activity.getSharedPreferences("gcm", Context.MODE_PRIVATE);
  }
}
