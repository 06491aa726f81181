/*
 * Splash screen that waits two seconds and then opens EventSelectActivity, and on early runs
 * registers the device for push messages. Registration runs only while the "setting" preferences
 * lack the notificationToken key. That key is written only after the server accepts the token, so
 * a failed upload is retried on the next launch. The delayed start is posted in onResume and
 * removed in onPause, so leaving the screen cancels it and coming back restarts the full delay.
 */
package com.garmerel.circus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garmerel.circus.activity.main.EventSelectActivity;
import com.garmerel.circus.model.UserAccount;
import com.garmerel.circus.network.RestClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LandingActivity extends BaseActivity {

  private Handler handler;

  private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_landing);

    //check push token
    if (!getSharedPreferences("setting",
        Context.MODE_PRIVATE).contains("notificationToken")) {
      setupGCMClientManager();
    }

    // Created here because onResume, which runs after onCreate, posts to it.
    handler = new Handler();
  }

  @Override
  protected void onResume() {
    super.onResume();

    handler.postDelayed(startMainActivityTask, 2000);
  }

  @Override
  protected void onPause() {
    super.onPause();
    handler.removeCallbacks(startMainActivityTask);
  }

  private Runnable startMainActivityTask= new Runnable() {
    public void run() {
      Intent intent = new Intent(LandingActivity.this, EventSelectActivity.class);
      startActivity(intent);
      // finish removes the splash screen, so Back from the next screen does not return to it.
      finish();
    }
  };

  private void setupGCMClientManager(){
    //step 1, create
    GCMClientManager pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);

    //step 2, register
    pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
      @Override
      public void onSuccess(String registrationId, boolean isNewRegistration) {

        Log.d("Registration id", "obtained");


        RequestParams params = new RequestParams();
        // With no signed-in user, the token is sent under the literal id NO_USER.
        params.put("userId", UserAccount.currentUser(LandingActivity.this)!=null?UserAccount.currentUser(LandingActivity.this).getUserId():"NO_USER");
        params.put("pushToken", registrationId);
        params.put("os", "android");
        params.put("isDev", "0");

        RestClient.post("setPushToken", params, new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("LandingActivity", "success setPushToken: " + response.toString());

            SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            // onCreate checks only that the key is present; the stored value is just a marker.
            editor.putString("notificationToken", "1");
            editor.apply();
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Nothing is stored on failure, so registration runs again on the next launch.
            Log.d("LandingActivity", "fail to setPushToken: " + errorResponse);
          }
        });
      }

      @Override
      public void onFailure(String ex) {
        super.onFailure(ex);
      }
    });
  }
}
