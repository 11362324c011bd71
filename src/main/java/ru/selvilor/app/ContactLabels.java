/*
 * Text helpers for contact names: trimming, case- and accent-insensitive folding, choosing the
 * name to show, and matching a search query. display uses profile to discard names that are really
 * phone numbers. matches uses fold and PhoneNumbers.normalize to compare either digits or words.
 */
package ru.selvilor.app;

import java.text.Normalizer;
import java.util.Locale;

final class ContactLabels {
    static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    static String fold(String value) {
        // NFKD splits accented letters into a base letter plus combining marks, which the next
        // line strips, so "Café" folds to "cafe".
        String text = Normalizer.normalize(clean(value), Normalizer.Form.NFKD);
        return text.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    static String profile(String name, String phone) {
        name = clean(name);
        String normalized = PhoneNumbers.normalize(phone);
        // A name made only of digits, spaces and phone punctuation that PhoneNumbers.normalize
        // accepts counts as no name and gives "".
        return name.matches("[+0-9\\s().-]+") && !PhoneNumbers.normalize(name).isEmpty() ? "" : name;
    }

    static String display(String mode, String custom, String profileName, String phone, String phonebookName) {
        String profile = profile(profileName, phone);
        String phonebook = profile(phonebookName, phone);
        String alias = clean(custom);
        // The fallback order is phonebook name, then profile name, then a fixed placeholder. Each
        // explicit mode uses this fallback when its own value is empty. Any other mode, such as
        // "auto", uses it directly.
        String automatic = !phonebook.isEmpty() ? phonebook : !profile.isEmpty() ? profile : "Контакт без имени";
        switch (clean(mode)) {
            case "phonebook":
                return phonebook.isEmpty() ? automatic : phonebook;
            case "profile":
                return profile.isEmpty() ? automatic : profile;
            case "custom":
                return alias.isEmpty() ? automatic : alias;
            default:
                return automatic;
        }
    }

    /**
     * A query made only of digits and phone punctuation is compared by digits. Any other query
     * matches only when every whitespace-separated token occurs in some field.
     */
    static boolean matches(String query, String... fields) {
        String normalized = fold(query);
        if (normalized.matches("[+0-9\\s().-]+")) {
            String digits = normalized.replaceAll("\\D", "");
            if (!digits.isEmpty()) {
                // Префикс 8 сравнивается с нормализованным номером как 7.
                String national = digits.startsWith("8") && digits.length() >= 4 ? "7" + digits.substring(1) : digits;
                // Raw field digits are matched against the typed digits, and normalized field
                // digits against the 8-to-7 form. Typing "8900" becomes "7900", which finds a
                // field whose normalized digits are 79001234567.
                for (String field : fields) {
                    String raw = clean(field).replaceAll("\\D", "");
                    String canonical = PhoneNumbers.normalize(field).replaceAll("\\D", "");
                    if (raw.contains(digits) || (!canonical.isEmpty() && canonical.contains(national))) return true;
                }
                return false;
            }
        }
        // An empty query leaves only an empty token, which is skipped, so the query matches
        // everything. Punctuation with no digits also ends up here.
        for (String token : normalized.split("\\s+")) {
            if (token.isEmpty()) continue;
            boolean found = false;
            for (String field : fields) {
                String folded = fold(field);
                if (folded.contains(token)) {
                    found = true;
                    break;
                }
                // Number-like tokens inside a mixed query can also match by digits or by equal
                // normalized numbers.
                if (token.matches("[+0-9(). -]+")) {
                    String digits = token.replaceAll("\\D", "");
                    String canonicalToken = PhoneNumbers.normalize(token);
                    String canonicalField = PhoneNumbers.normalize(field);
                    if (!digits.isEmpty() && (folded.replaceAll("\\D", "").contains(digits)
                            || (!canonicalToken.isEmpty() && canonicalToken.equals(canonicalField)))) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) return false;
        }
        return true;
    }

    private ContactLabels() {}
}
