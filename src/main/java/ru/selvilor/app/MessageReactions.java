/*
 * Resolves reaction messages in a loaded chat page against the messages they target, folds them
 * into an encrypted per-thread reaction state, and attaches the result to each message for
 * display. prepare is the main path: it clears derived fields, indexes the page by id, finds a
 * matching target for each decrypted reaction (on the page, in the saved verified records, or by a
 * few rate-limited server fetches), applies it, saves the state when it changed, and copies each
 * target's reactions into "_reactions". previewPending then layers the user's own unsent reactions
 * as "_reaction_preview", which visibleReactions, own and groups read first. The static lock
 * stripes and the failed-lookup map are shared by all callers.
 */
package ru.selvilor.app;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageReactions {
    /**
     * Lock stripes: prepare picks one by hashing user, realm and thread, so calls for the same
     * thread run one at a time while different threads usually do not block each other.
     */
    private static final Object[] LOCKS = new Object[32];
    /**
     * Failed target lookups, keyed by lookup key, mapped to the millisecond time before which no
     * retry is made; access-ordered and capped at 128 entries, evicting the least recently used.
     */
    private static final Map<String, Long> missing = new LinkedHashMap<String, Long>(128, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> e) { return size() > 128; }
    };
    static { for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object(); }
    private MessageReactions() {}

    /**
     * Drops the locally derived underscore fields listed here, so values for them that arrive in
     * incoming data are discarded before local processing sets them.
     */
    static void clearUntrusted(JSONObject m) {
        for (String k : new String[]{"_decrypt_ok", "_display_body", "_secure_media_desc", "_reaction_event",
                "_reaction_target_user", "_reactions", "_context_verified", "_sent_at",
                "_key_verification_required", "_identity_changed", "_reaction_preview", "_reaction_pending_id"})
            m.remove(k);
    }

    /**
     * True when no failure is recorded or its block has expired; nanoTime is used as a monotonic
     * clock, so the values only compare within this process.
     */
    private static boolean retryLookup(String key) {
        synchronized (missing) {
            Long until = missing.get(key);
            return until == null || until <= System.nanoTime() / 1_000_000L;
        }
    }

    /**
     * Success clears the entry; a failure blocks retries for 60 seconds, e.g. a failure at 5,000
     * ms blocks until 65,000 ms.
     */
    private static void lookupResult(String key, boolean found) {
        synchronized (missing) {
            if (found) missing.remove(key);
            else missing.put(key, System.nanoTime() / 1_000_000L + 60_000L);
        }
    }

    /**
     * A message counts as a reaction only when it was decrypted, has a positive crypto_version and
     * its kind is text (a missing kind counts as text); the decrypted body is then parsed.
     */
    static MessageReactionProtocol.Reaction reaction(JSONObject message) {
        if (message == null || !message.optBoolean("_decrypt_ok")
                || message.optInt("crypto_version") <= 0
                || !"text".equals(message.optString("kind", "text"))) return null;
        return MessageReactionProtocol.parse(message.optString("_display_body"));
    }

    /**
     * Hidden only after prepare flagged it as a reaction event and it still parses as one.
     */
    static boolean hidden(JSONObject message) { return message != null && message.optBoolean("_reaction_event") && reaction(message) != null; }

    /**
     * Requires a loaded, sent, non-reaction message that is either a service forward or decrypted,
     * with an id the protocol accepts and a positive created_at.
     */
    static boolean canReact(JSONObject message) {
        return message != null && !message.optBoolean("_loading")
                && !message.optBoolean("_local_pending") && !hidden(message)
                && (ForwardedContent.service(message)
                || message.optInt("crypto_version") > 0
                && message.optBoolean("_decrypt_ok"))
                && MessageReactionProtocol.id(message.optString("id"))
                && message.optLong("created_at") > 0;
    }

    /**
     * r must be non-null; a missing thread_id defaults to threadId and passes, while id and
     * created_at must match exactly and the target must not itself be a reaction.
     */
    private static boolean targetMatches(JSONObject target, String threadId, MessageReactionProtocol.Reaction r) {
        return target != null && r.target.equals(target.optString("id"))
                && threadId.equals(target.optString("thread_id", threadId))
                && r.targetAt == target.optLong("created_at") && reaction(target) == null
                && (ForwardedContent.service(target)
                || target.optInt("crypto_version") > 0
                && target.optBoolean("_decrypt_ok"));
    }

    /**
     * Asks the server for at most one message positioned exactly at the target's time and id,
     * decrypts it, and returns it only if it passes targetMatches; "location:" targets are never
     * fetched.
     */
    private static JSONObject fetchTarget(Context c, String threadId, MessageReactionProtocol.Reaction r)
            throws Exception {
        if (r.target.startsWith("location:")) return null;
        JSONObject d = Api.call(c, "GET", "/chats/" + threadId + "?before_at=" + r.targetAt
                + "&before_id=" + URLEncoder.encode(r.target, "UTF-8") + "&include_id=1&limit=1", null);
        JSONArray a = d.optJSONArray("messages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || !r.target.equals(o.optString("id"))
                    || !threadId.equals(o.optString("thread_id"))
                    || r.targetAt != o.optLong("created_at")
                    || o.optInt("crypto_version") <= 0) continue;
            // Versions 1 and 4 go through E2eeManager; others through SecureTransport, bound to a
            // "chat:<thread>:<kind>" context.
            String text = o.optInt("crypto_version") == 1
                    || o.optInt("crypto_version") == 4
                    ? E2eeManager.decryptForDisplay(c, o)
                    : SecureTransport.decryptText(c, o.optJSONArray("envelopes"),
                    o.optString("user_id"), o.optString("sender_device_id"),
                    "chat:" + threadId + ":" + o.optString("kind", "text"));
            // The placeholder saying the message was encrypted for another device means it could
            // not be decrypted here, so it is not usable as a target.
            if (text.startsWith("🔒 Сообщение было зашифровано для другого устройства"))
                return null;
            // Marks the fetched object as decrypted so that targetMatches accepts it.
            o.put("_display_body", text).put("_decrypt_ok", true);
            return targetMatches(o, threadId, r) ? o : null;
        }
        return null;
    }

    /**
     * Returns without changes unless the thread id passes the protocol's id check. The profile
     * scope and session stamp are checked again before each applied reaction and before saving, so
     * a session that changes mid-call throws instead of writing state.
     */
    static void prepare(Context c, JSONObject d) throws Exception {
        JSONObject th = d.optJSONObject("thread"); String t = th == null ? "" : th.optString("id");
        if (!MessageReactionProtocol.id(t)) return;
        String me = Api.prefs(c).getString("user_id", ""), realm = ProfileScope.realm(c),
                stamp = SecurePrefs.sessionStamp(c);
        JSONArray arr = d.optJSONArray("messages");
        // floorMod keeps the stripe index non-negative when hashCode is negative.
        Object lock = LOCKS[Math.floorMod((me + "\n" + realm + "\n" + t).hashCode(), LOCKS.length)];
        synchronized (lock) {
            ProfileScope.require(c, me, realm);
            // State is cached per thread under "reactions:<thread>"; a fresh state starts at
            // version 1 with empty targets.
            JSONObject cache = EncryptedChatCache.get(c, "dialogs", "reactions:" + t),
                    state = cache == null ? new JSONObject().put("version", 1)
                            .put("targets", new JSONObject()) : cache;
            // Target id to {at, user} from earlier matches, so reactions whose target is off this
            // page can resolve without a fetch.
            JSONObject verified = state.optJSONObject("verified");
            if (verified == null) state.put("verified", verified = new JSONObject());
            Map<String, JSONObject> by = new HashMap<>(); int lookups = 0; boolean changed = false;
            // First pass removes reaction results from earlier calls and indexes messages by id;
            // with duplicate ids the later message wins.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                o.remove("_reaction_event"); o.remove("_reaction_target_user"); o.remove("_reactions");
                o.remove("_reaction_preview"); o.remove("_reaction_pending_id");
                by.put(o.optString("id"), o);
            }
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                MessageReactionProtocol.Reaction r = reaction(m);
                if (r == null) continue;
                JSONObject target = by.get(r.target);
                // The synthesized target passes targetMatches only if the recorded time equals the
                // reaction's target time.
                if (!targetMatches(target, t, r) && verified.optJSONObject(r.target) != null) {
                    JSONObject v = verified.getJSONObject(r.target);
                    target = new JSONObject().put("id", r.target).put("thread_id", t)
                            .put("created_at", v.getLong("at")).put("user_id", v.getString("user"))
                            .put("kind", "text").put("crypto_version", 1)
                            .put("_decrypt_ok", true);
                }
                // Lookup key includes realm, user and session stamp, so failures recorded in one
                // profile or session do not block lookups in another.
                String key = realm + "\n" + me + "\n" + stamp + "\n" + t + "\n"
                        + r.target + "\n" + r.targetAt;
                // At most four fetches per call, each only if the failed-lookup map allows; an
                // exception counts as a failure and is swallowed so one bad fetch does not abort
                // the page.
                if (!targetMatches(target, t, r)
                        && lookups < 4
                        && retryLookup(key)) {
                    lookups++;
                    try { target = fetchTarget(c, t, r);
                        // Stored so later reactions to the same target in this loop match without
                        // another fetch.
                        if (target != null) by.put(r.target, target);
                        lookupResult(key, target != null); }
                    catch (Exception ignored) { lookupResult(key, false); }
                }
                if (!targetMatches(target, t, r)) continue;
                // Rechecked after possible network calls, since the session may have changed
                // meanwhile.
                if (!stamp.equals(SecurePrefs.sessionStamp(c)))
                    throw new SecurityException("Профиль реакции закрыт");
                ProfileScope.require(c, me, realm);
                m.put("_reaction_event", true).put("_reaction_target_user", target.optString("user_id"));
                // apply reports whether the state changed; |= keeps earlier changes.
                changed |= MessageReactionProtocol.apply(state, m.optString("user_id"),
                        m.optString("id"), m.optLong("created_at"), r);
                // The first accepted match records the target's time and author for later pages.
                if (!verified.has(r.target)) {
                    verified.put(r.target,
                            new JSONObject().put("at", r.targetAt)
                                    .put("user", target.optString("user_id")));
                    changed = true;
                }
            }
            ProfileScope.require(c, me, realm);
            if (!stamp.equals(SecurePrefs.sessionStamp(c)))
                throw new SecurityException("Профиль реакции закрыт");
            if (changed) {
                // Only when something changed, verified entries with no key in targets are dropped
                // before saving.
                JSONObject targets = state.optJSONObject("targets"); Iterator<String> it = verified.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (targets == null || !targets.has(k)) it.remove();
                }
            }
            if (changed) EncryptedChatCache.put(c, "dialogs", "reactions:" + t, state);
            JSONObject targets = state.optJSONObject("targets");
            // Every message gets its own copy of its target entry, made by a string round trip so
            // edits never reach the saved state; messages without an entry lose "_reactions".
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                m.remove("_reactions");
                if (targets != null && targets.optJSONObject(m.optString("id")) != null)
                    m.put("_reactions", new JSONObject(targets.getJSONObject(m.optString("id")).toString()));
            }
        }
    }

    /**
     * Starts from the current preview, else the confirmed reactions, copied so "_reactions" stays
     * untouched; a removal stores an empty emoji for me.
     */
    static void previewChoice(JSONObject m, String me, String emoji, boolean remove, String id, long at)
            throws Exception {
        JSONObject r = m.optJSONObject("_reaction_preview"); if (r == null) r = m.optJSONObject("_reactions");
        r = r == null ? new JSONObject() : new JSONObject(r.toString());
        r.put(me, new JSONObject().put("emoji", remove ? "" : emoji).put("at", at).put("id", id));
        m.put("_reaction_preview", r).put("_reaction_pending_id", id);
    }

    /**
     * Clears old previews, then applies each pending item that parses as a reaction to a reactable
     * message on the page with the matching created_at; later items for the same message build on
     * earlier ones. Any exception ends the loop, keeping previews set so far.
     */
    static void previewPending(Context c, JSONObject d, JSONArray pending) {
        try {
            JSONArray arr = d.optJSONArray("messages"); Map<String, JSONObject> by = new HashMap<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m != null) { m.remove("_reaction_preview"); m.remove("_reaction_pending_id");
                    by.put(m.optString("id"), m); }
            }
            String me = Api.prefs(c).getString("user_id", "");
            for (int i = 0; pending != null && i < pending.length(); i++) {
                JSONObject p = pending.optJSONObject(i);
                if (p == null) continue;
                MessageReactionProtocol.Reaction r = MessageReactionProtocol.parse(p.optString("text"));
                JSONObject m = r == null ? null : by.get(r.target);
                if (m == null || !canReact(m) || m.optLong("created_at") != r.targetAt) continue;
                // The code treats progress phase 5 as sent.
                boolean sent = OutgoingProgress.get(OutgoingProgress.key(c, p.optString("id"))).phase
                        == 5;
                // A removal already sent only records its pending id and adds no preview, so the
                // confirmed reactions still show.
                if (r.remove && sent) m.put("_reaction_pending_id", p.optString("id"));
                else previewChoice(m, me, r.emoji, r.remove, p.optString("id"), p.optLong("created_at"));
            }
        } catch (Exception ignored) {}
    }

    static boolean pendingReaction(JSONObject o) {
        return o != null && MessageReactionProtocol.parse(o.optString("text")) != null;
    }

    /**
     * The preview wins over confirmed reactions; null when neither is present.
     */
    static JSONObject visibleReactions(JSONObject message) {
        JSONObject preview = message.optJSONObject("_reaction_preview");
        return preview == null ? message.optJSONObject("_reactions") : preview;
    }

    /**
     * Returns "" when me has no entry.
     */
    static String own(JSONObject m, String me) {
        JSONObject r = visibleReactions(m); JSONObject x = r == null ? null : r.optJSONObject(me);
        return x == null ? "" : x.optString("emoji");
    }

    /**
     * Maps each supported emoji to its users, in the key order of the visible reactions.
     */
    static LinkedHashMap<String, List<String>> groups(JSONObject m) {
        LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
        JSONObject r = visibleReactions(m);
        if (r == null) return out;
        for (Iterator<String> it = r.keys(); it.hasNext();) {
            String u = it.next(); String e = r.optJSONObject(u).optString("emoji");
            if (MessageReactionProtocol.supported(e))
                out.computeIfAbsent(e, k -> new ArrayList<>()).add(u);
        }
        return out;
    }
}
