package ru.selvilor.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detector and normalizer for Russian phone numbers in free text. */
final class PhoneNumbers {
    /** Optional country prefix, then ten or eleven digits with optional
     *  separators, not directly preceded or followed by a letter or digit. */
    private static final Pattern CANDIDATE = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(?:\\+?7|8)?"
                    + "[\\s().\\-–—]*\\d"
                    + "(?:[\\s().\\-–—]*\\d){9,10}"
                    + "(?![\\p{L}\\p{N}])");

    /**
     * Static helpers only.
     */
    private PhoneNumbers() {}

    /**
     * Keeps ASCII digits only. Eleven digits starting with 7 or 8, or ten digits, become +7 plus
     * ten digits, e.g. "8 (912) 345-67-89" gives "+79123456789". Anything else, including null,
     * gives "".
     */
    static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int index = 0; index < raw.length(); index += 1) {
            char value = raw.charAt(index);
            if (value >= '0' && value <= '9') digits.append(value);
        }
        String value = digits.toString();
        if (value.length() == 11 && (value.charAt(0) == '8' || value.charAt(0) == '7'))
            value = "7" + value.substring(1);
        else if (value.length() == 10)
            value = "7" + value;
        else return "";
        return "+" + value;
    }

    /**
     * Null is searched as empty text; callers iterate the returned matcher.
     */
    static Matcher find(String source) {
        return CANDIDATE.matcher(source == null ? "" : source);
    }

    static String canonicalCandidate(String value) { return normalize(value); }
}
