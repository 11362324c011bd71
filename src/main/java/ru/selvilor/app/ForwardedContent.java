package ru.selvilor.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** What a forward carries: chat order, forwarded-text marker, and service rows sent as text. */
final class ForwardedContent {
    static final String MARK = "↪ Пересланное сообщение\n";
    private ForwardedContent() {}

    /** Chat order, by created_at then id, whatever order the messages were picked in. */
    static List<JSONObject> ordered(List<JSONObject> messages) {
        ArrayList<JSONObject> out = new ArrayList<>(messages);
        out.sort(Comparator.<JSONObject>comparingLong(m -> m.optLong("created_at")).thenComparing(m -> m.optString("id")));
        return out;
    }

    /** The unencrypted location rows that LocationEvents mirrors into a thread. */
    static boolean service(JSONObject message) {
        if (message == null) return false;
        String kind = message.optString("kind");
        return message.optInt("crypto_version") <= 0 && message.optString("id").startsWith("location:")
                && !message.optString("_service_action").isEmpty()
                && ("location_event".equals(kind) || "location_request".equals(kind));
    }

    static String serviceText(JSONObject message) { return message.optString("body"); }

    static String wrap(String text) { return MARK + text; }

    static String mediaDescriptor(String descriptor) throws Exception {
        return new JSONObject(descriptor).put("forwarded", true).toString();
    }
}
