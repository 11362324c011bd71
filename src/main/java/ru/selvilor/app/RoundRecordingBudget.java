/*
 * Tracks a recording's size against a 20 MiB cap, keeping the largest size reported so the value
 * never goes down.
 */
package ru.selvilor.app;

import java.util.Locale;

final class RoundRecordingBudget {
  static final long MAX_BYTES = 20L * 1024L * 1024L;
  static final long FREE_RESERVE_BYTES = 4L * 1024L * 1024L;
  static final long MAX_DURATION_MS = 120_000L;
  private long bytes;

  void observe(long outputBytes, long signalLength) {
    // Negative inputs count as 0. observe(3 MiB, 5 MiB) followed by observe(4 MiB, 0) leaves 5
    // MiB.
    bytes = Math.max(bytes, Math.max(0L, Math.max(outputBytes, signalLength)));
  }

  long bytes() { return bytes; }
  /**
   * 10 MiB gives 0.5, and anything at or above the cap gives 1.
   */
  float fraction() { return Math.min(1f, bytes / (float) MAX_BYTES); }
  boolean full() { return bytes >= MAX_BYTES; }

  String label() {
    // 5,242,880 bytes prints as "5.0 / 20 МБ", with the decimal separator taken from the default
    // locale.
    return String.format(Locale.getDefault(),
        "%.1f / 20 МБ", bytes / 1_048_576d);
  }

  private RoundRecordingBudget(boolean unused) {}

  RoundRecordingBudget() {}
}
