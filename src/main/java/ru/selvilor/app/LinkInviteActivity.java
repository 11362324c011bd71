/*
 * Lets the user create a sign-in invite for a phone number, or refresh access for an existing
 * user, and then share the result. A form collects an optional private label and a phone number,
 * and generates a password. On submit, work on the single-thread executor first asks the server
 * whether the number already belongs to a user, and only then creates the invite. The returned
 * JSON is drawn as a result screen with a QR code, share text and SMS actions. Both screens
 * rebuild the shared body container, and resultJson plus the saved name and phone let the current
 * screen come back after the activity is recreated.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LinkInviteActivity extends MayakActivity {
    private EditText inviteName, invitePhone, invitePass;
    private LinearLayout body;
    /**
     * One background thread, so requests run one at a time in the order they are queued; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * An empty string means the form is showing; result() fills it and form() clears it, and
     * onCreate uses it to decide which screen to restore.
     */
    private String resultJson = "";
    private final SecureRandom rng = new SecureRandom();
    /**
     * Design.prepare runs before super.onCreate and Design.window after it. draft is assigned
     * before build() because build() calls form(), which reads it.
     */
    @Override public void onCreate(Bundle s) {
        Design.prepare(this);
        super.onCreate(s);
        Design.window(this);
        draft = s; build();
        // A saved result that parses is shown again and the method returns, so a rotation does not
        // send the reinvite request a second time. Unparseable JSON falls through to the plain
        // form.
        if (s != null && !s.getString("result", "").isEmpty()) {
            try { result(new org.json.JSONObject(s.getString("result"))); return; } catch (Exception ignored) {}
        }
        // An existing_user_id extra replaces the form with a waiting label and posts a reinvite,
        // optionally with a password reset. On failure the form is rebuilt and the exception
        // message is shown in a dialog.
        if (getIntent().hasExtra("existing_user_id")) {
            body.removeAllViews();
            body.addView(tx("Готовим одноразовый вход…", 15, Design.INK, true));
            io.execute(() -> {
                try {
                    org.json.JSONObject o = Api.call(this, "POST", "/link/reinvite", Api.obj(
                        "user_id", getIntent().getStringExtra("existing_user_id"),
                        "reset_password", getIntent().getBooleanExtra("reset_password", false)));
                    runOnUiThread(() -> result(o));
                } catch (Exception e) { runOnUiThread(() -> { if (isDestroyed()) return; form();
                    new AlertDialog.Builder(this).setTitle("Не удалось обновить доступ")
                        .setMessage(e.getMessage()).setPositiveButton("Понятно", null).show(); }); }
            });
        }
    }
    /**
     * Saved instance state, read once by form() and then set to null, so a later "Invite another"
     * does not reapply old values.
     */
    private Bundle draft;
    /**
     * The back label sits above a ScrollView whose height is 0 with weight 1, so the scrollable
     * body fills all the remaining height.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(12), dp(16), dp(18));
        TextView top = tx("‹ Назад", 15, Design.INK, true); top.setOnClickListener(v -> finish());
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(42)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(Design.brandFrame(this, root)); form();
    }
    /**
     * Clearing resultJson here means a state save taken after this point restores the form, not
     * the previous result.
     */
    private void form() {
        resultJson = ""; body.removeAllViews();
        body.addView(Design.header(this, "Пригласить в Маяк Связь", "Контакт · приглашение · автоматический вход"));
        body.addView(tx("Выберите контакт или введите номер. Получатель установит приложение и войдёт по второй ссылке.", 13, Design.MUTED, false));
        inviteName = field("Имя только для вас · необязательно",false,false); invitePhone = field("+7XXXXXXXXXX",true,false); invitePass = field("Задайте пароль для этого номера · от 8 символов",false,true);
        String prefilledName = getIntent().getStringExtra("name"); String prefilledPhone = getIntent().getStringExtra("phone");
        if (prefilledName != null && !prefilledName.trim().isEmpty()) inviteName.setText(prefilledName.trim()); if (prefilledPhone != null && !prefilledPhone.trim().isEmpty()) invitePhone.setText(prefilledPhone.trim());
        // This runs after the intent prefill, so values saved before recreation win over the name
        // and phone passed in the intent.
        if (draft != null) { inviteName.setText(draft.getString("name", "")); invitePhone.setText(draft.getString("phone", "")); draft = null; }
        // The password is not saved in state, so every call to form(), including after a rotation,
        // generates a fresh one.
        invitePass.setText(randomPassword());
        for (EditText f : new EditText[]{ inviteName, invitePhone }) { LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(54)); pp.setMargins(0, dp(8), 0, 0); body.addView(f, pp); }
        Button pick = button("Выбрать контакт из телефонной книги", () -> pickContact()); pick.setTextColor(Design.INK); pick.setBackground(bg(Design.SURFACE_2, 16));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, dp(46)); pp.setMargins(0, dp(7), 0, 0); body.addView(pick, pp);
        // A one-element array lets the click lambda refer to the button it is being attached to.
        Button[] submit = new Button[1];
        submit[0] = button("Создать приглашение", () -> {
            String name = inviteName.getText().toString().trim(), norm = PhoneNumbers.normalize(invitePhone.getText().toString()), password = invitePass.getText().toString();
            // The number must normalize to +7 followed by exactly ten digits, for example
            // "+79161234567"; anything else sets a field error and stops.
            if (!norm.matches("\\+7\\d{10}")) { invitePhone.setError("Формат: +7XXXXXXXXXX"); return; }
            // The length is checked against 8 to 64 characters; a generated password has 12, so it
            // passes unless the user edits it.
            if (password.length() < 8 || password.length() > 64) { invitePass.setError("Задайте от 8 до 64 символов"); return; }
            // The key joins the server base and the current user_id, and is captured before the
            // request so the reply can be checked against the session. Disabling the button blocks
            // repeat taps until a reply path turns it back on.
            String sessionKey = Api.base(this) + "\n" + Api.prefs(this).getString("user_id", ""); submit[0].setEnabled(false);
            io.execute(() -> {
                try {
                    org.json.JSONObject existing = Api.call(this, "POST", "/link/contact/resolve", Api.obj("phone", norm));
                    // A number that is already registered creates no invite: a match with the
                    // caller's own account shows a toast, and any other match hands the user
                    // object to LinkContactActions.existing.
                    if (existing.optBoolean("found")) { runOnUiThread(() -> { if (isDestroyed()) return; submit[0].setEnabled(true); if (existing.optBoolean("self")) Toast.makeText(this, "Это ваш собственный номер", Toast.LENGTH_SHORT).show(); else LinkContactActions.existing(this, existing.optJSONObject("user")); }); return; }
                    org.json.JSONObject result = Api.call(this, "POST", "/link/invite", Api.obj("name", norm, "phone", norm, "password", password));
                    // A failure to store the private label only shows a toast; the created invite
                    // is still displayed.
                    try { ContactPreferences.remember(this, sessionKey, result.getString("id"), name); }
                    catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Приглашение создано. Личную подпись можно задать в карточке контакта.", Toast.LENGTH_LONG).show()); }
                    // The private label overrides the name field of the server reply, so the
                    // result screen and share text use it. An empty label leaves the reply as it
                    // is.
                    if (!name.isEmpty()) result.put("name", name);
                    // Show the result only if the server and account are still the same as when the request started.
                    runOnUiThread(() -> { if (sessionKey.equals(Api.base(this) + "\n" + Api.prefs(this).getString("user_id", ""))) result(result); else if (!isDestroyed()) submit[0].setEnabled(true); });
                }
                catch (Exception e) { runOnUiThread(() -> { if (isDestroyed()) return; submit[0].setEnabled(true); Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }); }
            });
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, dp(54)); sp.setMargins(0, dp(12), 0, 0); body.addView(submit[0], sp);
    }
    /**
     * Builds 12 characters drawn uniformly by SecureRandom from a 57-character alphabet that
     * leaves out I, O, l, 0 and 1, which gives about 70 bits of randomness.
     */
    private String randomPassword() { String a = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"; StringBuilder sb = new StringBuilder(); for (int i = 0; i < 12; i++) sb.append(a.charAt(rng.nextInt(a.length()))); return sb.toString(); }
    private void pickContact() {
        try {
            // Picking from the phone-number table returns a single number row; request code 94 is
            // matched in onActivityResult.
            Intent pick = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI); startActivityForResult(pick, 94);
            return;
        } catch (Exception e) { Toast.makeText(this, "Не удалось открыть телефонную книгу", Toast.LENGTH_LONG).show(); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes, cancellations and results without data are ignored.
        super.onActivityResult(request, result, data); if (request != 94 || result != RESULT_OK || data == null || data.getData() == null) return;
        // The column indexes 0 and 1 used below follow this projection order. try-with-resources
        // closes the cursor.
        try (Cursor c = getContentResolver().query(data.getData(), new String[]{ android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null)) {
            // An empty normalized number is treated as unsupported and leaves both fields
            // unchanged; a null display name keeps the current label.
            if (c != null && c.moveToFirst()) { String name = c.getString(0); String phone = PhoneNumbers.normalize(c.getString(1)); if (!phone.isEmpty()) { if (name != null) inviteName.setText(name); invitePhone.setText(phone); } else Toast.makeText(this, "Поддерживаются российские номера +7", Toast.LENGTH_LONG).show(); }
        } catch (Exception e) { Toast.makeText(this, "Не удалось прочитать контакт", Toast.LENGTH_LONG).show(); }
    }
    private void result(org.json.JSONObject r) {
        // optString turns missing keys into empty strings, so a reply with no password yields
        // share text without login lines.
        if (isDestroyed()) return; final String name = r.optString("name"), phone = r.optString("phone"), password = r.optString("password"), launch = r.optString("url");
        // Storing the JSON lets onSaveInstanceState bring this screen back after recreation.
        this.resultJson = r.toString(); body.removeAllViews();
        body.addView(Design.header(this, "Приглашение готово", "Две ссылки · вход без логина и PIN"));
        try {
            ImageView qr = new ImageView(this); qr.setImageBitmap(QrCode.bitmap(launch, dp(250))); qr.setBackgroundColor(Color.WHITE); qr.setPadding(dp(10), dp(10), dp(10), dp(10));
            LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(dp(270), dp(270)); qrLp.gravity = Gravity.CENTER_HORIZONTAL; qrLp.setMargins(0, dp(8), 0, dp(8)); body.addView(qr, qrLp);
        } catch (Exception e) { body.addView(tx("Не удалось построить QR: " + e.getMessage(), 13, Design.RED, false)); }
        String shareText = shareText(name, phone, password, launch), sms = InviteText.sms(launch, phone, password);
        TextView said = tx(shareText, 15, Design.INK, false); said.setTextIsSelectable(true); said.setBackground(bg(Design.SURFACE, 18)); said.setPadding(dp(14), dp(12), dp(14), dp(12));
        body.addView(said, new LinearLayout.LayoutParams(-1, -2));
        TextView safe = tx("Одно короткое SMS без вложений и пароля: 1 — скачать, 2 — одноразовый вход. Ссылка действует 7 дней. После входа рекомендуем сменить пароль.", 12, Design.MUTED, false); safe.setPadding(dp(4), dp(10), dp(4), dp(2)); body.addView(safe);
        // ACTION_SENDTO with an smsto URI only opens an SMS composer addressed to the phone with
        // the text filled in; sending is left to the user.
        Button prepare = button("Подготовить SMS на этом телефоне", () -> { try { Intent it = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)); it.putExtra("sms_body", sms); startActivity(it); } catch (Exception e) { Toast.makeText(this, "Не найдено приложение для SMS", Toast.LENGTH_LONG).show(); } });
        LinearLayout.LayoutParams smsLp = new LinearLayout.LayoutParams(-1, dp(54)); smsLp.setMargins(0, dp(6), 0, 0); body.addView(prepare, smsLp);
        Button staged = button("Отправить отдельными SMS", () -> new AlertDialog.Builder(this).setTitle("Короткие SMS").setItems(new String[]{ "1 · Ссылка на скачивание", "2 · Логин и пароль", "3 · Приглашение в приложение" }, (d, i) -> {
            // Choice 0 sends the download link, choice 1 the login and password, and choice 2 the
            // launch URL.
            String message = i == 0 ? "Install: " + InviteText.download("link") : i == 1 ? "Login: " + phone + " PIN: " + password : "Invite: " + launch;
            try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)).putExtra("sms_body", message)); } catch (Exception e) { Toast.makeText(this, "Не найдено приложение SMS", Toast.LENGTH_LONG).show(); } }).setNegativeButton("Отмена", null).show());
        body.addView(staged, new LinearLayout.LayoutParams(-1, dp(54)));
        Button share = button("Поделиться приглашением", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText), "Отправить приглашение")));
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(-1, dp(52)); shareLp.setMargins(0, dp(10), 0, 0); body.addView(share, shareLp);
        Button copy = button("Копировать текст", () -> { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Маяк Связь", shareText)); Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show(); });
        copy.setTextColor(Design.INK); copy.setBackground(bg(Design.SURFACE_2, 16)); LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(-1, dp(48)); copyLp.setMargins(0, dp(7), 0, 0); body.addView(copy, copyLp);
        // The extra is removed before the composer opens, so restoring this screen after a
        // rotation does not open it a second time.
        if (getIntent().getBooleanExtra("prepare_sms", false)) { getIntent().removeExtra("prepare_sms"); prepareSms(phone, sms); }
        Button done = button("Пригласить ещё", this::form); done.setTextColor(Design.INK); done.setBackground(bg(Design.SURFACE_2, 16));
        // The local variable named dp does not hide the dp method, because Java keeps method and
        // variable names apart, so dp(7) still converts units.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, dp(48)); dp.setMargins(0, dp(7), 0, 0); body.addView(done, dp);
    }
    private void prepareSms(String phone, String body) {
        try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)).putExtra("sms_body", body)); }
        catch (Exception e) { Toast.makeText(this, "Не найдено приложение для SMS. Можно скопировать приглашение.", Toast.LENGTH_LONG).show(); }
    }
    /**
     * With name "Anna" and password "abc12345", the text is the formatted invite followed by the
     * login, the password and advice to change it; with an empty password only the formatted
     * invite is returned.
     */
    private String shareText(String name, String phone, String password, String launch) {
        return InviteText.format(launch, name) + (password.isEmpty() ? "" : "\n\nЛогин: " + phone + "\nПароль: " + password + "\nПосле входа смените пароль в настройках.");
    }
    /**
     * resultJson is empty while the form is showing, so onCreate then rebuilds the form and
     * refills name and phone from draft.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("result", resultJson);
        if (inviteName != null) { outState.putString("name", inviteName.getText().toString()); outState.putString("phone", invitePhone.getText().toString()); }
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, 16dp gives 44.0 + 0.5, which truncates to 44.
     */
    private int dp(float v) { return (int)(getResources().getDisplayMetrics().density*v+.5f); }
    private GradientDrawable bg(int c, int r) { return Design.surface(this, c, r); }
    private TextView tx(String s, int sp, int c, boolean b) { TextView t = Design.text(this, s, sp, b); t.setTextColor(c); t.setPadding(dp(4), dp(5), dp(4), dp(5)); return t; }
    /**
     * The secret flag is applied after the phone flag, so if both were set the masked text input
     * type would win.
     */
    private EditText field(String h, boolean phone, boolean secret) { EditText e = new EditText(this); e.setHint(h); e.setTextColor(Design.INK); e.setHintTextColor(Design.MUTED); e.setTextSize(16); e.setSingleLine(true); e.setBackground(bg(Design.SURFACE_2,16)); e.setPadding(dp(14),0,dp(14),0); if (phone) e.setInputType(InputType.TYPE_CLASS_PHONE); if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); return e; }
    /**
     * Each button wraps its Runnable in a click listener and gets bold white text without forced
     * capitals.
     */
    private Button button(String s, Runnable r) { Button b = new Button(this); b.setAllCaps(false); b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(null, Typeface.BOLD); b.setBackground(bg(-15300021,16)); b.setOnClickListener(v -> r.run()); return b; }
    /**
     * shutdownNow interrupts a running request and drops queued ones; callbacks that still arrive
     * check isDestroyed before they touch any views.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
