/*
 * Dialogs for a contact who already has an account. existing offers three choices: open the chat,
 * start recovery, or cancel. recover asks the server on a worker thread whether a re-invite is
 * allowed, then returns to the UI thread. There it shows either an explanation of who can grant
 * access or a confirmation that launches LinkInviteActivity in SMS-preparation mode. Both dialogs
 * are shown only if the activity is still alive when the answer arrives.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** Dialog recovery for contacts whose app or inherited access may have disappeared. */
final class LinkContactActions {
    static void open(Activity owner, String id, String name) {
        // The id and name travel as the "user_id" and "user_name" extras.
        owner.startActivity(new Intent(owner, ChatActivity.class)
                .putExtra("user_id", id).putExtra("user_name", name));
    }

    /**
     * A null contact shows a short toast and opens no dialog.
     */
    static void existing(Activity owner, JSONObject existing) {
        if (existing == null) {
            Toast.makeText(owner, "Не удалось получить контакт", Toast.LENGTH_SHORT).show();
            return;
        }
        // org.json's optString returns "" for a missing id, while a missing name falls back to the
        // default label.
        String id = existing.optString("id");
        String name = existing.optString("name", "Контакт");
        // The button lambdas capture id and name, so each choice acts on the contact shown in the
        // dialog.
        new AlertDialog.Builder(owner).setTitle(name + " уже в Маяк Связь")
                .setMessage("Откройте диалог, чтобы написать или позвонить. Если человек удалил приложение "
                        + "или потерял доступ, подготовьте повторное приглашение.")
                .setPositiveButton("Открыть диалог", (d,w) -> open(owner, id, name))
                .setNeutralButton("Повторное приглашение", (d,w) -> recover(owner, id))
                .setNegativeButton("Отмена", null).show();
    }

    static void recover(Activity owner, String id) {
        Toast.makeText(owner, "Проверяем возможность повторного приглашения…", Toast.LENGTH_SHORT).show();
        // The blocking server call runs on a named background thread so the UI thread stays free.
        new Thread(() -> {
            try {
                // Uri.encode escapes the id for the query string. A response without "allowed"
                // reads as false, which leads to the explanation dialog.
                boolean allowed = Api.call(owner, "GET", "/link/reinvite?user_id="
                        + Uri.encode(id), null).optBoolean("allowed");
                owner.runOnUiThread(() -> {
                    // The reply can arrive after the activity has closed, and showing a dialog on
                    // a finished activity fails, so this case draws nothing.
                    if (owner.isDestroyed() || owner.isFinishing()) return;
                    if (!allowed) {
                        new AlertDialog.Builder(owner).setTitle("Повторный вход")
                                .setMessage("Одноразовый вход в существующий аккаунт может выдать первоначальный "
                                        + "пригласивший или администратор. Попросите человека связаться с ними. "
                                        + "Новый аккаунт с тем же номером создавать не нужно.")
                                .setPositiveButton("Понятно", null).show();
                        return;
                    }
                    // On confirmation, the existing user's id and the prepare_sms flag are passed
                    // to LinkInviteActivity.
                    new AlertDialog.Builder(owner).setTitle("Подготовить повторное приглашение?")
                            .setMessage("Создадим одноразовую ссылку входа и откроем черновик короткого SMS. "
                                    + "Пароль и действующие сеансы не меняются. Отправьте SMS только владельцу "
                                    + "этого номера.")
                            .setPositiveButton("Подготовить SMS", (d,w) -> owner.startActivity(
                                    new Intent(owner, LinkInviteActivity.class)
                                            .putExtra("existing_user_id", id)
                                            .putExtra("prepare_sms", true)))
                            .setNegativeButton("Отмена", null).show();
                });
            } catch (Exception e) {
                // Any failure, whether network, server or JSON, ends in a long toast instead of a
                // dialog. Only isDestroyed is checked here.
                owner.runOnUiThread(() -> {
                    if (!owner.isDestroyed()) Toast.makeText(owner,
                            "Не удалось проверить доступ. Повторите при подключении к интернету.",
                            Toast.LENGTH_LONG).show();
                });
            }
        }, "mayak-contact-recovery").start();
    }
}
