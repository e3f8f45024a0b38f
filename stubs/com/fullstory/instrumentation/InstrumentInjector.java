// Stand-in for FullStory's instrumentation runtime (com.fullstory:instrumentation-full, not served): the calls its
// Gradle plugin writes into the code keep working; logs go to android.util.Log and OkHttp gets a network interceptor.
package com.fullstory.instrumentation;

import android.util.Log;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class InstrumentInjector {
  private InstrumentInjector() {}

  public static int log_v(String tag, String msg) { return Log.v(tag, String.valueOf(msg)); }
  public static int log_v(String tag, String msg, Throwable tr) { return Log.v(tag, String.valueOf(msg), tr); }
  public static int log_d(String tag, String msg) { return Log.d(tag, String.valueOf(msg)); }
  public static int log_d(String tag, String msg, Throwable tr) { return Log.d(tag, String.valueOf(msg), tr); }
  public static int log_i(String tag, String msg) { return Log.i(tag, String.valueOf(msg)); }
  public static int log_i(String tag, String msg, Throwable tr) { return Log.i(tag, String.valueOf(msg), tr); }
  public static int log_w(String tag, String msg) { return Log.w(tag, String.valueOf(msg)); }
  public static int log_w(String tag, String msg, Throwable tr) { return Log.w(tag, String.valueOf(msg), tr); }
  public static int log_e(String tag, String msg) { return Log.e(tag, String.valueOf(msg)); }
  public static int log_e(String tag, String msg, Throwable tr) { return Log.e(tag, String.valueOf(msg), tr); }

  /** Adds a network interceptor that logs each exchange (method, URL, status). */
  public static OkHttpClient.Builder okhttp_addNetworkInterceptor(OkHttpClient.Builder builder) {
    return builder.addNetworkInterceptor(chain -> {
      Response response = chain.proceed(chain.request());
      Log.d("OkHttp", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
      return response;
    });
  }
}
