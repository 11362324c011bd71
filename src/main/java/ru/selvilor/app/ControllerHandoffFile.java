/*
 * Wraps a handoff proposal or reply in a tagged JSON file bound to one server and user, and
 * unwraps it after checking those bindings.
 */
package ru.selvilor.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ControllerHandoffFile {
    static final int LIMIT = 2 * 1024 * 1024;
    static JSONObject decode(String source, String realm, String user) throws Exception {
        // The 2 MiB limit counts UTF-8 bytes, so non-ASCII text reaches it sooner than its char
        // count suggests.
        if (source == null || source.getBytes(StandardCharsets.UTF_8).length > LIMIT) throw new SecurityException("Файл передачи слишком большой");
        JSONObject root = new JSONObject(source);
        Object version = root.opt("version");
        String action = root.optString("action");
        // Version passes as 1 or 1.0. An empty or mismatched realm or user, any action other than
        // proposal or reply, or a missing payload object all fail.
        if (!"MAYAK-CONTROLLER-HANDOFF".equals(root.opt("format")) || !(version instanceof Number) || ((Number) version).doubleValue() != 1d || realm == null || realm.isEmpty() || user == null || user.isEmpty() || !realm.equals(root.opt("server")) || !user.equals(root.opt("user")) || (!"proposal".equals(action) && !"reply".equals(action)) || root.optJSONObject("payload") == null) throw new SecurityException("Файл относится к другому аккаунту, серверу или формату");
        return new JSONObject().put("action", action).put("payload", root.getJSONObject("payload"));
    }
    static String encode(String realm, String user, String action, JSONObject payload) throws Exception {
        String text = new JSONObject().put("format", "MAYAK-CONTROLLER-HANDOFF").put("version", 1).put("server", realm).put("user", user).put("action", action).put("payload", payload).toString();
        // Decoding its own output makes encode throw for anything decode would later reject.
        decode(text, realm, user);
        return text;
    }
}
