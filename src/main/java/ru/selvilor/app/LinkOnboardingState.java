/*
 * Builds preference keys scoped to one account: the account string joins the server base and the
 * stored user id with a newline, and the other two methods put a fixed prefix in front of it.
 */
package ru.selvilor.app;

import android.content.Context;

final class LinkOnboardingState {
    private LinkOnboardingState() {
    }

    // Ключ аккаунта: адрес сервера и id пользователя.
    static String account(Context context) {
        return Api.base(context) + "\n" + Api.prefs(context).getString("user_id", "");
    }

    static String done(Context context) {
        return "link_onboarding_done_v1:" + account(context);
    }

    static String about(Context context) {
        return "link_about_draft:" + account(context);
    }
}
