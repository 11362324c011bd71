/*
 * Holds one process-wide map of contact names in static volatile fields, filled by read from the
 * phone entries of the contacts provider. ensureLoaded rereads only when the copy is stale or the
 * permission state changed, cached looks a number up in the current map, and load runs read on a
 * new thread and hands the map to the activity on its UI thread. The other helpers pass through to
 * ContactLabels and PhoneNumbers.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

// Maps normalized phone numbers to names from the on-device address book.
final class RecipientNames {
  private static volatile Map<String, String> names = Collections.emptyMap();
  private static volatile long readAt;
  private static volatile boolean readGranted;

  static void ensureLoaded(Context context) {
    boolean granted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
    long age = SystemClock.elapsedRealtime() - readAt;
    // Rereads when nothing has been read yet (readAt 0), when the last read is a minute old or
    // more, or when the permission changed since it.
    if (age < 60_000L && readAt != 0 && granted == readGranted) return;
    read(context);
  }

  static String fold(String value) { return ContactLabels.fold(value); }
  static boolean matches(String haystack, String... needles) {
    return ContactLabels.matches(haystack, needles);
  }

  static String display(String handle, String account, String number) {
    return ContactLabels.display("auto", "", handle, account, number);
  }

  static String alias(Map<String, String> source, String number) {
    return source.getOrDefault(PhoneNumbers.normalize(number), "");
  }

  static String cached(Context context, String number) {
    boolean granted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
    // Without permission the map is ignored, even if it still holds names from an earlier grant.
    return granted ? alias(names, number) : "";
  }

  /**
   * synchronized runs reloads one at a time; readers take no lock, since names is replaced whole
   * by a new unmodifiable map.
   */
  static synchronized Map<String, String> read(Context context) {
    Map<String, String> values = new HashMap<>();
    boolean granted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
    if (granted) {
      try (Cursor cursor = context.getContentResolver().query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
              ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
          null, null, null)) {
        while (cursor != null && cursor.moveToNext()) {
          String number = PhoneNumbers.normalize(cursor.getString(0));
          String name = cursor.getString(1);
          if (!number.isEmpty() && name != null && !name.trim().isEmpty())
            values.merge(number, name, (old, incoming) -> old.contains(incoming)
                ? old : old + " · " + incoming);
        }
      } catch (Exception ignored) {
        // Provider failures keep whatever names were read so far.
      }
    }
    // Without permission this stores an empty map, which drops names read under an earlier grant.
    names = Collections.unmodifiableMap(values);
    readGranted = granted;
    readAt = SystemClock.elapsedRealtime();
    return names;
  }

  static void load(Activity activity, Consumer<Map<String, String>> onLoaded) {
    Context context = activity.getApplicationContext();
    new Thread(() -> {
      Map<String, String> values = read(context);
      activity.runOnUiThread(() -> {
        // The callback is skipped if the activity is finishing or destroyed by the time the read
        // ends.
        if (!activity.isFinishing() && !activity.isDestroyed()) onLoaded.accept(values);
      });
    }, "Mayak-LocalContactNames").start();
  }

  private RecipientNames() {}
}
