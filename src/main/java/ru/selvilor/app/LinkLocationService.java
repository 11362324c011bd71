/*
 * Keeps the device's position shared with chosen contacts through a foreground location service,
 * until the user revokes it, it expires, or the server turns it off. Location callbacks keep the
 * newest fix in latest and queue a durable copy on the samples executor. sendLatest then pushes
 * the fix on the single io thread. It allows one send per second inside the realtime window and
 * one per configured interval outside it. A one-second pump on the main looper drives sending and
 * polls the server for viewers every ten seconds to extend the realtime window. Server "effective"
 * settings can reset delivery, move the expiry, or switch sharing off.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LinkLocationService extends Service implements LocationListener {
  public static final String STOP = "ru.selvilor.app.LINK_LOCATION_STOP";
  /**
   * ID serves both as the foreground notification id and as the request code of the stop
   * PendingIntent.
   */
  private static final int ID = 8417, CHANNEL = 1479803498;
  /**
   * Static, so other code can ask running() whether an instance is alive; it is set in
   * onStartCommand and cleared only in onDestroy, so it stays true until the service is actually
   * destroyed.
   */
  private static volatile boolean running;
  static boolean running() { return running; }
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Written by location callbacks and read on the io thread, hence volatile.
   */
  private volatile Location latest;
  /**
   * active gates every callback and queued task; sending keeps at most one delivery in flight.
   */
  private volatile boolean active, sending;
  private LocationManager manager;
  /**
   * All times are wall-clock milliseconds; realtimeUntil ends the one-second mode, and
   * bootstrapUntil is its floor from start, so a viewer poll with no viewers cannot cut the first
   * 15 seconds short.
   */
  private long interval = 60000, lastSent, lastSampleSentAt, nextAttempt, expiresAt, lastViewerCheck, realtimeUntil, bootstrapUntil;
  /**
   * Bumped on every delivery reset; an in-flight send compares it with the value captured at
   * launch and, if it changed, records no success and reschedules.
   */
  private volatile long deliveryGeneration;
  private boolean fastUpdates;
  private int failures;
  /**
   * One running task plus one queued; a third submission drops the oldest queued write, so bursts
   * of fixes never pile up and only the newest pending sample waits.
   */
  private final ExecutorService samples = new java.util.concurrent.ThreadPoolExecutor(
      1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
      new java.util.concurrent.ArrayBlockingQueue<>(1),
      new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Reschedules itself every second and stops on its own once active turns false.
   */
  private final Runnable pump = new Runnable() { public void run() {
    if (!active) return;
    long now = System.currentTimeMillis();
    // Realtime lapsed while providers still run at 1 s, so they are re-registered and startUpdates
    // picks the normal interval.
    if (fastUpdates && now >= realtimeUntil) {
      try { manager.removeUpdates(LinkLocationService.this); }
      catch (Exception ignored) {}
      startUpdates();
    }
    if (now - lastViewerCheck > 10_000L) {
      lastViewerCheck = now;
      // The viewer poll runs on io so the network never blocks the main looper; settings are
      // applied back on main.
      io.execute(() -> {
        try {
          boolean wasRealtime = System.currentTimeMillis() < realtimeUntil;
          JSONObject r = Api.call(LinkLocationService.this, "GET", "/link/location-viewers", null);
          JSONObject e = r.optJSONObject("effective");
          if (e != null) main.post(() -> applyEffective(e));
          boolean hasViewers = r.optBoolean("active");
          // Example: bootstrapUntil is start + 15 s; at start + 40 s with viewers this becomes now
          // + 15 s, while without viewers it falls back to bootstrapUntil, which has already
          // passed, so realtime ends.
          realtimeUntil = Math.max(bootstrapUntil, hasViewers ? System.currentTimeMillis() + 15_000L : 0L);
          // Providers are re-registered only when the realtime state actually flips.
          if (wasRealtime != (System.currentTimeMillis() < realtimeUntil))
            main.post(() -> {
              if (!active) return;
              try { manager.removeUpdates(LinkLocationService.this); }
              catch (Exception ignored) {}
              startUpdates();
            });
        } catch (Exception ignored) {}
      });
    }
    sendLatest();
    main.postDelayed(this, 1000L);
  }};
  /**
   * At the expiry time, fetches the current settings and lets applyEffective decide whether to
   * stop or reschedule; a failed request retries after 5 s through expiryRetry.
   */
  private final Runnable expiry = () -> io.execute(() -> {
    try {
      JSONObject r = Api.call(this, "GET", "/link/location-sharing", null).optJSONObject("effective");
      main.post(() -> applyEffective(r));
    } catch (Exception e) { main.postDelayed(this.expiryRetry, 5000L); }
  });
  /**
   * A separate runnable, so onDestroy can cancel a pending retry as well.
   */
  private final Runnable expiryRetry = () -> { if (active) expiry.run(); };

  @Override public void onCreate() {
    super.onCreate();
    manager = getSystemService(LocationManager.class);
    // Started here and stopped in onDestroy, tying it to the service lifetime.
    LocationMotionSensors.start(this, this);
    // The channel must exist before startForeground posts its notification.
    getSystemService(NotificationManager.class)
      .createNotificationChannel(new NotificationChannel("mayak_link_location",
        "Доступ к геопозиции", NotificationManager.IMPORTANCE_LOW));
  }
  @Override public int onStartCommand(Intent intent, int flags, int start) {
    // The notification's stop button arrives here and revokes sharing instead of starting it.
    if (intent != null && STOP.equals(intent.getAction())) { revokeAndStop(); return START_NOT_STICKY; }
    // Clamped to 30 s through 5 min: a stored 10 000 becomes 30 000, and a stored 600 000 becomes
    // 300 000.
    interval = Math.max(30_000L, Math.min(5 * 60_000L,
      Api.prefs(this).getLong("link_location_interval", 60_000L)));
    expiresAt = Api.prefs(this).getLong("link_location_expires", 0L);
    // An expiry already in the past counts as none, so no expiry check gets scheduled.
    if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) expiresAt = 0;
    // From API 29 the location foreground type is declared with startForeground.
    if (Build.VERSION.SDK_INT >= 29)
      startForeground(ID,
        notification("Геопозиция доступна выбранным контактам"),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    else startForeground(ID,
      notification("Геопозиция доступна выбранным контактам"));
    active = true;
    running = true;
    // Each start clears delivery bookkeeping and bumps the generation, so a send still running
    // from an earlier start discards its result.
    deliveryGeneration++;
    lastSent = 0;
    lastSampleSentAt = 0;
    nextAttempt = 0;
    failures = 0;
    lastViewerCheck = 0;
    // Every start opens a 15-second one-second window so the first position goes out quickly.
    realtimeUntil = bootstrapUntil = System.currentTimeMillis() + 15_000L;
    // Clears earlier registrations and callbacks so a repeated start command does not double them.
    try { manager.removeUpdates(this); }
    catch (Exception ignored) {}
    main.removeCallbacks(expiry); main.removeCallbacks(pump);
    main.post(pump);
    startUpdates();
    // Posted at least 1 ms ahead even when the expiry is imminent.
    if (expiresAt > 0) main.postDelayed(expiry, Math.max(1L, expiresAt - System.currentTimeMillis()));
    // After a sticky restart the intent is null, which the STOP check above tolerates.
    return START_STICKY;
  }
  private void startUpdates() {
    // Remembers the mode providers were registered in, so the pump can see when realtime has
    // ended.
    fastUpdates = System.currentTimeMillis() < realtimeUntil;
    String error = "Служба геопозиции недоступна";
    if (manager == null) { saveError(error); return; }
    // Either permission is enough to try the network provider; GPS below additionally needs fine
    // location.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      saveError("Разрешите доступ к геопозиции в приложении"); return;
    }
    boolean any = false;
    try { if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      // Both providers follow the same rule: 1 s inside the realtime window, the configured
      // interval otherwise, with distance 0 so movement is not required.
      long startupInterval = System.currentTimeMillis() < realtimeUntil ? 1_000L : interval;
          manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, startupInterval, 0, this); any = true; } }
    catch (Exception ignored) {}
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      try { if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        long startupInterval = System.currentTimeMillis() >= realtimeUntil ? interval : 1_000L;
          manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, startupInterval, 0, this); any = true; } }
      catch (Exception ignored) {}
    // The stored error is cleared only when at least one provider registered.
    if (!any) saveError("Включите геопозицию телефона");
    else Api.prefs(this).edit().remove("link_location_error").apply();
    try {
      Location fresh = null;
      // Seeds latest with the newest cached fix under five minutes old from any enabled provider,
      // so a position can go out before the first live callback.
      for (String provider : manager.getProviders(true)) {
        Location old = manager.getLastKnownLocation(provider);
        if (old != null && System.currentTimeMillis() - old.getTime() < 300_000L &&
            (fresh == null || old.getTime() > fresh.getTime())) fresh = old;
      }
      if (fresh != null) onLocationChanged(fresh);
    } catch (Exception ignored) {}
  }
  @Override public void onLocationChanged(Location location) {
    // Fixes older than five minutes are ignored here, in sendLatest and in seeding.
    if (!active || location == null ||
        System.currentTimeMillis() - location.getTime() > 300_000L) return;
    // An out-of-order older fix does not replace latest but is still recorded as a sample below.
    if (latest == null || location.getTime() >= latest.getTime()) latest = new Location(location);
    Location durableSample = new Location(location);
    samples.execute(() -> {
      if (!active) return;
      try {
        SecureTransport.rememberLocationSample(this,
          "link:member:" + Api.prefs(this).getString("user_id", "") + ":location", durableSample);
      } catch (Exception ignored) {}
    });
    sendLatest();
  }
  private void sendLatest() {
    if (!active) return;
    long now = System.currentTimeMillis();
    long sendInterval = now < realtimeUntil ? 1_000L : interval;
    // Example: with an interval of 60 000 and a success at t, a fix at t + 20 s waits until the
    // pump runs at t + 60 s.
    if (sending || now < nextAttempt || now - lastSent < sendInterval) return;
    sending = true;
    long generation = deliveryGeneration;
    io.execute(() -> {
      try {
        Location for_ = latest;
        if (for_ == null || System.currentTimeMillis() - for_.getTime() > 300_000L) return;
        // After a success, only strictly newer fixes are sent, so an unchanged position is not
        // resent.
        if (lastSent > 0 && for_.getTime() <= lastSampleSentAt) return;
        SecureTransport.ensureReady(this);
        SecureTransport.rememberLocationSample(this,
          "link:member:" + Api.prefs(this).getString("user_id", "") + ":location", for_);
        SecureTransport.sendLinkLocation(this, for_.getLatitude(), for_.getLongitude(),
          for_.hasAccuracy() ? for_.getAccuracy() : 0.0, for_.getTime());
        // If a reset happened during the send, both values are zeroed so the next attempt is
        // neither throttled nor deduplicated.
        lastSent = deliveryGeneration == generation ? System.currentTimeMillis() : 0L;
        lastSampleSentAt = deliveryGeneration == generation ? for_.getTime() : 0L;
        failures = 0;
        nextAttempt = 0L;
        Api.prefs(this).edit().putLong("link_location_last_sent", lastSent)
          .remove("link_location_error").apply();
      } catch (Exception e) {
        // failures is read before incrementing, giving delays of 2, 4, 8 and 16 s, then 32 s
        // capped to 30 s from the fifth failure on.
        nextAttempt = System.currentTimeMillis() + Math.min(30_000L, 2_000L << Math.min(4, failures++));
        saveError(e.getMessage() == null ? "Не удалось отправить координаты" : e.getMessage());
      } finally {
        sending = false;
        // A reset during the send clears the backoff and retries on main with fresh state.
        if (deliveryGeneration != generation) {
          nextAttempt = 0L;
          main.post(this::sendLatest);
        }
      }
    });
  }
  /**
   * Only records an error; registrations for other providers stay in place.
   */
  @Override public void onProviderDisabled(String provider) { saveError("Провайдер геопозиции выключен"); }
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  private void applyEffective(JSONObject e) {
    if (!active || e == null) return;
    // A server reset clears delivery state the same way a start does and tries to send at once.
    if (LocationTelemetry.applyServerReset(this, e)) {
      deliveryGeneration++;
      lastSent = 0L;
      lastSampleSentAt = 0L;
      nextAttempt = 0L;
      sendLatest();
    }
    // Server-side off stops locally without posting a revocation back, unlike revokeAndStop.
    if ("off".equals(e.optString("mode"))) {
      active = false;
      Api.prefs(this).edit().putString("link_location_mode", "off")
        .remove("link_location_expires").apply();
      LocationTelemetry.clearLink(this);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }
    long expires = e.optLong("expires_at", 0L);
    if (expires != expiresAt) {
      expiresAt = expires;
      Api.prefs(this).edit().putLong("link_location_expires", expires).apply();
      main.removeCallbacks(expiry);
      // Waits at least 1 s here, unlike the 1 ms floor at start.
      if (expires > 0) main.postDelayed(expiry, Math.max(1000L, expires - System.currentTimeMillis()));
    }
  }
  /**
   * Location work and callbacks stop and sharing is marked off before the network call, so nothing
   * more is sent while revocation is pending.
   */
  private void revokeAndStop() {
    active = false;
    Api.prefs(this).edit().putString("link_location_mode", "off")
      .remove("link_location_expires").apply();
    LocationTelemetry.clearLink(this);
    main.removeCallbacks(pump);
    main.removeCallbacks(expiry);
    try { if (manager != null) manager.removeUpdates(this); }
    catch (Exception ignored) {}
    Api.prefs(this).edit().putString("link_location_mode", "off")
      .remove("link_location_expires").apply();
    // The service stops whether or not the server confirms the revocation.
    io.execute(() -> {
      try {
        Api.call(this, "POST", "/link/location-sharing",
          Api.obj("mode", "off", "duration_hours", JSONObject.NULL, "interval_seconds", 60));
      } catch (Exception e) {
        // The device has stopped but the server state is unknown, so this is kept as a visible
        // error.
        Api.prefs(this).edit()
          .putString("link_location_error",
            "Остановлено на устройстве; сервер ещё не подтвердил отзыв доступа")
          .apply();
      } finally {
        // Stopping is posted to the main thread.
        main.post(() -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
      }
    });
  }
  private void saveError(String message) {
    Api.prefs(this).edit().putString("link_location_error", message).apply();
  }
  /**
   * The stop action routes back into onStartCommand with STOP, which calls revokeAndStop.
   */
  private Notification notification(String text) {
    PendingIntent stop = PendingIntent.getService(this, ID,
      new Intent(this, LinkLocationService.class).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, "mayak_link_location")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Маяк Связь · геопозиция")
      .setContentText(text).setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
  }
  /**
   * Clearing latest makes queued sends return early; shutdownNow drops queued sample writes, while
   * io.shutdown still lets already queued tasks run.
   */
  @Override public void onDestroy() {
    LocationMotionSensors.stop(this);
    running = false;
    active = false; latest = null;
    main.removeCallbacks(pump); main.removeCallbacks(expiry);
    try { if (manager != null) manager.removeUpdates(this); }
    catch (Exception ignored) {}
    samples.shutdownNow();
    main.removeCallbacks(expiryRetry); io.shutdown();
    super.onDestroy();
  }
  /**
   * Started only, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
