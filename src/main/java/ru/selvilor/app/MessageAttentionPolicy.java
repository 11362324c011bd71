/*
 * Decides, without touching Android state, whether an incoming message may alert loudly, remembers
 * per key when something last played so that repeats inside a window are held back, and detects a
 * device being picked up after resting still. The static loud check keeps no state, while Bursts
 * and Pickup each keep their own state across calls.
 */
package ru.selvilor.app;

import java.util.LinkedHashMap;

/** Pure message-attention decisions kept separate from Android services and state. */
final class MessageAttentionPolicy {
	private static final long USER_QUIET_MS = 12_000L;

	static boolean loud(boolean uiVisible, boolean chatVisible,
	                    boolean pushEnabled, boolean notificationsVisible,
	                    long now, long quietUntil, long lastLoudAt) {
		// Delivery is wanted when the UI is hidden, the chat is open or push is off. Loud also
		// needs no visible notifications, the quiet period to be over, and at least 12 s since the
		// last loud alert, where a negative lastLoudAt means there has been none. Example:
		// lastLoudAt 5000 and now 16000 give 11000 < 12000, so the result is false.
		boolean appNeedsDelivery = !uiVisible || chatVisible || !pushEnabled;
		return !notificationsVisible && appNeedsDelivery &&
			now >= quietUntil &&
			(lastLoudAt < 0 || now - lastLoudAt >= USER_QUIET_MS);
	}

	/** Bounded, time-limited replay memory per key. */
	static final class Bursts {
		static final long WINDOW_MS = 30_000L;
		private static final int MAX_KEYS = 256;
		private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

		boolean allowed(String key, long now) {
			Long last = seen.get(key);
			// A key that was never played, or was last played 30 s or more ago, is allowed; a key
			// played at 1000 is allowed again from 31000.
			return last == null || now - last >= WINDOW_MS;
		}

		void played(String key, long now) {
			// Removing the key first moves a replayed key to the end of insertion order, so the
			// loop always evicts the key with the oldest play time once more than 256 keys are
			// kept.
			seen.remove(key); // insertion-order eviction, not access-order LRU
			seen.put(key, now);
			while (seen.size() > MAX_KEYS)
				seen.remove(seen.keySet().iterator().next());
		}
	}

	/** Tracks an absolute departure from a stable surface, not raw jitter. */
	static final class Pickup {
		private static final long STILL_MS = 700L;
		private static final float MOVE_G = 0.45f;
		private static final float POSITION_G = 1.5f;

		private boolean first = true;
		private boolean armed, fired;
		private long stableAt = -1L;
		private float lastX, lastY, lastZ;
		private float baseX, baseY, baseZ;

		/**
		 * The first sample only records a baseline. The device must then stay within 0.45 of each
		 * previous reading for 700 ms to arm. Once armed, one reading more than 1.5 from the armed
		 * baseline fires, and every later call returns false.
		 */
		boolean sample(long now, float x, float y, float z) {
			if (fired) return false;
			if (first) {
				first = false;
				stableAt = now;
				baseX = lastX = x;
				baseY = lastY = y;
				baseZ = lastZ = z;
				return false;
			}
			float jitter = distance(x - lastX, y - lastY, z - lastZ);
			lastX = x;
			lastY = y;
			lastZ = z;
			if (!armed) {
				// Any movement restarts the stillness clock, and each unarmed sample resets the
				// baseline, so arming fixes the baseline at the last still reading.
				if (jitter > MOVE_G) stableAt = now;
				else if (now - stableAt < STILL_MS) return false;
				else armed = true;
				baseX = x;
				baseY = y;
				baseZ = z;
				return false;
			}
			if (distance(x - baseX, y - baseY, z - baseZ) > POSITION_G) {
				fired = true;
				return true;
			}
			return false;
		}

		private float distance(float dx, float dy, float dz) {
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}
}
