/*
 * Shows and checks identity keys for one chat partner, whose user id arrives as the "user_id"
 * intent extra (the activity closes without it). load reads the local key, the local roster data
 * and the partner's device list on a single background thread, then posts them to the main thread,
 * where render rebuilds the screen below the back button. The partner's devices can be trusted on
 * first use or checked by typed code, and a separate collapsible panel confirms the partner's
 * device roster or a replaced root key. Typed drafts survive recreation through the saved instance
 * state.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** One-to-one manual verification by comparing both users' Signal identity keys. */
public final class PeerSecurityActivity extends MayakActivity {
    /**
     * Single worker thread, so loading, trusting and roster calls run one at a time in the order
     * they were submitted and never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results return through this handler because views may only be touched on the main
     * thread; every posted block checks isDestroyed first.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String user;
    private LinearLayout body;
    private TextView status;
    private EditText entered;
    private Button approve;
    /**
     * Partner devices as last loaded, and the one the spinner currently points at; compare and
     * approveFirstUse read selected and do nothing while it is null.
     */
    private JSONArray devices;
    private JSONObject selected;
    /**
     * Local roster JSON with "token" and "code", or null when loading it failed, in which case
     * ownRosterError holds the failure message.
     */
    private JSONObject ownRoster;
    private EditText rosterToken;
    private EditText rosterCode;
    private CheckBox rosterIndependent;
    private TextView rosterStatus;
    private Button rosterApprove;
    /**
     * Error texts stay empty on success; render and renderRoster test isEmpty to choose between a
     * plain notice and the error message.
     */
    private String peerDeviceError = "";
    private String ownRosterError = "";
    /**
     * Roster inputs restored from saved state or kept from the previous panel; renderRoster copies them into the new fields each
     * time it rebuilds the panel, because the panel is recreated on every load.
     */
    private String rosterDraft = "";
    private String rosterCodeDraft = "";
    private boolean rosterIndependentDraft;
    private int dp(int v) { return Design.dp(this, v); }
    private TextView text(String s, int sp, boolean strong) { TextView t = Design.text(this, s, sp, strong); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    /**
     * Every button is at least 48dp tall, keeps its label's case and runs the given action on
     * click.
     */
    private Button button(String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setMinHeight(dp(48)); b.setOnClickListener(v -> action.run()); return b; }

    /**
     * Design.prepare runs before super.onCreate and Design.window after it, and the content is a
     * scrolling vertical column wrapped by Design.brandFrame.
     */
    @Override public void onCreate(Bundle saved) {
        Design.prepare(this); super.onCreate(saved); Design.window(this);
        // Only the roster drafts are read here; the "compared" draft is passed to load and reaches
        // the code field through render.
        if (saved != null) {
            rosterDraft = saved.getString("rosterToken", "");
            rosterCodeDraft = saved.getString("rosterCode", "");
            rosterIndependentDraft = saved.getBoolean("rosterIndependent", false);
        }
        user = getIntent().getStringExtra("user_id");
        // Without a partner id there is nothing to check, so the activity closes before building
        // any views.
        if (user == null || user.isEmpty()) { finish(); return; }
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(body); setContentView(Design.brandFrame(this, scroll));
        // The back button is child 0 of body; render keeps it and replaces everything after it,
        // including this first loading status.
        body.addView(button("‹ Проверка безопасности", this::finish)); status = text("Загружаем открытые ключи…", 14, false); body.addView(status);
        load(saved != null ? saved.getString("compared", "") : "");
    }

    /**
     * Runs entirely on the io thread; restored is the code text to put back into the entry field
     * once the screen is built.
     */
    private void load(String restored) { io.execute(() -> {
        try {
            E2eeManager.ensureReady(this); E2eeStore store = E2eeStore.open(this);
            // The local public identity key is Base64 without line breaks, the same text that goes
            // into the key code and the QR payload.
            String publicKey = Base64.encodeToString(store.getIdentityKeyPair().getPublicKey().serialize(), Base64.NO_WRAP);
            String localCode = E2eeManager.keyCode(store.owner(), store.signalDeviceId(), publicKey);
            // Uri.encode percent-escapes the owner and the key, so Base64 characters such as '+',
            // '/' and '=' survive as query values.
            String qrPayload = "mayak://verify-key/v1/" + Uri.encode(store.owner()) + "?sid=" + store.signalDeviceId() + "&key=" + Uri.encode(publicKey);
            JSONObject loadedRoster; String rosterError;
            // A roster failure is caught by itself, so the key section and the device list still
            // show; the message is shown later inside the roster panel.
            try { loadedRoster = E2eeManager.ownRosterVerification(this); rosterError = ""; }
            catch (Exception rosterFailure) { loadedRoster = null; rosterError = rosterFailure.getMessage() != null ? rosterFailure.getMessage() : rosterFailure.toString(); }
            JSONArray loaded; String loadError;
            // Likewise a failed device fetch becomes an empty array plus a message instead of
            // aborting the whole load.
            try { loaded = E2eeManager.peerDevices(this, user); loadError = ""; }
            catch (Exception e) { loaded = new JSONArray(); loadError = e.getMessage() != null ? e.getMessage() : e.toString(); }
            // The lambda below needs effectively final copies of these variables, since they are
            // assigned in both try and catch branches.
            JSONArray finalLoaded = loaded; String finalLoadError = loadError; JSONObject finalRoster = loadedRoster; String finalRosterError = rosterError;
            // Fields are set before render because render and renderRoster read devices,
            // peerDeviceError, ownRoster and ownRosterError.
            main.post(() -> { if (!isDestroyed()) { devices = finalLoaded; peerDeviceError = finalLoadError; ownRoster = finalRoster; ownRosterError = finalRosterError; render(localCode, qrPayload, restored); } });
        } catch (Exception e) { main.post(() -> { if (!isDestroyed()) status.setText(e.getMessage()); }); }
    }); }

    /**
     * Called after each load, so it must rebuild from scratch: remove the old views, then add the
     * code, QR, roster panel and device controls.
     */
    private void render(String code, String qrPayload, String restoredCode) {
        body.removeViews(1, body.getChildCount() - 1);
        body.addView(text("Код этого телефона", 19, true));
        TextView codeView = text(group(code), 16, true); codeView.setTextIsSelectable(true); codeView.setTypeface(Typeface.MONOSPACE); body.addView(codeView);
        body.addView(text("Собеседник открывает этот же экран на своём телефоне. Сверяйте код лично или через независимый доверенный канал. Пересылка кода в проверяемом диалоге не подтверждает его безопасность.", 14, false));
        ImageView qr = new ImageView(this); qr.setContentDescription("QR открытого ключа этого телефона");
        // A QR failure is ignored and the image is simply left out; the code text and copy button
        // still work.
        try { qr.setImageBitmap(QrCode.bitmap(qrPayload, dp(220))); body.addView(qr, new LinearLayout.LayoutParams(-1, dp(220))); } catch (Exception ignored) {}
        body.addView(button("Скопировать мой код", () -> { getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Код открытого ключа Маяк", code)); Toast.makeText(this, "Код скопирован", Toast.LENGTH_SHORT).show(); }));
        renderRoster();
        body.addView(text("Проверить телефон собеседника", 19, true));
        // With no devices the method stops here, so no spinner, entry field or approve buttons are
        // built and selected keeps its old value.
        if (devices == null || devices.length() == 0) { body.addView(text(peerDeviceError.isEmpty() ? "У собеседника нет активного Signal-устройства." : "Не удалось получить список: " + peerDeviceError, 14, false)); return; }
        Spinner spinner = new Spinner(this); String[] labels = new String[devices.length()];
        // Labels show name (or device_id when there is no name), the Signal device number, then a
        // state where key_verified wins over key_auto_trusted;
        // {"device_name":"Phone","signal_device_id":3,"key_auto_trusted":true} becomes "Phone · 3
        // · ключ сохранён".
        for (int i=0;i<devices.length();i++) { JSONObject d=devices.optJSONObject(i); labels[i]=d.optString("device_name", d.optString("device_id"))+" · "+d.optInt("signal_device_id")+(d.optBoolean("key_verified")?" · проверен лично":(d.optBoolean("key_auto_trusted")?" · ключ сохранён":" · первое подключение")); }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); body.addView(spinner, new LinearLayout.LayoutParams(-1, dp(56)));
        entered = new EditText(this); entered.setHint("Введите или вставьте код с телефона собеседника"); entered.setSingleLine(false); entered.setMinLines(2); entered.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); entered.setText(restoredCode); body.addView(entered, new LinearLayout.LayoutParams(-1, -2));
        status = text("Первый ключ сохраняется автоматически. Для полной проверки личности можно сравнить код.", 14, false); body.addView(status);
        body.addView(button("Разрешить новое устройство без сверки", this::approveFirstUse));
        approve = button("Сверить код лично · проверено", this::compare); body.addView(approve);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Picking a device changes which key compare and approveFirstUse act on, so the hint
            // is reset to remind the user which phone's code to check.
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selected = devices.optJSONObject(pos); status.setText("Сверьте код именно выбранного телефона. После восстановления аккаунта код меняется."); }
            @Override public void onNothingSelected(AdapterView<?> p) { selected = null; }
        });
        // The first device is the default; a "device_id" intent extra, when it matches a listed
        // device, preselects that one instead.
        selected = devices.optJSONObject(0); String from = getIntent().getStringExtra("device_id");
        if (from != null) for (int i = 0; i < devices.length(); i++) if (from.equals(devices.optJSONObject(i).optString("device_id"))) { spinner.setSelection(i); selected = devices.optJSONObject(i); break; }
    }

    /**
     * Builds the roster panel hidden; the toggle button flips it between GONE and VISIBLE without
     * reloading anything.
     */
    private void renderRoster() {
        if (rosterToken != null) { rosterDraft = rosterToken.getText().toString(); rosterCodeDraft = rosterCode.getText().toString(); rosterIndependentDraft = rosterIndependent.isChecked(); }
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setVisibility(View.GONE);
        body.addView(button("Состав устройств аккаунта", () -> panel.setVisibility(panel.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE))); body.addView(panel);
        panel.addView(text("Это отдельное подтверждение: основное устройство получает право подписывать добавление и отзыв телефонов аккаунта. Проверка обычного ключа выше такого права не даёт.", 14, false));
        // The local roster code is shown grouped by group, while the QR image and the copy button
        // carry the full token.
        if (ownRoster != null) {
            String token = ownRoster.optString("token"); String code = ownRoster.optString("code");
            panel.addView(text("Мой код состава (основное устройство)", 17, true)); TextView codeView = text(group(code), 15, true); codeView.setTextIsSelectable(true); panel.addView(codeView);
            ImageView qr = new ImageView(this); qr.setContentDescription("QR корня и подтверждённой версии состава");
            try { qr.setImageBitmap(QrCode.bitmap(token, dp(220))); panel.addView(qr, new LinearLayout.LayoutParams(-1, dp(220))); } catch (Exception ignored) {}
            panel.addView(button("Скопировать данные состава", () -> getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Данные состава Маяк", token))));
        } else panel.addView(text(ownRosterError.isEmpty() ? "Мой код пока недоступен: сначала состав должен быть подготовлен на основном устройстве." : ownRosterError, 14, false));
        panel.addView(text("Подтвердить состав собеседника", 17, true));
        panel.addView(text("Попросите открыть этот раздел на его основном устройстве. Данные можно вставить ниже, но сам код обязательно сверьте лично или по независимому доверенному каналу. Код и данные только из проверяемого чата не подтверждают безопасность.", 14, false));
        rosterToken = new EditText(this); rosterToken.setHint("Данные mayak://verify-roster/…"); rosterToken.setMinLines(2); rosterToken.setMaxLines(3); rosterToken.setText(rosterDraft); panel.addView(rosterToken,new LinearLayout.LayoutParams(-1,-2));
        rosterCode = new EditText(this); rosterCode.setHint("Код состава с основного устройства"); rosterCode.setMinLines(2); rosterCode.setText(rosterCodeDraft); panel.addView(rosterCode,new LinearLayout.LayoutParams(-1,-2));
        rosterIndependent = new CheckBox(this); rosterIndependent.setText("Сверил код вне этого диалога"); rosterIndependent.setChecked(rosterIndependentDraft); panel.addView(rosterIndependent);
        rosterStatus = text("Другой корень не заменит прежний автоматически.", 14, false); panel.addView(rosterStatus);
        rosterApprove = button("Подтвердить состав", this::compareRoster); panel.addView(rosterApprove);
        // The root-change button appears only when the partner differs from the "user_id" stored
        // in Api.prefs, so it never shows for one's own account.
        if (!user.equals(Api.prefs(this).getString("user_id", "")))
            panel.addView(button("Аккаунт восстановлен · проверить новый ключ", this::compareRootChange));
    }

    private void approveFirstUse() {
        // The device is captured before the dialog opens, so changing the spinner while the dialog
        // is showing does not change which device is trusted.
        JSONObject device = selected; if (device == null) return;
        new AlertDialog.Builder(this).setTitle("Доверять этому устройству?")
            .setMessage("Приложение запомнит текущий ключ. Это разрешит переписку, но НЕ подтверждает личность человека. При последующей смене этого ключа отправка остановится. Для важной информации лучше сверить код лично.")
            .setNegativeButton("Отмена", null).setPositiveButton("Доверять первому ключу", (d, w) -> io.execute(() -> { try { E2eeManager.acceptFirstSeenDevice(this,user,device); main.post(()->{ if(!isDestroyed()){Toast.makeText(this,"Ключ сохранён. Можно продолжать переписку.",Toast.LENGTH_LONG).show(); load("");} }); } catch(Exception e){ main.post(()->{ if(!isDestroyed()) status.setText(e.getMessage()); }); } })).show();
    }

    private void compareRoster() {
        // Nothing is sent until the user ticks that the code was checked outside this chat.
        if (!rosterIndependent.isChecked()) { rosterStatus.setText("Сначала сверьте код по независимому доверенному каналу."); return; }
        // The token is trimmed but the code is passed as typed; the button stays disabled until
        // the result is posted, which blocks repeat taps.
        String token = rosterToken.getText().toString().trim(); String code = rosterCode.getText().toString(); rosterApprove.setEnabled(false);
        io.execute(() -> { try { E2eeManager.acceptRosterVerification(this,user,token,code); LinkAvatar.refreshAfterTrust(this); main.post(()->{ if(!isDestroyed()){rosterApprove.setEnabled(true); rosterStatus.setText("Код состава совпал. Подтверждение сохранено.");} }); } catch(Exception e){ main.post(()->{ if(!isDestroyed()){rosterApprove.setEnabled(true); rosterStatus.setText(e.getMessage());} }); } });
    }

    /**
     * Uses the same three roster inputs as compareRoster, but to replace the partner's root key.
     */
    private void compareRootChange() {
        if (!rosterIndependent.isChecked()) {
            rosterStatus.setText("Сначала сверьте новый код лично или по независимому каналу."); return;
        }
        String token = rosterToken.getText().toString().trim(); String code = rosterCode.getText().toString();
        rosterApprove.setEnabled(false);
        io.execute(() -> { try {
            // The first call, with null as the last argument, returns the JSON whose
            // old_fingerprint and new_fingerprint fill the dialog; only the dialog's positive
            // button repeats the call, passing that object back.
            JSONObject change = E2eeManager.peerRootReset(this,user,token,code,null);
            main.post(() -> {
                if (isDestroyed()) return;
                rosterApprove.setEnabled(true);
                // The button is re-enabled before the dialog shows, so cancelling leaves the panel
                // usable.
                new AlertDialog.Builder(this).setTitle("Заменить ключ собеседника?")
                    .setMessage("Продолжайте только после независимой сверки нового кода с человеком. Серверное восстановление входа само по себе не подтверждает ключ.\n\nПрежний корень:\n"+group(change.optString("old_fingerprint"))+"\n\nНовый корень:\n"+group(change.optString("new_fingerprint"))+"\n\nПрежние сеансы и подтверждения устройств этого человека будут удалены. Заменённый ключ не сможет вернуться автоматически. Диалог сохранится.")
                    .setNegativeButton("Отмена", null).setPositiveButton("Сверил · заменить", (d, w) -> io.execute(() -> { try { E2eeManager.peerRootReset(this,user,token,code,change); main.post(()->{ if(!isDestroyed()) rosterStatus.setText("Новый корень подтверждён. Прежние сеансы закрыты."); }); } catch(Exception e){ main.post(()->{ if(!isDestroyed()) rosterStatus.setText(e.getMessage()); }); } })).show();
            });
        } catch(Exception e){ main.post(()->{ if(!isDestroyed()){rosterApprove.setEnabled(true); rosterStatus.setText(e.getMessage());} }); } });
    }
    /**
     * Adds a space after every full 8 characters unless they end the string, so "ABCDEFGHIJKLMNOP"
     * becomes "ABCDEFGH IJKLMNOP" and a 17-character code ends with " Q".
     */
    private static String group(String code) { return code.replaceAll("(.{8})(?!$)", "$1 "); }

    private void compare() {
        // Reads the entry text on the main thread before handing it to the io thread, since views
        // must not be read from the worker.
        JSONObject device = selected; if (device == null) return; String entered = this.entered.getText().toString();
        // On a match LinkAvatar.refreshAfterTrust runs on the same worker thread before the
        // success text is posted; either way the button is re-enabled.
        approve.setEnabled(false); io.execute(() -> { try { E2eeManager.acceptVerifiedKey(this,user,device,entered); LinkAvatar.refreshAfterTrust(this); main.post(()->{ if(!isDestroyed()){approve.setEnabled(true); status.setText("Код совпал. Ключ этого устройства проверен и сохранён. Изменение ключа снова остановит отправку.");} }); } catch(Exception e){ main.post(()->{ if(!isDestroyed()){approve.setEnabled(true); status.setText(e.getMessage());} }); } });
    }

    /**
     * Each field is saved only if it was built; the keys match what onCreate and load read back,
     * and "compared" returns to the entry field through render.
     */
    @Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); if (entered != null) out.putString("compared", entered.getText().toString()); if (rosterToken != null) out.putString("rosterToken", rosterToken.getText().toString()); if (rosterCode != null) out.putString("rosterCode", rosterCode.getText().toString()); if (rosterIndependent != null) out.putBoolean("rosterIndependent", rosterIndependent.isChecked()); }
    /**
     * shutdownNow interrupts the worker and drops queued tasks, and clearing the handler discards
     * results already posted, so nothing touches views after destruction.
     */
    @Override public void onDestroy() { io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
