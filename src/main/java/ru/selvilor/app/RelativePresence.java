/*
 * Turns a timestamp into a Russian last-seen phrase by comparing calendar days in LinkClock's time
 * zone, not elapsed hours.
 */
package ru.selvilor.app;

import java.util.Calendar;

/** Human-facing "last seen" label. */
final class RelativePresence {
    private RelativePresence() {}

    static String format(long time, long now) {
        // Zero or negative times mean no recorded visit.
        if (time <= 0) return "Нет данных о посещении";
        Calendar current = Calendar.getInstance(LinkClock.timeZone());
        Calendar then = Calendar.getInstance(LinkClock.timeZone());
        current.setTimeInMillis(now); then.setTimeInMillis(time);
        String clock = LinkClock.format(time, "HH:mm");
        // Steps the reference day back up to twice. For example, with now at 00:30 and time at
        // 23:50 the previous evening, day 0 fails and day 1 matches, giving yesterday at 23:50.
        for (int day = 0; day <= 2; day++) {
            if (current.get(Calendar.ERA) == then.get(Calendar.ERA)
                    && current.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && current.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return (day == 0 ? "Был сегодня в "
                        : day == 1 ? "Был вчера в " : "Был позавчера в ") + clock;
            }
            current.add(Calendar.DATE, -1);
        }
        return "Был " + LinkClock.format(time, "dd.MM") + " в " + clock;
    }
}
