/*
 * Serializes a JSONArray into one fixed text form for signed documents, so the same data always
 * yields the same string. Only arrays, booleans, null, whole numbers and strings are written;
 * JSONObject and every other type throw SecurityException, as do nesting too deep and output over
 * the size limit. encode starts at depth 0, and write recurses through nested arrays, appending to
 * one shared StringBuilder.
 */
package ru.selvilor.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class WireJson {
    /**
     * Limit on output length counted in chars, not encoded bytes; it is checked before each value
     * and after each string character.
     */
    private static final int MAX_BYTES = 2_097_152;
    /**
     * The top-level array is depth 0; any value at depth 17 throws, including a scalar inside an
     * array at depth 16.
     */
    private static final int MAX_DEPTH = 16;

    static String encode(JSONArray document) throws Exception {
        StringBuilder out = new StringBuilder();
        write(out, document, 0);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value, int depth) throws Exception {
        if (depth > MAX_DEPTH || out.length() > MAX_BYTES) {
            throw new SecurityException("Слишком большой подписанный документ");
        }
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                write(out, array.opt(i), depth + 1);
            }
            out.append(']');
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value) ? "true" : "false");
        } else if (value instanceof Number) {
            Number number = (Number) value;
            double numeric = number.doubleValue();
            // Numbers must be finite whole values no larger than 2^53 - 1 in magnitude and are
            // written as plain integers; for example 3.0 becomes 3, while 1.5 or 1e16 throws.
            if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)
                || Math.abs(numeric) > 9_007_199_254_740_991d) {
                throw new SecurityException("Неверное число подписанного документа");
            }
            out.append(number.longValue());
        } else if (value instanceof String) {
            out.append('"');
            String string = (String) value;
            for (int i = 0; i < string.length(); i++) {
                char character = string.charAt(i);
                switch (character) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\b': out.append("\\b"); break;
                    case '\f': out.append("\\f"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        boolean surrogate = Character.isHighSurrogate(character);
                        boolean paired = surrogate && i + 1 < string.length()
                                && Character.isLowSurrogate(string.charAt(i + 1));
                        if (character < 0x20 || Character.isLowSurrogate(character)
                                || surrogate && !paired) {
                            String hex = Integer.toHexString(character);
                            out.append("\\u");
                            for (int zero = hex.length(); zero < 4; zero++) out.append('0');
                            out.append(hex);
                        } else {
                            out.append(character);
                            // A valid pair is copied whole and i skips past its low surrogate, so
                            // the lone low surrogate check above only sees unpaired ones.
                            if (Character.isHighSurrogate(character)) {
                                out.append(string.charAt(++i));
                            }
                        }
                }
                if (out.length() > MAX_BYTES) {
                    throw new SecurityException("Слишком большой подписанный документ");
                }
            }
            out.append('"');
        } else {
            throw new SecurityException("Неверный тип подписанного документа");
        }
    }
}
