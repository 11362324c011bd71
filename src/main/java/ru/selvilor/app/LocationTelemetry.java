/*
 * Turns each location fix for a tag into a JSON payload with position, smoothed speed, bearing, a
 * persisted trail, battery state and stationary time. Per-tag state lives in a Track in the static
 * TRACKS map, keyed by tag and bound to a session string. Tags starting with "link:" are gated by
 * the link preferences and passed through LocationStabilizer. Their session includes the link
 * session start time, so a new session starts a fresh Track and trail. All entry points are static
 * synchronized, so TRACKS and the link preferences are accessed one call at a time.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationTelemetry {
    private static final Map<String, Track> TRACKS = new HashMap<>();

    static synchronized JSONObject point(Context context, String tag, Location source) throws Exception {
        // An expired or switched-off link clears all link state and throws instead of producing a
        // payload.
        if (tag.startsWith("link:")) {
            SharedPreferences link = Api.prefs(context);
            long linkExpires = link.getLong("link_location_expires", 0);
            if ("off".equals(link.getString("link_location_mode", "off"))
                    || linkExpires > 0 && linkExpires <= System.currentTimeMillis()) {
                clearLink(context);
                throw new IllegalStateException("Передача геопозиции завершена");
            }
        }
        long linkSessionAt = tag.startsWith("link:")
                ? Api.prefs(context).getLong("link_location_session_at", 0) : 0;
        String expectedSession = tag + ":" + linkSessionAt;
        Track track = TRACKS.get(tag);
        // A Track from an older session is replaced. Exceeding 20 tracks empties the whole map
        // rather than evicting one entry.
        if (track == null || !track.session.equals(expectedSession)) {
            if (TRACKS.size() > 20) TRACKS.clear();
            track = new Track(expectedSession);
            TRACKS.put(tag, track);
            // The restored trail seeds last from its final point, stored as [lon, lat, time,
            // breakCount]. Its accuracy of 100 m keeps it out of the under-35 m speed
            // calculations.
            JSONObject cached = EncryptedChatCache.get(context, "location-track", expectedSession);
            if (cached != null && cached.optJSONArray("trail") != null) {
                track.trail = cached.optJSONArray("trail");
                if (track.trail.length() > 0) {
                    JSONArray saved = track.trail.getJSONArray(track.trail.length() - 1);
                    track.last = new Location("restored");
                    track.last.setLongitude(saved.getDouble(0));
                    track.last.setLatitude(saved.getDouble(1));
                    track.last.setTime(saved.getLong(2));
                    track.last.setAccuracy(100);
                }
            }
        }

        // Works on a copy, so the stabilized values never change the caller's Location.
        Location location = new Location(source);
        LocationStabilizer.Fix stabilized = null;
        if (tag.startsWith("link:")) {
            stabilized = track.filter.update(location.getLatitude(), location.getLongitude(),
                    location.hasAccuracy() ? location.getAccuracy() : 100,
                    location.getTime(),
                    location.hasSpeed() ? location.getSpeed() : Double.NaN,
                    location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : Double.NaN,
                    LocationMotionSensors.stationary());
            if (stabilized != null) {
                location.setLatitude(stabilized.lat);
                location.setLongitude(stabilized.lon);
                location.setAccuracy((float) stabilized.accuracy);
                location.setTime(stabilized.at);
                // A non-moving stabilized fix zeroes speed and drops the speed history and
                // bearing, so a parked device stops reporting stale motion.
                if (!stabilized.moving) {
                    location.setSpeed(0);
                    track.speed = 0;
                    track.speeds.clear();
                    track.bearing = Double.NaN;
                }
            }
        }
        // The time check also rejects a stabilizer result that repeats its previous Fix, because
        // that Fix carries the old timestamp.
        boolean accepted = (stabilized != null || !tag.startsWith("link:"))
                && (track.last == null || location.getTime() > track.last.getTime());
        if (stabilized == null && location.hasAccuracy() && location.getAccuracy() > 100) accepted = false;
        double fixSpeed = Double.NaN;
        if (accepted && track.last != null) {
            // Prefers the monotonic elapsed-realtime clock and falls back to wall-clock time only
            // when it is unavailable or not increasing.
            double dt = location.getElapsedRealtimeNanos() > 0 && track.last.getElapsedRealtimeNanos() > 0
                    ? (location.getElapsedRealtimeNanos() - track.last.getElapsedRealtimeNanos()) / 1_000_000_000.0 : 0;
            if (dt <= 0) dt = (location.getTime() - track.last.getTime()) / 1000.0;
            double distance = location.distanceTo(track.last);
            // Implied speeds above 100 m/s reject the fix; for example, 500 m in 3 s is about 167
            // m/s. Pairwise speed needs a 3–120 s gap with both accuracies under 35 m. For
            // example, accuracies of 10 and 10 give a 6 m threshold, below which the speed counts
            // as 0.
            if (dt <= 0 || distance / Math.max(1, dt) > 100) accepted = false;
            else if (dt >= 3 && dt <= 120 && location.getAccuracy() < 35 && track.last.getAccuracy() < 35) {
                fixSpeed = distance < Math.max(3, (location.getAccuracy() + track.last.getAccuracy()) * .3)
                        ? 0 : distance / dt;
            }
        }
        // Без скорости между соседними точками оцениваем её по окну от опорной точки.
        if (accepted && !Double.isFinite(fixSpeed) && track.anchor != null) {
            double windowSeconds = (location.getTime() - track.anchor.getTime()) / 1000.0;
            if (windowSeconds >= 5 && windowSeconds <= 30
                    && location.getAccuracy() < 35 && track.anchor.getAccuracy() < 35) {
                double windowDistance = location.distanceTo(track.anchor);
                fixSpeed = windowDistance < Math.max(3, (location.getAccuracy() + track.anchor.getAccuracy()) * .3)
                        ? 0 : windowDistance / windowSeconds;
                // The anchor advances only when it produced a speed, so the next window starts
                // from here.
                track.anchor = location;
            }
        }
        // The anchor resets when it is absent or more than 30 s old, even for a rejected fix.
        if (track.anchor == null || location.getTime() - track.anchor.getTime() > 30_000) {
            track.anchor = location;
        }
        // Провайдерную скорость берем только у заведомо надежной точки.
        if (accepted && location.hasSpeed() && location.getSpeed() >= 0 && location.getSpeed() < 100
                && location.getAccuracy() < 35
                && (!location.hasSpeedAccuracy() || location.getSpeedAccuracyMetersPerSecond() < 3)) {
            fixSpeed = location.getSpeed();
        }
        if (accepted) {
            if (Double.isFinite(fixSpeed)) {
                // Speeds are kept in km/h over the last five samples. get(size / 2) takes the
                // upper middle value. The smoothed speed then moves 35% toward that median; for
                // example, 10 and a median of 20 give 13.5.
                track.speeds.addLast(fixSpeed * 3.6);
                while (track.speeds.size() > 5) track.speeds.removeFirst();
                ArrayList<Double> sorted = new ArrayList<>(track.speeds);
                Collections.sort(sorted);
                double median = sorted.get(sorted.size() / 2);
                track.speed = Double.isNaN(track.speed) ? median : track.speed * .65 + median * .35;
            }
            // Направление берем у провайдера, иначе по заметному смещению от прошлой точки.
            if (location.hasBearing()) track.bearing = location.getBearing();
            else if (track.last != null
                    && location.distanceTo(track.last) > Math.max(3,
                    (location.getAccuracy() + track.last.getAccuracy()) * .30))
                track.bearing = track.last.bearingTo(location);
            track.last = location;
            // A point enters the trail when it is not older than the link session start, when it
            // is unstabilized, moving, breaking or the first point, and when it comes at least 3 s
            // after the last trail point.
            if (!(tag.startsWith("link:") && location.getTime() < linkSessionAt)
                    && (stabilized == null || stabilized.moving || stabilized.breakTrail
                    || track.trail.length() == 0)
                    && (track.trail.length() == 0 || location.getTime()
                    - track.trail.getJSONArray(track.trail.length() - 1).getLong(2) >= 3_000)) {
            // Возврат после большого пробела не должен рисовать искусственную диагональ.
            int breakCount = 0;
            // breakCount carries over from the previous point and rises after a gap of more than
            // 15 minutes or a stabilizer break, so a change in this value marks the start of a new
            // segment.
            if (track.trail.length() > 0) {
                JSONArray previous = track.trail.getJSONArray(track.trail.length() - 1);
                breakCount = previous.optInt(3, 0);
                if (location.getTime() - previous.getLong(2) > 900_000
                        || stabilized != null && stabilized.breakTrail) breakCount++;
            }
            track.trail.put(new JSONArray()
                    .put(location.getLongitude())
                    .put(location.getLatitude())
                    .put(location.getTime())
                    .put(breakCount));
            // Above 1024 points the trail keeps the first point, every even index from 2, and the
            // last point. For example, 1025 entries shrink to 1 + 511 + 1 = 513.
            if (track.trail.length() > 1024) {
                JSONArray compact = new JSONArray();
                compact.put(track.trail.get(0));
                for (int i = 2; i < track.trail.length() - 1; i += 2) compact.put(track.trail.get(i));
                compact.put(track.trail.get(track.trail.length() - 1));
                track.trail = compact;
            }
            // The trail is written back under the session key after each appended point, which
            // lets the restore step above resume it.
            EncryptedChatCache.put(context, "location-track", expectedSession,
                    new JSONObject().put("trail", track.trail));
            }
        }
        // Until some fix has been accepted there is nothing to report. After that, a rejected fix
        // still reports the last accepted one.
        if (track.last == null) throw new IllegalStateException("Ожидаем точную геопозицию");
        Location output = track.last;
        JSONObject payload = new JSONObject()
                .put("lat", output.getLatitude())
                .put("lon", output.getLongitude())
                .put("accuracy", output.getAccuracy())
                .put("location_at", output.getTime())
                .put("session_id", expectedSession)
                .put("trail", track.trail);
        if (!Double.isNaN(track.speed))
            payload.put("speed_kmh", Math.round(track.speed * 10.0) / 10.0);
        // The bearing is sent only at 1 km/h or more and is normalised into [0, 360).
        if (Double.isFinite(track.bearing) && track.speed >= 1)
            payload.put("bearing", (track.bearing + 360) % 360);
        // Registering a null receiver for the sticky battery broadcast returns the latest battery
        // intent without subscribing. The percent is level × 100 / scale, clamped to 0–100.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int max = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (level >= 0 && max > 0)
                payload.put("battery_percent", Math.max(0, Math.min(100, Math.round(level * 100f / max))));
            payload.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        payload.put("stationary_seconds", LocationMotionSensors.stationarySeconds());
        return payload;
    }

    /**
     * Builds a one-line status text from a payload. Ages over 300 000 ms show the time of the last
     * fix. Ages over 30 000 ms show the no-updates text without details. Otherwise the speed is
     * labelled by the 1 and 8 km/h thresholds and the battery is added.
     */
    static String status(JSONObject location) {
        long at = location.optLong("location_at");
        long age = System.currentTimeMillis() - at;
        if (at <= 0) return "Ожидаем геопозицию";
        if (age > 300_000) return "Последний замер: " + DateFormat.format("dd.MM HH:mm", at);
        String base = age > 30_000 ? "Нет обновлений"
                : location.optLong("stationary_seconds") >= 1_800
                && location.optDouble("speed_kmh", 0) < 1
                ? "Zzz · телефон без движения" : "Обновляется";
        if (age <= 30_000) {
            if (location.has("speed_kmh")) {
                double speed = location.optDouble("speed_kmh");
                base += " · " + String.format(Locale.ROOT, "%.1f км/ч", speed)
                        + (speed < 1 ? " · стоит"
                        : speed < 8 ? " · пешком" : " · движется");
            }
            if (location.has("battery_percent"))
                base += " · " + (location.optBoolean("charging") ? "⚡ " : "▰ ")
                        + location.optInt("battery_percent") + "%";
        }
        return base;
    }

    static synchronized void pruneExpired(Context context) {
        SharedPreferences prefs = Api.prefs(context);
        long expires = prefs.getLong("link_location_expires", 0);
        // Acts only while a link session start time is stored, so an already cleared link is not
        // cleared again.
        if (prefs.contains("link_location_session_at")
                && ("off".equals(prefs.getString("link_location_mode", "off"))
                || expires > 0 && expires <= System.currentTimeMillis()))
            clearLink(context);
    }

    static synchronized boolean applyServerReset(Context context, JSONObject user) {
        long reset = user == null ? 0 : user.optLong("track_reset_at", 0);
        SharedPreferences prefs = Api.prefs(context);
        // A reset is applied once: it must be positive, newer than the stored one, and no more
        // than 60 s in the future.
        if (reset <= 0 || reset <= prefs.getLong("link_location_track_reset_at", 0)
                || reset > System.currentTimeMillis() + 60_000) return false;
        clearLink(context);
        // The new session start of max(reset, now) changes the session string and excludes older
        // points from the trail.
        prefs.edit().putLong("link_location_track_reset_at", reset)
                .putLong("link_location_session_at", Math.max(reset, System.currentTimeMillis()))
                .apply();
        return true;
    }

    /**
     * Drops every link Track, the cached location track and the stored session start. Tracks for
     * other tags stay.
     */
    static synchronized void clearLink(Context context) {
        TRACKS.keySet().removeIf(tag -> tag.startsWith("link:"));
        EncryptedChatCache.clearLocationTrack(context);
        Api.prefs(context).edit().remove("link_location_session_at").apply();
    }

    private LocationTelemetry() {}

    /**
     * speed is in km/h and NaN until the first sample arrives. speeds holds up to five raw km/h
     * samples for the median. anchor is the start of the 5–30 s fallback speed window.
     */
    private static final class Track {
        final LocationStabilizer filter = new LocationStabilizer();
        String session;
        Location last;
        Location anchor;
        double speed = Double.NaN;
        double bearing = Double.NaN;
        final ArrayDeque<Double> speeds = new ArrayDeque<>();
        JSONArray trail = new JSONArray();

        Track(String session) {
            this.session = session;
        }
    }
}
