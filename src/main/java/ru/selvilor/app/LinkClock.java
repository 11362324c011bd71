/*
 * Turns instants into text, either in the device's current time zone or in a fixed minute offset
 * stored with a message. senderOffsetMinutes records the device offset at an instant, including
 * daylight saving. originLabel later renders the same instant in that offset, so a reader sees the
 * author's wall-clock time.
 */
package ru.selvilor.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Time formatting in the device time zone and in a sender's stored offset. */
final class LinkClock {
    static TimeZone timeZone() {
        return TimeZone.getDefault();
    }

    static int senderOffsetMinutes(long instantMillis) {
        // getOffset returns milliseconds, so UTC+3 gives 10,800,000 / 60,000 = 180.
        return timeZone().getOffset(instantMillis) / 60_000;
    }

    static String offsetLabel(int offsetMinutes) {
        // Taking the absolute value first keeps both fields positive. For example, −330 yields
        // "UTC-05:30" instead of negative hours and minutes.
        int magnitude = Math.abs(offsetMinutes);
        return String.format(Locale.ROOT, "UTC%s%02d:%02d", offsetMinutes >= 0 ? "+" : "-",
                magnitude / 60, magnitude % 60);
    }

    /** Renders an author's clock in a stored offset, not in the reader's Android time zone. */
    static String originLabel(long instantMillis, Integer senderOffsetMinutes) {
        // A null offset produces a fixed notice instead of a time.
        if (senderOffsetMinutes == null) {
            return "Часовой пояс отправителя неизвестен (старая версия)";
        }
        // The accepted range of −720 to 840 minutes is UTC−12:00 to UTC+14:00. Anything outside it
        // returns a notice rather than a formatted time.
        if (senderOffsetMinutes < -720 || senderOffsetMinutes > 840) {
            return "Часовой пояс отправителя не подтверждён";
        }
        SimpleDateFormat format =
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"));
        // SimpleTimeZone with a raw offset has no daylight-saving rules, so the stored offset is
        // applied unchanged.
        format.setTimeZone(new SimpleTimeZone(senderOffsetMinutes * 60_000, "SenderOffset"));
        return format.format(new Date(instantMillis)) + " (" + offsetLabel(senderOffsetMinutes) + ")";
    }

    static String format(long instantMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone());
        return format.format(new Date(instantMillis));
    }

    private LinkClock() {}
}
