/*
 * Handles each incoming FCM message after the plugin base class has processed it. It stores the
 * raw data when backgroundState is on, migrates storage once, triggers the app-version report and,
 * until initData is set, runs the initial server sync. Then a user or group payload is merged into
 * local storage and every other payload goes to EventProcessor, after which a widget refresh is
 * queued when backgroundState is on.
 */
package nl.belrono;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import nl.belrono.storage.FcmStorage;
import nl.belrono.storage.GroupStorage;
import nl.belrono.storage.MigrateStorage;
import nl.belrono.storage.ParameterStorage;
import nl.belrono.storage.UserStorage;

import org.apache.cordova.firebase.FirebasePluginMessagingService;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseBelronoService extends FirebasePluginMessagingService {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);

    ParameterStorage parameterStorage = new ParameterStorage(this.getApplicationContext());
    // Defaults to true when the flag has never been stored.
    boolean backgroundState = parameterStorage.getBoolean("backgroundState", true);
    if (backgroundState) {
      new FcmStorage(this.getApplicationContext()).insert(message.getData());
    }
    if (!parameterStorage.has("migrated")) {
      MigrateStorage.migrate(this.getApplicationContext(), parameterStorage);
    }

    AppVersionUpdater.getInstance(this.getApplicationContext(), parameterStorage).send();

    EventProcessor processor = EventProcessor.withParameterStorage(this.getApplicationContext(), parameterStorage);

    UserStorage userStorage = null;
    GroupStorage groupStorage = null;
    // The storages created here are reused by the user and group branches below; otherwise those
    // branches create them on demand.
    if (!parameterStorage.getBoolean("initData")) {
      userStorage = new UserStorage(this.getApplicationContext());
      groupStorage = new GroupStorage(this.getApplicationContext());

      new InitData(this.getApplicationContext(), parameterStorage, userStorage, groupStorage, processor).init(false);
    }

    Map<String, String> msg = message.getData();
    // A message with a user key is never handled as a group or event message, even if it carries
    // those keys too.
    if (msg.containsKey("user")) {
      String data = msg.get("user");
      if (data != null && !data.isEmpty()) {
        try {
          JSONObject user = new JSONObject(data);
          // User payloads that carry deletedMemberGroupIds are skipped entirely; nothing is stored
          // for them.
          if (!user.has("deletedMemberGroupIds")) {
            if (userStorage == null) {
              userStorage = new UserStorage(this.getApplicationContext());
            }
            // Merge: pushed keys overwrite stored ones and absent keys keep their stored value, so
            // stored {id, name A, color x} plus pushed {id, name B} becomes {id, name B, color x}.
            JSONObject saved = userStorage.get(user.optString("id"));
            if (saved != null) {
              Iterator<String> iterator = user.keys();
              while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                  // A failing key is skipped so the rest of the merge still applies.
                  saved.put(key, user.get(key));
                } catch (JSONException e) {}
              }
              userStorage.insert(saved);
            } else {
              userStorage.insert(user);
            }
          }
        } catch (JSONException e) {
          // The raw payload is logged with the parse error; the message is otherwise dropped.
          this.logException(data, e);
        }
      }

    } else if (msg.containsKey("group")) {
      String data = msg.get("group");
      if (data != null && !data.isEmpty()) {
        try {
          JSONObject group = new JSONObject(data);
          if (groupStorage == null) {
            groupStorage = new GroupStorage(this.getApplicationContext());
          }
          JSONObject saved = groupStorage.get(group.optString("id"));
          if (saved != null) {
            Iterator<String> iterator = group.keys();
            while (iterator.hasNext()) {
              String key = iterator.next();
              try {
                saved.put(key, group.get(key));
              } catch (JSONException e) {}
            }
            groupStorage.insert(saved);
          } else {
            groupStorage.insert(group);
          }
        } catch (JSONException e) {
          this.logException(data, e);
        }
      }

    } else {
      // Every other payload is passed unchanged to the processor.
      processor.onMessageReceived(msg);
    }

    if (backgroundState) {
      try {
        // queue a refresh of the home-screen widget
        WidgetRefreshHandler.getInstance().schedule(this.getApplicationContext());
      } catch(Exception e) {
        this.logException("queue widget reload failed", e);
      }
    }
  }

  /**
   * Adds the text as a log line before recording the exception so both appear in the same crash
   * report.
   */
  private void logException(String text, Exception e) {
    FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
    fc.log(text);
    fc.recordException(e);
  }

}
