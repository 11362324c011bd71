/*
 * Process-wide cache of the last startup state and chat list, tagged with the user id that was
 * current when they were stored. Reads return data only for that same user and only within 20
 * seconds of the write. State can be read many times, but chats are handed out once.
 */
package ru.selvilor.app;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONObject;

final class StartupData {
  private static String owner = "";
  private static String state = "";
  private static String chats = "";
  private static long at;
  static synchronized void put(Context c, JSONObject s, JSONObject ch) {
    String me = Api.prefs(c).getString("user_id", "");
    // Старый список чатов не имеет права пережить смену пользователя.
    if (!owner.equals(me)) chats = "";
    owner = me; state = s.toString();
    // For the same user, a null chat list keeps what is already cached.
    if (ch != null) chats = ch.toString(); at = SystemClock.elapsedRealtime();
  }
  private static boolean valid(Context c) {
    return !owner.isEmpty() && owner.equals(Api.prefs(c).getString("user_id", ""))
      && SystemClock.elapsedRealtime() - at < 20_000;
  }
  static synchronized JSONObject state(Context c) {
    try { return valid(c) && !state.isEmpty() ? new JSONObject(state) : null; }
    catch (Exception e) { return null; }
  }
  static synchronized JSONObject takeChats(Context c) {
    try {
      if (!valid(c) || chats.isEmpty()) return null;
      JSONObject j = new JSONObject(chats); chats = ""; return j;
    } catch (Exception e) { return null; }
  }
}
