/*
 * Encodes emoji reactions inside ordinary message text, reads them back, and merges them into a
 * shared JSON state. encode writes a readable summary, the marker, then a JSON object. parse
 * accepts text only if it reproduces exactly that layout, and preview uses it to show the summary
 * for reactions and the raw text otherwise. apply records a parsed Reaction under targets, then
 * target, then viewer, keeping the newest update per viewer and evicting stale targets to bound
 * size.
 */
package ru.selvilor.app;

import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

final class MessageReactionProtocol {
    /**
     * parse splits the text at the first occurrence of this marker, so the summary before it can
     * never contain the marker.
     */
    static final String MARKER = "\n\n[mayak-reaction/1]";
    /**
     * Each row is emoji, label and search words; only column 0 is read here, so any emoji outside
     * this table is rejected by both encode and parse.
     */
    static final String[][] EMOJI = {
            {"\uD83D\uDC4D", "Нравится", "палец вверх хорошо да like thumbs up"},
            {"\u2764\uFE0F", "Любовь", "сердце люблю love heart"}, {"\uD83D\uDE02", "До слёз", "смех слезы хохот laughing tears"},
            {"\uD83E\uDD23", "Очень смешно", "хохот смех rofl"}, {"\uD83D\uDE0A", "Улыбка", "радость smile happy"},
            {"\uD83D\uDE01", "Радость", "улыбка grin"}, {"\uD83D\uDE05", "Неловко", "пот улыбка sweat"},
            {"\uD83D\uDE0D", "Восхищение", "влюблен love"}, {"\uD83E\uDD70", "Нежность", "любовь love"},
            {"\uD83D\uDE18", "Поцелуй", "kiss"}, {"\uD83D\uDE0E", "Круто", "очки cool"},
            {"\uD83E\uDD14", "Думаю", "мысль think"}, {"\uD83D\uDE2E", "Удивление", "вау wow surprised"},
            {"\uD83D\uDE22", "Грусть", "печаль слезы sad"}, {"\uD83D\uDE2D", "Плачу", "слезы грусть cry"},
            {"\uD83D\uDE21", "Злость", "сердит angry"}, {"\uD83E\uDD26", "Лицо ладонью", "стыд facepalm"},
            {"\uD83E\uDD37", "Не знаю", "плечи shrug"}, {"\uD83D\uDE4F", "Спасибо", "прошу thanks please"},
            {"\uD83E\uDD1D", "Рукопожатие", "договор согласен handshake"}, {"\uD83D\uDC4B", "Привет", "помахать пока wave hello"},
            {"\uD83D\uDC4E", "Не нравится", "палец вниз нет dislike thumbs down"},
            {"\uD83D\uDD95", "Средний палец", "fuck middle finger"},
            {"\uD83D\uDC4F", "Аплодисменты", "браво clap"},
            {"\uD83D\uDCAA", "Сила", "молодец strong"}, {"\uD83D\uDC4C", "Окей", "ок ok"},
            {"\u270C\uFE0F", "Победа", "мир peace victory"},
            {"\uD83E\uDD1E", "Удачи", "пальцы fingers crossed"},
            {"\uD83D\uDD25", "Огонь", "круто fire"},
            {"\uD83C\uDF89", "Праздник", "ура party"},
            {"\uD83D\uDCAF", "Сто процентов", "точно hundred"},
            {"\u2705", "Готово", "да проверено done yes"},
            {"\u274C", "Нет", "отмена no cancel"}, {"\uD83D\uDC40", "Смотрю", "глаза eyes"},
            {"\uD83D\uDE34", "Сплю", "сон sleep"}, {"\uD83E\uDD17", "Обнимаю", "объятия hug"},
            {"\uD83D\uDE2C", "Неловкость", "grimace"}, {"\uD83D\uDE48", "Не смотрю", "закрыл лицо monkey"},
            {"\uD83E\uDD2F", "Невероятно", "взрыв мозга mind blown"}, {"\uD83E\uDD73", "Поздравляю", "праздник party"},
            {"\uD83D\uDE14", "Расстроен", "грустный sad"}, {"\uD83E\uDD28", "Сомнение", "бровь doubt"},
            {"\uD83D\uDE07", "Ангел", "невинный angel"}, {"\uD83D\uDE31", "Ужас", "страх scream"},
            {"\uD83E\uDD2B", "Тихо", "секрет shush"}, {"\uD83E\uDEE1", "Принято", "есть salute"},
            {"\uD83E\uDD29", "Восторг", "звезды star"}, {"\uD83D\uDC94", "Разбитое сердце", "грусть broken heart"}
    };

    /**
     * One reaction to the message identified by target; remove means the viewer's reaction is
     * cleared rather than set.
     */
    static final class Reaction {
        final String target;
        final long targetAt;
        final String emoji;
        final boolean remove;

        Reaction(String target, long targetAt, String emoji, boolean remove) {
            this.target = target;
            this.targetAt = targetAt;
            this.emoji = emoji;
            this.remove = remove;
        }
    }

    /**
     * Linear scan with exact string equality, so an emoji written without the table's U+FE0F
     * selector does not match.
     */
    static boolean supported(String emoji) {
        for (String[] entry : EMOJI) if (entry[0].equals(emoji)) return true;
        return false;
    }

    /**
     * Accepts 1 to 256 ASCII letters, digits, dot, underscore, colon or hyphen; null and empty
     * strings fail.
     */
    static boolean id(String value) {
        return value != null && value.matches("[A-Za-z0-9._:-]{1,256}");
    }

    /**
     * parse compares the text before the marker with this result, so any change here makes earlier
     * encoded reactions unreadable.
     */
    static String summary(Reaction reaction) {
        return reaction.remove ? "Реакция снята" : reaction.emoji + " Реакция на сообщение";
    }

    static String encode(String target, long targetAt, String emoji, boolean remove) throws Exception {
        if (!id(target) || targetAt <= 0 || !supported(emoji)) throw new SecurityException("Неверная реакция");
        return summary(new Reaction(target, targetAt, emoji, remove)) + MARKER
                + new JSONObject().put("version", 1).put("target", target).put("target_at", targetAt)
                .put("emoji", emoji).put("remove", remove);
    }

    static Reaction parse(String text) {
        if (text == null || text.length() > 1200) return null;
        int markerIndex = text.indexOf(MARKER);
        if (markerIndex < 0) return null;
        try {
            JSONTokener tokener = new JSONTokener(text.substring(markerIndex + MARKER.length()));
            Object parsed = tokener.nextValue();
            // nextClean returning 0 means only whitespace follows the object; any trailing content
            // rejects the text.
            if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) return null;
            JSONObject json = (JSONObject) parsed;
            // Exactly the five expected keys are allowed, and version is compared numerically, so
            // 1.0 passes as well as 1.
            if (json.length() != 5 || !(json.opt("version") instanceof Number)
                    || ((Number) json.get("version")).doubleValue() != 1
                    || !(json.opt("target_at") instanceof Number) || !(json.opt("remove") instanceof Boolean)
                    || !(json.opt("target") instanceof String) || !(json.opt("emoji") instanceof String)) return null;
            double targetAt = ((Number) json.get("target_at")).doubleValue();
            // target_at must be a whole number from 1 to 2^53-1, the largest range a double holds
            // exactly, so the cast to long is lossless; 1.5 fails the rint check.
            if (!Double.isFinite(targetAt) || targetAt != Math.rint(targetAt) || targetAt < 1 || targetAt > 9007199254740991D
                    || !id(json.getString("target")) || !supported(json.getString("emoji"))) return null;
            Reaction reaction = new Reaction(json.getString("target"), (long) targetAt, json.getString("emoji"),
                    json.getBoolean("remove"));
            // For a remove the prefix must be "Реакция снята" whatever the emoji; for an add it
            // must be the emoji followed by " Реакция на сообщение".
            return text.substring(0, markerIndex).equals(summary(reaction)) ? reaction : null;
        } catch (Exception exception) {
            // Malformed JSON or a wrong type surfaces as null, never as an exception.
            return null;
        }
    }

    static String preview(String text) {
        Reaction reaction = parse(text); return reaction == null ? text : summary(reaction);
    }

    /**
     * Mutates data in place and returns false when the stored entry for this viewer already wins
     * over the incoming one.
     */
    static boolean apply(JSONObject data, String viewer, String reactionId, long reactionAt, Reaction reaction) throws Exception {
        if (!id(viewer) || !id(reactionId) || reactionAt <= 0) throw new SecurityException("Неверный отправитель реакции");
        JSONObject targets = data.optJSONObject("targets");
        if (targets == null) { targets = new JSONObject(); data.put("targets", targets); }
        JSONObject viewers = targets.optJSONObject(reaction.target);
        if (viewers == null) { viewers = new JSONObject(); targets.put(reaction.target, viewers); }
        JSONObject current = viewers.optJSONObject(viewer);
        // Later at wins; on equal at the lexicographically larger id wins, so current at 100 id
        // "b" beats incoming at 100 id "a", and a repeated update is ignored.
        if (current != null && (current.optLong("at") > reactionAt
                || current.optLong("at") == reactionAt && current.optString("id").compareTo(reactionId) >= 0)) return false;
        // A removal stores an empty emoji instead of deleting the viewer, so its timestamp still
        // orders later updates.
        viewers.put(viewer, new JSONObject().put("emoji", reaction.remove ? "" : reaction.emoji)
                .put("at", reactionAt).put("id", reactionId));
        // Evict the least recently updated other targets while over the size limits.
        while (targets.length() > 1024 || data.toString().length() > 2 * 1024 * 1024) {
            // A target's age is the newest at among its viewers; the target just written is
            // skipped, so it is never evicted.
            String oldest = null; long oldestAt = Long.MAX_VALUE; Iterator<String> keys = targets.keys();
            while (keys.hasNext()) {
                String key = keys.next(); if (key.equals(reaction.target)) continue;
                JSONObject targetState = targets.getJSONObject(key); Iterator<String> viewerKeys = targetState.keys();
                long latest = 0; while (viewerKeys.hasNext()) latest = Math.max(latest, targetState.getJSONObject(viewerKeys.next()).optLong("at"));
                if (latest < oldestAt) { oldestAt = latest; oldest = key; }
            }
            // When only the current target is left the loop stops even if data is still too large,
            // and the update still counts as applied.
            if (oldest == null) break; targets.remove(oldest);
        }
        return true;
    }

    /**
     * No instances; all members are static.
     */
    private MessageReactionProtocol() {}
}
