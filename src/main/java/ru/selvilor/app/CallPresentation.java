/*
 * Picks one status line by checking in a fixed order: ended first, then reconnecting or microphone
 * wording in the detail, then live talk, then ringing and answered phases. A generic connecting
 * line is the fallback for any other phase.
 */
package ru.selvilor.app;

import java.util.Locale;

/** Turns call signaling state into user-facing call wording. */
final class CallPresentation {
    static String status(boolean outgoing, String phase, boolean peerHasAnswered,
                         boolean peerTalking, String detail) {
        // A null detail becomes empty, so the substring checks simply fail; lower-casing makes
        // them case-insensitive.
        String information = detail == null ? "" : detail.toLowerCase(Locale.ROOT);
        if ("ended".equals(phase)) return "Разговор завершён";
        if (information.contains("переподключ") || information.contains("восстанавлив")) {
            return "Восстанавливаем соединение…";
        }
        if (information.startsWith("не удалось включить микрофон")) return "Не удалось включить микрофон";
        if (peerTalking) return "Разговор идёт";
        if ("ringing".equals(phase)) {
            if (outgoing) return peerHasAnswered ? "Вызов доставлен · ждём ответа" : "Доставляем вызов…";
            return "Входящий звонок";
        }
        if ("answered".equals(phase) || "active".equals(phase) || "connected".equals(phase)) {
            if (!outgoing) return "Ответ принят · подключаем звук…";
            return "Собеседник ответил · подключаем звук…";
        }
        return "Подключаем защищённый звук…";
    }

    private CallPresentation() {}
}
