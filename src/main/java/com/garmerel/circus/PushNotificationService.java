/*
 * Turns each incoming cloud message into a system notification. Its text is the message's
 * "content" value and its title is the app name.
 */
package com.garmerel.circus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationService extends GcmListenerService {

  @Override
  public void onMessageReceived(String from, Bundle data) {
    super.onMessageReceived(from, data);
    String message = data.getString("content");

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Android M and later use a separate notification icon.
    Notification notification = new NotificationCompat.Builder(this)
        .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? R.mipmap.ic_launcher_notification : R.mipmap.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(message)
        .build();
    // Every message uses id 1, so each new notification replaces the previous one instead of
    // adding another.
    notificationManager.notify(1, notification);
  }
}
