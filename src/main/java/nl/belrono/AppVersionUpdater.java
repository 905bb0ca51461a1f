/*
 * Reports the device model, Android release and device id to the API once per app version,
 * together with the Firebase messaging token. The constructor loads id, token and host only when
 * the stored APP_VERSION differs from the build's version name; otherwise they stay null and
 * send() does nothing. send() prepares a POST connection, waits for the FCM token callback to add
 * a header, then writes the body on a new thread, and a 200 response stores the current version so
 * later instances skip the call.
 */
package nl.belrono;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.belrono.storage.ParameterStorage;

public class AppVersionUpdater {

  private final ParameterStorage parameterStorage;
  /**
   * Stays null unless the version check in the constructor passed; send() relies on that to return
   * early.
   */
  private String uuid;
  private String TOKEN;
  private String HOST;

  AppVersionUpdater(Context applicationContext, ParameterStorage parameterStorage) {
    this.parameterStorage = parameterStorage;
    String v = parameterStorage.getString("APP_VERSION");
    if (v == null || !v.equals(BuildConfig.VERSION_NAME)) {
      this.uuid = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      this.TOKEN = parameterStorage.getString("TOKEN");
      this.HOST = parameterStorage.getString("API_ENDPOINT", "https://app.planner.example/b");
    }
  }

  public static AppVersionUpdater getInstance(Context applicationContext, ParameterStorage parameterStorage) {
    return new AppVersionUpdater(applicationContext, parameterStorage);
  }

  public void send() {
    try {
      if (this.TOKEN == null || this.uuid == null) return;

      String data = "platform=android&model="+ Build.MODEL + "&uuid=" + this.uuid + "&version=" + Build.VERSION.RELEASE;
      byte[] postData = data.getBytes(StandardCharsets.UTF_8);

      // The authentication token travels in the query string while the device details go in the
      // form body.
      URL url = new URL(this.HOST + "/json/firebase-token?authentication_token=" + this.TOKEN);
      final HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setConnectTimeout(30 * 1000);
      con.setReadTimeout(30 * 1000);
      con.setDoOutput(true);
      con.setInstanceFollowRedirects(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      con.setRequestProperty("charset", "utf-8");
      con.setRequestProperty("Content-Length", Integer.toString(postData.length));
      con.setRequestProperty("appVersion", BuildConfig.VERSION_NAME);
      con.setRequestProperty("platform", "android");
      con.setRequestProperty("lang", parameterStorage.getString("LANG_CODE", "nl"));
      con.setUseCaches(false);

      // Headers can only be added before the output stream is opened, so the body is written
      // inside this callback, after the token header has been set.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        try {
          if (task.isSuccessful() || task.getException() == null) {
            // getResult() can throw when the task failed; the catch lets the request go out
            // without the fcmToken header.
            con.setRequestProperty("fcmToken", task.getResult());
          }
        } catch (Exception e) {
        }

        new Thread(() -> {
          try {
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(data);

            writer.flush();
            writer.close();
            os.close();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
              parameterStorage.insert("APP_VERSION", BuildConfig.VERSION_NAME);
            }
          } catch (Exception e) {
          }
        }).start();

      });

    } catch (Exception e) {
    }
  }

}
