/*
 * Smooths a stream of raw position fixes into one steady position, in metres and degrees. Invalid
 * input is dropped, and input that is not newer than the previous one returns the previous Fix.
 * The first fix, or one after a gap of more than 15 minutes, resets the filter. A far jump, or
 * movement outside the noise radius while not moving, is accepted only after confirm sees three
 * consistent candidates spanning at least 4 s. Otherwise the position is either held or blended
 * toward the input with a variance-weighted gain. Calls must come in timestamp order, because lat,
 * lon, variance, the candidate fields and last carry over between them.
 */
package ru.selvilor.app;

final class LocationStabilizer {
    /**
     * variance is the squared uncertainty of lat/lon in square metres, and is reset to accuracy
     * squared whenever the filter snaps to an input.
     */
    private double lat, lon, variance;
    /**
     * movingUntil keeps the filter in moving mode for 8 s after the last blended fix, so brief
     * sensor-speed dropouts do not freeze the position.
     */
    private long inputAt, movingUntil;
    private double candidateLat, candidateLon;
    private long candidateAt;
    private int candidateCount;
    private Fix last;

    Fix update(double inputLat, double inputLon, double accuracy, long at, double sensorSpeed, double speedAccuracy) {
        return update(inputLat, inputLon, accuracy, at, sensorSpeed, speedAccuracy, false);
    }

    Fix update(double inputLat, double inputLon, double accuracy, long at, double sensorSpeed, double speedAccuracy,
               boolean stationary) {
        // Rejects non-finite or out-of-range coordinates, accuracy outside (0, 100] metres, and
        // non-positive timestamps; null tells the caller nothing was produced.
        if (!Double.isFinite(inputLat) || !Double.isFinite(inputLon) || Math.abs(inputLat) > 90 || Math.abs(inputLon) > 180
                || !Double.isFinite(accuracy) || accuracy <= 0 || accuracy > 100 || at <= 0) return null;
        // Duplicate or out-of-order timestamps return the previous Fix unchanged, with its old
        // time.
        if (last != null && at <= inputAt) return last;
        // Resets on the first fix or after more than 900 000 ms. breakTrail is true only when an
        // earlier fix existed.
        if (last == null || at - inputAt > 900_000) {
            lat = inputLat;
            lon = inputLon;
            variance = accuracy * accuracy;
            inputAt = at;
            candidateCount = 0;
            return last = new Fix(lat, lon, accuracy, at, false, last != null);
        }

        // The 1 ms floor keeps the speed-based jump limit above zero when timestamps are very
        // close.
        double dtSec = Math.max(0.001, (at - inputAt) / 1000.0);
        inputAt = at;
        double raw = distance(lat, lon, inputLat, inputLon);
        double noise = Math.sqrt(variance + accuracy * accuracy);
        // This is the jump test, allowing 100 m/s plus a noise margin. For example, with dtSec = 2
        // and noise = 20 the limit is 200 + max(50, 40) = 250 m. A confirmed jump snaps to the
        // input and breaks the trail.
        if (raw > dtSec * 100.0 + Math.max(50.0, noise * 2.0)) {
            if (!confirm(inputLat, inputLon, accuracy, at, raw)) return last;
            lat = inputLat;
            lon = inputLon;
            variance = accuracy * accuracy;
            candidateCount = 0;
            return last = new Fix(lat, lon, accuracy, at, false, true);
        }

        // && binds tighter than ||, so the sensor speed test (at least 0.7 m/s, speed accuracy
        // within 0.7, position accuracy within 35 m) is grouped, and the grace period alone can
        // also set moving.
        boolean moving = Double.isFinite(sensorSpeed) && sensorSpeed >= .7 && sensorSpeed < 100
                && Double.isFinite(speedAccuracy) && speedAccuracy <= .7 && accuracy <= 35
                || at < movingUntil;
        double noiseLimit = Math.max(6, Math.min(35, noise));
        // When stationary, the hold radius widens to min(60, 3 × noise) if that is larger. Inside
        // the radius the position is held and any pending candidate is discarded.
        if (!moving && raw <= (stationary ? Math.max(noiseLimit, Math.min(60, noise * 3)) : noiseLimit)) {
            candidateCount = 0;
            // This snaps only when the new accuracy is under half the current standard deviation,
            // because accuracy² < variance / 4.
            if (accuracy * accuracy < variance * .25) {
                lat = inputLat;
                lon = inputLon;
                variance = accuracy * accuracy;
                return last = new Fix(lat, lon, accuracy, at, false, true);
            }
            // The held fix reports its uncertainty as at least raw + accuracy, so a drifting input
            // widens the reported circle without moving the point.
            return last = new Fix(lat, lon, Math.max(accuracy, raw + accuracy), at, false, false);
        }

        boolean breakTrail = false;
        if (!moving) {
            // Outside the radius but without motion, the filter keeps the old point until confirm
            // succeeds.
            if (!confirm(inputLat, inputLon, accuracy, at, raw)) {
                return last = new Fix(lat, lon, Math.max(accuracy, raw + accuracy), at, false, false);
            }
            // A confirmed still-mode move longer than max(50, 2 × noiseLimit) is marked as a trail
            // break.
            breakTrail = raw > Math.max(50, noiseLimit * 2);
            candidateCount = 0;
        }
        movingUntil = at + 8_000;
        // Process noise grows 9 m² per second, capped at 30 s.
        variance += Math.min(30.0, dtSec) * 9.0;
        // The gain is the Kalman-style ratio clamped to [0.35, 0.9]. For example, variance 100 and
        // accuracy 10 give 100 / 200 = 0.5.
        double gain = Math.max(.35, Math.min(.9, variance / (variance + accuracy * accuracy)));
        lat += (inputLat - lat) * gain;
        // The longitude delta is wrapped into [-180, 180) before scaling, and then the result is
        // wrapped again. For example, lon 179 and input -179 give (-358 + 540) % 360 - 180 = 2.
        // With gain 0.5 the result is (180 + 540) % 360 - 180 = -180.
        lon = ((lon + ((((inputLon - lon + 540) % 360) - 180) * gain) + 540) % 360) - 180;
        // The variance floor of 9 keeps the uncertainty at least 3 m, so the gain never collapses
        // toward the 0.35 minimum forever.
        variance = Math.max(9, variance * (1 - gain));
        // Only this path yields moving = true. The accuracy adds the residual between the filtered
        // point and the raw input.
        return last = new Fix(lat, lon, accuracy + distance(lat, lon, inputLat, inputLon), at, true, breakTrail);
    }

    /**
     * Counts consecutive far-off inputs as one candidate move and returns true once at least three
     * consistent ones span at least 4 s. Callers reset candidateCount to 0 whenever an input is
     * accepted normally.
     */
    private boolean confirm(double inputLat, double inputLon, double accuracy, long at, double raw) {
        double candidateGap = distance(candidateLat, candidateLon, inputLat, inputLon);
        double lastCandidateGap = distance(lat, lon, candidateLat, candidateLon);
        // By the law of cosines this is the cosine of the angle, at the filtered position, between
        // the previous candidate and the new input. -1 marks a degenerate zero-length side.
        double angle = lastCandidateGap > 0 && raw > 0
                ? (lastCandidateGap * lastCandidateGap + raw * raw - candidateGap * candidateGap)
                / (2 * lastCandidateGap * raw)
                : -1;
        // A new input is consistent if it lies near the previous candidate, or if it points the
        // same way (cosine at least 0.6) and reaches at least 65% as far.
        boolean consistent = candidateGap <= Math.max(20, accuracy * 2)
                || angle >= .6 && raw >= lastCandidateGap * .65;
        // The first candidate, or an inconsistent one, restarts the count and the 4 s window from
        // this input.
        if (candidateCount == 0 || !consistent) {
            candidateAt = at;
            candidateCount = 1;
        } else candidateCount++;
        candidateLat = inputLat;
        candidateLon = inputLon;
        return candidateCount >= 3 && at - candidateAt >= 4_000;
    }

    /**
     * This is the haversine great-circle distance in metres on a 6 371 000 m sphere. part is
     * clamped to [0, 1] so rounding can never feed a negative value to sqrt.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double part = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_000 * Math.atan2(Math.sqrt(Math.max(0, Math.min(1, part))),
                Math.sqrt(Math.max(0, 1 - part)));
    }

    /**
     * Immutable result of one update. breakTrail asks the trail builder to begin a new segment
     * rather than join to the previous point.
     */
    static final class Fix {
        final double lat, lon, accuracy;
        final long at;
        final boolean moving;
        final boolean breakTrail;

        Fix(double lat, double lon, double accuracy, long at, boolean moving, boolean breakTrail) {
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
            this.at = at;
            this.moving = moving;
            this.breakTrail = breakTrail;
        }
    }
}
