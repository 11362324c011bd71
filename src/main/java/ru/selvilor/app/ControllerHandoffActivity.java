/*
 * Runs the hand-over of the "Основное устройство" (main device) role between devices of one
 * account. Status, begin, approve, finish, cancel and similar actions go through
 * E2eeManager.controllerHandoff. Proposal and reply JSON files travel between devices through the
 * system document picker. Background work runs on one worker thread via execute, and its result is
 * handed back to the main thread. A busy flag allows one operation at a time, and queue holds at
 * most one deferred operation. Each stage rechecks active(), which compares the user id, server
 * and token captured in onCreate with the current preferences, so results are dropped once the
 * account changes.
 */
package ru.selvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControllerHandoffActivity extends MayakActivity {
    /**
     * Request codes that let onActivityResult tell an opened file apart from a file chosen for
     * saving.
     */
    private static final int IMPORT = 781;
    private static final int EXPORT = 782;
    /**
     * Work runs on the io thread and returns a JSON result; Done receives that result on the main
     * thread and may throw, which execute reports through error.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void run(JSONObject result) throws Exception; }
    /**
     * A single-thread executor, so background commands never overlap even if several were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * owner, base and token are captured once in onCreate and only compared afterwards;
     * exportAction remembers which file ("proposal" or "reply") is being saved while the save
     * picker is open.
     */
    private String owner, base, token, exportAction = "";
    /**
     * Last result of the "status" command; render reads its "intent" and "record" objects.
     */
    private JSONObject snapshot = new JSONObject();
    private TextView status;
    private LinearLayout content;
    /**
     * Touched only on the main thread: set when execute starts and cleared in its posted callback.
     */
    private boolean busy;
    /**
     * At most one postponed operation; a second queue call while busy replaces the first.
     */
    private Runnable deferred;
    /**
     * Volatile because active() also reads it on the io thread after onDestroy sets it.
     */
    private volatile boolean closed;

    @Override public void onCreate(Bundle state) {
        Design.prepare(this); super.onCreate(state); Design.window(this);
        owner = Api.prefs(this).getString("user_id", "");
        base = Api.base(this); token = Api.prefs(this).getString("token", "");
        // When restored from saved state, the screen closes if the account or server differs from
        // the one it was built for, so it never shows another account's hand-over.
        if (state != null && (!owner.equals(state.getString("owner")) ||
                !base.equals(state.getString("server")))) { finish(); return; }
        // Restored so that a save result arriving after the activity was recreated still knows
        // which file to write.
        if (state != null) exportAction = state.getString("export_action", "");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        root.setBackgroundColor(Design.PAGE);
        TextView back = Design.text(this, "‹  Основное устройство", 18, true);
        back.setMinHeight(dp(48)); back.setGravity(Gravity.CENTER_VERTICAL);
        back.setOnClickListener(b -> finish()); root.addView(back);
        status = Design.text(this, "Загружаем подтверждённый состав…", 14, false);
        status.setPadding(0, dp(8), 0, dp(10)); root.addView(status);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // load runs last because render writes into status and content, which must already exist.
        setContentView(Design.brandFrame(this, root)); load();
    }
    private int dp(int value) { return Design.dp(this, value); }
    /**
     * Checked on both threads, before starting work, before and after the background step, and
     * before applying a result.
     */
    private boolean active() {
        return !closed && !isFinishing() && !isDestroyed() &&
                owner.equals(Api.prefs(this).getString("user_id", "")) &&
                base.equals(Api.base(this)) &&
                token.equals(Api.prefs(this).getString("token", ""));
    }
    /**
     * Unlike queue, a call made while busy or inactive is silently dropped. The content area stays
     * disabled until the posted callback runs.
     */
    private void execute(Work work, Done done) {
        if (busy || !active()) return;
        busy = true; status.setText("Проверяем и сохраняем…");
        content.setEnabled(false);
        io.execute(() -> {
            try {
                // The account can change between submitting and running, so the check is repeated
                // before any command is sent.
                if (!active()) return;
                JSONObject result = work.run();
                main.post(() -> {
                    // busy is cleared even when the screen is no longer active; the result is then
                    // discarded.
                    busy = false; if (!active()) return;
                    // An exception thrown by done is shown in status. next runs only afterwards,
                    // so a deferred operation starts after this one has fully completed.
                    content.setEnabled(true); try { done.run(result); }
                    catch (Exception e) { error(e); }
                    next();
                });
            } catch (Exception e) {
                // The failure path mirrors success: the flag is cleared, the message is shown, and
                // any deferred operation runs.
                main.post(() -> { busy = false; if (active()) {
                    content.setEnabled(true); error(e); next(); } });
            }
        });
    }
    /**
     * Used for picker results, which may arrive while an operation runs; instead of being lost,
     * the work is re-tried through next once the current operation ends.
     */
    private void queue(Work work, Done done) {
        if (busy) deferred = () -> queue(work, done); else execute(work, done);
    }
    private void next() {
        // deferred is cleared before running so the same operation cannot run twice; if still
        // busy, queue simply stores it again.
        Runnable r = deferred; deferred = null; if (r != null) r.run();
    }
    /**
     * Exception messages are shown to the user verbatim, so the Russian texts thrown below are the
     * visible errors; a null message becomes a generic retry prompt.
     */
    private void error(Exception e) {
        status.setText(e.getMessage() == null
                ? "Операция не завершена. Повторите её." : e.getMessage());
    }
    /**
     * Every hand-over step goes through this single entry point with an action name such as
     * "status", "begin", "inspect", "approve", "finish", "cancel" or "apply".
     */
    private JSONObject command(String action, JSONObject payload) throws Exception {
        return E2eeManager.controllerHandoff(this, action, payload);
    }
    /**
     * snapshot is replaced only on success; on failure the previous snapshot and its buttons stay,
     * and status shows the error.
     */
    private void load() { execute(() -> command("status", null), result -> {
        snapshot = result; render(); }); }
    private void button(String text, Runnable action) {
        Button item = new Button(this); item.setText(text); item.setAllCaps(false);
        item.setMinHeight(dp(48));
        item.setTextColor(Design.INK); LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8);
        // The click guard mirrors execute's own check, so taps during an operation do nothing.
        content.addView(item, p); item.setOnClickListener(v -> { if (!busy && active()) action.run(); });
    }
    private void note(String text) {
        TextView view = Design.text(this, text, 14, false); view.setTextColor(Design.MUTED);
        view.setPadding(0, dp(6), 0, dp(9)); content.addView(view);
    }
    /**
     * Takes the SHA-256 of the Base64-decoded identity_key and prints its first 12 bytes as
     * uppercase hex in four groups of three bytes. For example, a digest starting 0A 1B 2C 3D
     * prints as "0A1B2C 3D…", giving 24 hex digits with three spaces.
     */
    private static String fingerprint(JSONObject device) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                Base64.decode(device.getString("identity_key"), Base64.NO_WRAP));
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < 12; index++) {
            if (index > 0 && index % 3 == 0) out.append(' ');
            // The & 255 turns a signed byte such as -1 into 255, so it prints "FF" rather than a
            // sign-extended value; %02X pads 5 to "05".
            out.append(String.format(Locale.ROOT, "%02X", hash[index] & 255));
        }
        return out.toString();
    }
    /**
     * Rebuilds all buttons from snapshot. One of three branches is chosen: a non-empty intent
     * means a hand-over is in progress; no local state means the roster is not confirmed yet;
     * otherwise the idle roster view is shown. Missing keys make getJSONObject/getString throw,
     * and the throw surfaces through execute's error path.
     */
    private void render() throws Exception {
        content.removeAllViews();
        JSONObject intent = snapshot.getJSONObject("intent"),
                record = snapshot.getJSONObject("record"),
                localState = record.optJSONObject("state");
        note("Основное устройство подтверждает новые устройства и изменения их состава. "
                + "Передача требует согласия выбранного устройства. Пересылаются открытые "
                + "ключи и подписи; секретные ключи остаются на каждом устройстве.");
        if (intent.length() > 0) {
            String role = intent.getString("role"), phase = intent.getString("phase");
            JSONObject proposal = intent.getJSONObject("proposal"),
                    document = proposal.getJSONObject("document");
            note("Запрос: " + proposal.getString("id") + "\nНовое основное: "
                    + document.getString("controller_device_id"));
            // "source" is the current main device that started the hand-over; any other role is
            // the device that gave its consent.
            if (role.equals("source")) {
                status.setText(phase.equals("proposal") ? "Ожидается согласие второго устройства"
                        : phase.equals("canceling") ? "Нужно завершить отмену"
                        : "Согласие сохранено. Нужно завершить публикацию");
                if (phase.equals("proposal")) {
                    note("Сохраните запрос и откройте этот файл на выбранном устройстве в этом же разделе. "
                            + "Затем откройте здесь его файл с подтверждением.");
                    // Saving the proposal is offered only before expires_at, compared as epoch
                    // milliseconds; opening the other device's confirmation stays available after
                    // expiry.
                    if (proposal.getLong("expires_at") > System.currentTimeMillis())
                        button("Сохранить запрос для второго устройства", () -> export("proposal"));
                    button("Открыть подтверждение второго устройства", this::importFile);
                } else if (phase.equals("accepted")) {
                    // In phase "accepted" the consent is already stored, so finish is sent without
                    // a reply payload.
                    button("Продолжить передачу", () -> execute(() -> command("finish", null), done -> load()));
                }
                // Cancel is hidden once the record's pending operation is of kind "handoff", in
                // line with the dialog text saying a transfer already signed for publishing must
                // be finished.
                boolean handoffPending = record.has("pending") && "handoff".equals(
                        record.getJSONObject("pending").getJSONObject("operation").optString("kind"));
                if (!handoffPending) button("Отменить передачу", this::confirmCancel);
            } else {
                status.setText("Согласие сохранено на этом устройстве");
                note("Передайте файл подтверждения прежнему основному устройству. После публикации нажмите «Проверить результат». Закрытие этого экрана не удаляет согласие.");
                button("Сохранить подтверждение", () -> export("reply"));
                button("Проверить результат", this::checkResult);
            }
        } else if (localState == null) {
            status.setText("Сначала подготовьте и независимо подтвердите состав устройств");
        } else {
            String self = E2eeStore.open(this).deviceId(),
                    controller = localState.getString("controller_device_id");
            status.setText(controller.equals(self) ? "Это основное устройство"
                    : "Основное устройство: " + controller);
            button("Открыть запрос передачи", this::importFile);
            // Only the current main device with no pending roster change can start a hand-over,
            // and an expired roster must first be refreshed through maintainOwnRoster.
            if (controller.equals(self) && !record.has("pending")) {
                if (localState.getLong("expires_at") <= System.currentTimeMillis()) {
                    button("Обновить подтверждённый состав", () ->
                            execute(() -> E2eeManager.maintainOwnRoster(this, false), done -> load()));
                } else {
                    JSONArray devices = localState.getJSONArray("devices");
                    for (int index = 0; index < devices.length(); index++) {
                        JSONObject device = devices.getJSONObject(index); if (self.equals(
                                device.getString("device_id"))) continue; JSONObject target =
                                new JSONObject(device.toString());
                        button("Передать: " + device.getString("device_id"), () -> confirmTarget(target));
                    }
                }
            } else if (record.has("pending")) note("Сначала завершите сохранённое изменение состава. Оно не будет заменено новой операцией.");
        }
        button("Обновить состояние", this::load);
    }
    private void confirmTarget(JSONObject target) {
        // Shows the target's key fingerprint so it can be compared on the target device before
        // "begin" is sent with only the target id. A missing or undecodable identity_key is
        // reported in status.
        try { new AlertDialog.Builder(this).setTitle("Передать управление устройству?")
                .setMessage(target.getString("device_id") + "\nКлюч: " + fingerprint(target)
                + "\n\nУстройство сможет подтверждать добавление и отзыв устройств. "
                + "Оно должно отдельно согласиться; остальные устройства сохранят свои ключи.")
                .setNegativeButton("Назад", null).setPositiveButton("Создать запрос", (d, i) ->
                execute(() -> command("begin", Api.obj("target", target.getString("device_id"))),
                        done -> load())).show();
        } catch (Exception e) { error(e); } }
    /**
     * Sends "cancel" with no payload and reloads afterwards.
     */
    private void confirmCancel() { new AlertDialog.Builder(this).setTitle("Отменить передачу?")
            .setMessage("Отмена подписывается прежним основным устройством. Если передача "
                    + "уже подписана для публикации, её нужно завершить, а не отменять.")
            .setNegativeButton("Назад", null).setPositiveButton("Отменить",
            (d, i) -> execute(() -> command("cancel", null), done -> load())).show(); }
    /**
     * Any MIME type is accepted; the content is validated when decoded in onActivityResult.
     */
    private void importFile() { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT); } catch (Exception e) { error(e); } }
    /**
     * exportAction is set before the picker opens so the result handler knows what to write; it is
     * reset if the picker cannot be started.
     */
    private void export(String action) { exportAction = action; try {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "mayak-device-" + action + ".json"), EXPORT);
    } catch (Exception e) { exportAction = ""; error(e); } }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, empty results and results arriving after an account change are
        // ignored.
        if (result != RESULT_OK || data == null || data.getData() == null || !active()) return;
        Uri uri = data.getData();
        if (request == IMPORT) queue(() -> {
            byte[] bytes; try (InputStream input = getContentResolver().openInputStream(uri);
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("Файл не открылся");
                byte[] block = new byte[8192]; int size;
                while ((size = input.read(block)) != -1) {
                    // Limit of 2 MiB (2,097,152 bytes), checked before each block is appended so
                    // the buffer never exceeds it: with 2,096,000 bytes already read, an
                    // 8,192-byte block is refused.
                    if (output.size() + size > 2 * 1024 * 1024)
                        throw new IOException("Файл передачи слишком большой");
                    output.write(block, 0, size); } bytes = output.toByteArray(); }
            // The REPORT actions make invalid UTF-8 throw instead of being replaced silently; the
            // decoded text is checked against this server and owner.
            JSONObject loaded = ControllerHandoffFile.decode(
                    StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString(), base, owner);
            // Decoding may take time, so the account is checked again before using the result.
            if (!active()) throw new SecurityException("Аккаунт изменился");
            // A proposal's payload is replaced with the "inspect" result before review; a reply is
            // passed through unchanged.
            if ("proposal".equals(loaded.getString("action")))
                loaded.put("payload", command("inspect", Api.obj(
                        "proposal", loaded.getJSONObject("payload"))));
            return loaded;
        }, this::review);
        else if (request == EXPORT) {
            // The action is read and cleared on the main thread before queueing, so a later export
            // cannot reuse it.
            String action = exportAction; exportAction = "";
            queue(() -> {
                // Fresh status is fetched instead of using snapshot, so the file reflects the
                // state at the moment of saving.
                JSONObject current = command("status", null).getJSONObject("intent");
                if (!(action.equals("proposal") || action.equals("reply")))
                    throw new SecurityException("Нет файла для сохранения");
                // The source may save only a proposal and the other side only a reply; a mismatch
                // means this device's role changed since the picker opened.
                if (!action.equals(current.getString("role").equals("source")
                        ? "proposal" : "reply")) throw new SecurityException(
                        "Изменился участник передачи");
                String encoded = ControllerHandoffFile.encode(base, owner, action,
                        current.getJSONObject(action));
                if (!active()) throw new SecurityException("Аккаунт изменился");
                // Mode "wt" truncates the target first, so no bytes from a longer earlier file
                // remain after the new content.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("Файл не сохранился");
                    output.write(encoded.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } return Api.obj("ok", true);
            }, done -> status.setText("Файл сохранён. Передайте его второму устройству."));
        }
    }
    /**
     * Runs on the main thread as the Done step of an import. It asks for confirmation before
     * sending "approve" for a proposal or "finish" for a reply.
     */
    private void review(JSONObject file) throws Exception {
        JSONObject payload = file.getJSONObject("payload");
        if ("proposal".equals(file.getString("action"))) {
            // The signer is looked up among the proposal's devices to show its fingerprint; if
            // several match, the last one wins. If none matches, the SecurityException reaches
            // status through execute.
            JSONObject document = payload.getJSONObject("document"), found = null;
            JSONArray devices = document.getJSONArray("devices");
            for (int index = 0; index < devices.length(); index++)
                if (document.getString("signer_device_id").equals(
                        devices.getJSONObject(index).getString("device_id")))
                    found = devices.getJSONObject(index);
            if (found == null) throw new SecurityException("Не найдено основное устройство");
            new AlertDialog.Builder(this)
                    .setTitle("Сделать это устройство основным?")
                    .setMessage("Запрос подписан: " + document.getString("signer_device_id")
                            + "\nКлюч: " + fingerprint(found)
                            + "\n\nПродолжайте, если вы сами начали передачу. После согласия "
                            + "сохраните ответ и передайте его прежнему основному устройству.")
                    .setNegativeButton("Назад", null).setPositiveButton("Подтвердить",
                    (d, i) -> execute(() -> command("approve", Api.obj(
                            "proposal", payload)), done -> load())).show();
        } else new AlertDialog.Builder(this).setTitle("Завершить передачу?")
                .setMessage("Приложение проверит подпись выбранного устройства и опубликует "
                        + "ровно тот состав, который вы согласовали.")
                .setNegativeButton("Назад", null).setPositiveButton("Проверить и завершить",
                (d, i) -> execute(() -> command("finish", Api.obj("reply", payload)), done -> load())).show();
    }
    /**
     * Reads intent.base.state.sequence from fresh status and asks the server for the first roster
     * entry after it. No entry means nothing has been published yet; otherwise that entry is
     * passed to "apply".
     */
    private void checkResult() { execute(() -> {
        JSONArray entries = Api.call(this, "GET", "/e2ee/device-roster?after=" + command(
                "status", null).getJSONObject("intent").getJSONObject("base").getJSONObject("state")
                .getLong("sequence") + "&limit=1", null).getJSONArray("entries");
        if (entries.length() == 0) throw new IOException("Передача ещё не опубликована. Повторите проверку позже.");
        return command("apply", Api.obj("entry", entries.getJSONObject(0)));
    }, done -> load()); }
    /**
     * owner and server are stored so onCreate can close a recreated screen whose account has
     * changed.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("owner", owner);
        out.putString("server", base); out.putString("export_action", exportAction);
    }
    /**
     * closed is set first so the io thread's active() fails at once. Posted callbacks are removed,
     * and shutdown lets a running task end without accepting new ones.
     */
    @Override public void onDestroy() { closed = true; main.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }
}
