package com.garmerel.circus.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * Every call to the app's server goes through here; each endpoint name is appended to BASE_URL.
 */
public class RestClient {
  /**
   * The app's server: the stand-in server of stubs/server, on this machine.
   */
  private static final String BASE_URL = "http://127.0.0.1:8808/";

  /**
   * One client is shared by every request in the app.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    client.get(BASE_URL + url, params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    client.post(BASE_URL + url, params, responseHandler);
  }

  public static void postJSON(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
    // The entity is sent as the body with content type application/json; params are not used on
    // this path.
    client.post(context, BASE_URL + url, entity, "application/json", responseHandler);
  }
}
