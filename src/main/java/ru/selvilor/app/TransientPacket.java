/*
 * Encodes, validates and replay-checks a versioned text frame: a fixed prefix line followed by a
 * 15-element JSON array holding version 2, context, a UUID id, the eight sender and recipient
 * identifiers, sequence, issue and expiry times in milliseconds, and a Base64 body. seal builds
 * the array from metadata and re-decodes it, and decode checks every slot and rebuilds metadata.
 * open also matches the frame against an expected binding and the clock. accept runs open, then
 * checks and updates a JSON ledger copied from the caller's previous state, treating state
 * contexts as latest-value streams and the rest as one-shot events.
 */
package ru.selvilor.app;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canonical MAYAK-TRANSIENT/2 frame and anti-replay ledger. */
final class TransientPacket {
    static final String PREFIX = "MAYAK-TRANSIENT/2\n";
    static final int MAX_BODY = 64 * 1024;
    /**
     * 2^53 − 1, the largest integer a double holds exactly; integer() compares through
     * doubleValue, so bounds above this would lose precision.
     */
    static final long MAX_INT = 9007199254740991L;
    /**
     * Allowed clock lead for issued_at in open: a frame issued up to 2 minutes after the local
     * time still passes.
     */
    static final long SKEW = 120_000L;
    /**
     * Longest lifetime, expires_at minus issued_at, for ordinary contexts (15 minutes); history
     * key contexts get HISTORY_AGE, 24 hours.
     */
    static final long MAX_AGE = 15 * 60_000L;
    static final long HISTORY_AGE = 24 * 60 * 60_000L;
    /**
     * Binding fields in frame order: FIELDS[0] sits at array slot 1, and FIELDS[1..8] at slots
     * 3..10, after the id at slot 2.
     */
    private static final String[] FIELDS = {
            "context", "sender_user_id", "sender_device_id", "sender_e2ee_device_id",
            "sender_signal_device_id", "recipient_user_id", "recipient_device_id",
            "recipient_e2ee_device_id", "recipient_signal_device_id"
    };

    static final class Frame {
        final JSONObject metadata;
        final byte[] body;
        Frame(JSONObject metadata, byte[] body) { this.metadata = metadata; this.body = body; }
    }

    /**
     * Result of accept: state is the updated ledger for the caller to keep, and duplicate is true
     * when the packet exactly repeats the current state-mode packet.
     */
    static final class Accepted {
        final JSONObject state;
        final byte[] body;
        final boolean duplicate;
        Accepted(JSONObject state, byte[] body, boolean duplicate) {
            this.state = state; this.body = body; this.duplicate = duplicate;
        }
    }

    /**
     * Accepts any Number whose double value is finite, whole and within bounds, so 2.0 passes as 2
     * while 2.5 or a String "2" fails.
     */
    private static boolean integer(Object value, long minimum, long maximum) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number)
                && number >= minimum && number <= maximum;
    }

    /**
     * Non-empty, at most maximum chars, and free of any char U+0000–U+001F; (?s) lets .* run
     * across line terminators so the search covers the whole string.
     */
    private static boolean text(Object value, int maximum) {
        if (!(value instanceof String)) return false;
        String string = (String) value;
        return !string.isEmpty() && string.length() <= maximum
                && !string.matches("(?s).*[\\x00-\\x1f].*");
    }

    static String seal(JSONObject metadata, byte[] body) throws Exception {
        JSONArray raw = new JSONArray().put(2).put(metadata.getString("context"))
                .put(metadata.getString("id"));
        for (int index = 1; index < FIELDS.length; index++) raw.put(metadata.get(FIELDS[index]));
        raw.put(metadata.get("seq")).put(metadata.get("issued_at"))
                .put(metadata.get("expires_at"))
                .put(Base64.getEncoder().encodeToString(body));
        String packet = PREFIX + raw.toString();
        // Decoding the fresh packet makes seal throw on any metadata that decode would reject, so
        // it never returns a frame that decode refuses.
        decode(packet);
        return packet;
    }

    static Frame decode(String packet) throws Exception {
        // The length cap is checked before JSON parsing so oversized input is refused before any
        // parsing work.
        if (packet == null || !packet.startsWith(PREFIX) || packet.length() > 100000)
            throw new SecurityException("Неверный формат служебного Signal-пакета");
        JSONArray raw = new JSONArray(packet.substring(PREFIX.length()));
        // Slots 6 and 10 are the Signal device ids, limited to 1..127; the lifetime check uses the
        // context at slot 1, so a history key frame may live 24 hours and others 15 minutes.
        if (raw.length() != 15 || !integer(raw.opt(0), 2, 2) || !text(raw.opt(1), 200)
                || !text(raw.opt(3), 128) || !text(raw.opt(4), 128) || !text(raw.opt(5), 128)
                || !integer(raw.opt(6), 1, 127) || !text(raw.opt(7), 128)
                || !text(raw.opt(8), 128) || !text(raw.opt(9), 128)
                || !integer(raw.opt(10), 1, 127) || !integer(raw.opt(11), 1, MAX_INT)
                || !integer(raw.opt(12), 1, MAX_INT) || !integer(raw.opt(13), 1, MAX_INT)
                || raw.getLong(13) <= raw.getLong(12)
                || raw.getLong(13) - raw.getLong(12) > maxAge(raw.optString(1))
                || !(raw.opt(2) instanceof String)
                || !raw.getString(2).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || !(raw.opt(14) instanceof String)) {
            throw new SecurityException("Повреждён служебный Signal-пакет");
        }
        String encoded = raw.getString(14);
        // 87384 is the Base64 length of exactly MAX_BODY bytes: ceil(65536 / 3) × 4 = 21846 × 4.
        if (encoded.length() > 87384) {
            throw new SecurityException("Повреждён служебный Signal-пакет");
        }
        byte[] body;
        try { body = Base64.getDecoder().decode(encoded); }
        catch (IllegalArgumentException error) {
            throw new SecurityException("Неверное содержимое служебного пакета", error);
        }
        // Re-encoding must reproduce the input, so only canonical standard Base64 with the
        // expected padding is accepted and each body has one textual form.
        if (body.length > MAX_BODY || !Base64.getEncoder().encodeToString(body).equals(encoded)) {
            throw new SecurityException("Неверное содержимое служебного пакета");
        }
        JSONObject metadata = new JSONObject().put("id", raw.getString(2))
                .put("seq", raw.getLong(11)).put("issued_at", raw.getLong(12))
                .put("expires_at", raw.getLong(13));
        for (int index = 0; index < FIELDS.length; index++) {
            // Signal ids are read as int so open can compare them with getInt; context comes from
            // slot 1, other fields from slot index + 2.
            metadata.put(FIELDS[index], index == 4 || index == 8 ? raw.getInt(index + 2)
                    : raw.get(index == 0 ? 1 : index + 2));
        }
        return new Frame(metadata, body);
    }

    static Frame open(String packet, JSONObject binding, long nowMillis) throws Exception {
        Frame frame = decode(packet);
        // The long nowMillis is boxed here, so the same bounds check as frame times applies.
        if (!integer(nowMillis, 1, MAX_INT)) throw new SecurityException("Неверное время проверки");
        for (String field : FIELDS) {
            // Device ids are compared numerically after the binding value is range-checked; other
            // fields use equals, so the binding must hold the same types, e.g. a String id does
            // not match a numeric one.
            if (field.endsWith("signal_device_id")) {
                if (!integer(binding.opt(field), 1, 127)
                        || frame.metadata.getInt(field) != binding.getInt(field)) {
                    throw new SecurityException("Подмена контекста служебного пакета");
                }
            } else if (!frame.metadata.get(field).equals(binding.opt(field))) {
                throw new SecurityException("Подмена контекста служебного пакета");
            }
        }
        // Example with nowMillis 1_000_000: issued_at 1_120_000 passes, 1_120_001 fails;
        // expires_at 1_000_000 already counts as expired.
        if (frame.metadata.getLong("issued_at") > nowMillis + SKEW
                || frame.metadata.getLong("expires_at") <= nowMillis) {
            throw new SecurityException("Служебный пакет истёк или время телефона неверно");
        }
        return frame;
    }

    /**
     * Canonical text of the binding: a header line, version 2, then one line per field in FIELDS
     * order; getInt and getString throw if a field is missing.
     */
    static String binding(JSONObject binding) throws Exception {
        StringBuilder value = new StringBuilder("MAYAK-TRANSIENT-BINDING\n2");
        for (String field : FIELDS) {
            value.append('\n').append(field.endsWith("signal_device_id")
                    ? String.valueOf(binding.getInt(field)) : binding.getString(field));
        }
        return value.toString();
    }

    static boolean historyContext(String context) {
        return context != null && context.matches(
                "history:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}:key");
    }

    static long maxAge(String context) {
        return historyContext(context) ? HISTORY_AGE : MAX_AGE;
    }

    /**
     * State contexts keep only the newest value; all others are handled as one-time events in
     * accept.
     */
    static boolean stateMode(String context) {
        return context.endsWith(":location") || context.startsWith("conference:")
                || historyContext(context);
    }

    /**
     * Works on a copy made by reparsing, so the caller's object is left unchanged; the stored
     * current packet is dropped once expired or if it no longer decodes, while current_digest is
     * kept.
     */
    static JSONObject purge(JSONObject previous, long nowMillis) throws Exception {
        JSONObject state = previous == null ? new JSONObject() : new JSONObject(previous.toString());
        if (state.has("current_packet")) {
            try {
                Frame current = decode(state.getString("current_packet"));
                if (current.metadata.getLong("expires_at") <= nowMillis) {
                    state.remove("current_packet");
                }
            } catch (Exception ignored) {
                state.remove("current_packet");
            }
        }
        return state;
    }

    /**
     * Copy of the ledger without the stored current packet, leaving the caller's object unchanged.
     */
    static JSONObject retire(JSONObject previous) throws Exception {
        JSONObject state = previous == null ? new JSONObject() : new JSONObject(previous.toString());
        state.remove("current_packet");
        return state;
    }

    static Accepted accept(JSONObject previous, String packet, JSONObject binding,
            String digest, long nowMillis) throws Exception {
        Frame frame = open(packet, binding, nowMillis);
        JSONObject metadata = frame.metadata;
        // The digest must be 64 lowercase hex characters; it is stored in the ledger and compared
        // on repeats.
        if (digest == null || !digest.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Неверный отпечаток ciphertext");
        }
        String bindingText = binding(binding);
        JSONObject state = purge(previous, nowMillis);
        // A ledger that already carries a version must be version 1 and belong to the same binding
        // text, so one ledger never serves two contexts.
        if (state.has("v") && (!integer(state.opt("v"), 1, 1)
                || !bindingText.equals(state.optString("binding")))) {
            throw new SecurityException("Служебный ledger относится к другому контексту");
        }
        long high = state.optLong("high");
        long floor = state.optLong("floor");
        JSONArray seen = state.optJSONArray("seen");
        // && binds tighter than ||, so each key is checked only when present; floor must not
        // exceed high, and each seen entry below needs a sequence in 1..high.
        if (state.has("high") && !integer(state.opt("high"), 0, MAX_INT)
                || state.has("floor") && !integer(state.opt("floor"), 0, high)
                || state.has("seen") && seen == null) {
            throw new SecurityException("Повреждён служебный ledger");
        }
        if (seen == null) seen = new JSONArray();
        if (seen.length() > 256) throw new SecurityException("Повреждён служебный ledger");
        for (int index = 0; index < seen.length(); index++) {
            JSONArray entry = seen.getJSONArray(index);
            if (entry.length() != 3 || !integer(entry.opt(0), 1, high)
                    || !(entry.opt(1) instanceof String) || !(entry.opt(2) instanceof String)) {
                throw new SecurityException("Повреждён служебный ledger");
            }
        }
        // Writes back the normalized fields so the returned state is complete even on first use.
        state.put("v", 1).put("binding", bindingText).put("high", high).put("floor", floor)
                .put("seen", seen);
        long sequence = metadata.getLong("seq");
        if (stateMode(metadata.getString("context"))) {
            // Example with high 5: seq 4 throws, seq 5 with the same digest and stored packet is a
            // duplicate, seq 5 otherwise throws, and seq 6 becomes the new state. After purge
            // drops an expired current packet, a repeat at high throws.
            if (sequence < high || (sequence == high
                    && (!digest.equals(state.optString("current_digest"))
                    || !packet.equals(state.optString("current_packet"))))) {
                throw new SecurityException("Повтор или откат служебного состояния");
            }
            if (sequence == high) {
                // A duplicate returns the normalized ledger without refreshing until.
                return new Accepted(state, frame.body, true);
            }
            // A new state replaces the current packet and clears the event window.
            state.put("high", sequence).put("current_digest", digest)
                    .put("current_packet", packet).put("seen", new JSONArray());
        } else {
            // Sequences at or below floor have left the window and are refused without a lookup.
            if (sequence <= floor) {
                throw new SecurityException("Служебное событие уже обработано");
            }
            ArrayList<JSONArray> values = new ArrayList<>();
            for (int index = 0; index < seen.length(); index++) {
                JSONArray entry = seen.getJSONArray(index);
                // A matching sequence, id or digest each counts as a replay.
                if (entry.getLong(0) == sequence || entry.getString(1).equals(metadata.getString("id"))
                        || entry.getString(2).equals(digest)) {
                    throw new SecurityException("Служебное событие уже обработано");
                }
                values.add(entry);
            }
            values.add(new JSONArray().put(sequence).put(metadata.getString("id")).put(digest));
            // Sorted by sequence so trimming drops the lowest; e.g. 256 entries for seq 1..256
            // plus seq 300 drop seq 1 and set floor to 1.
            values.sort(Comparator.comparingLong(entry -> entry.optLong(0)));
            while (values.size() > 256) {
                floor = Math.max(floor, values.remove(0).getLong(0));
            }
            JSONArray retained = new JSONArray();
            for (JSONArray entry : values) retained.put(entry);
            // high tracks the largest sequence accepted, in event mode as well.
            state.put("seen", retained).put("floor", floor).put("high", Math.max(high, sequence));
            state.remove("current_packet");
            state.remove("current_digest");
        }
        // until keeps the latest expiry among accepted packets and never decreases.
        state.put("until", Math.max(state.optLong("until"), metadata.getLong("expires_at")));
        return new Accepted(state, frame.body, false);
    }
}
