/*
 * Reads and stores the caller's analytics profile on the account; without consent, the city, birth
 * year and gender are blanked.
 */
package ru.selvilor.server;

import org.json.JSONObject;

/** The voluntary launch-analytics profile of the start path (city, birth year, gender), kept on the account. */
final class LinkProfileRoutes {
    private LinkProfileRoutes() {}

    static void register(Server s) {
        s.route("GET", "/link/profile", c -> {
            JSONObject profile = c.state.accounts.get(c.me()).optJSONObject("link_profile");
            return new JSONObject().put("completed", profile != null).put("profile", profile == null ? JSONObject.NULL : profile);
        });
        s.route("POST", "/link/profile", c -> {
            boolean consent = c.body.optBoolean("analytics_consent");
            JSONObject profile = State.pick(c.body, "locale", "timezone").put("analytics_consent", consent ? 1 : 0)
                    .put("city", consent ? c.body.optString("city") : "").put("birth_year", consent ? c.body.opt("birth_year") : JSONObject.NULL)
                    .put("gender", consent ? c.body.optString("gender", "unspecified") : "unspecified").put("updated_at", c.state.now());
            c.state.accounts.get(c.me()).put("link_profile", profile);
            return new JSONObject().put("ok", true).put("completed", true);
        });
    }
}
