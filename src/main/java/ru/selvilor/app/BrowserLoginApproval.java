/*
 * Handles approving a browser login from a scanned QR code and signing the approval with the
 * device's identity key. review runs first on the executor. It parses the QR with parse, asks the
 * server to inspect the login, rebuilds the expected text with proof and compares it to the
 * server's draft, then shows a confirmation dialog on the main thread. On consent it goes back to
 * the executor to sign, calls approve, and reports through done or error. Account, token, server
 * base and key store are captured once and rechecked after every blocking step.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class BrowserLoginApproval {
    private BrowserLoginApproval() {}

    /** Разбирает только payload Маяка; свободный текст с похожим префиксом не проходит. */
    static String[] parse(String qr, String currentRealm) throws Exception {
        // The id must be a lowercase version-4 UUID, the challenge exactly 64 lowercase hex
        // characters, and the realm a non-empty URL-encoded value with no '&'. Anchors plus
        // matches() reject any extra prefix or suffix, and a null qr becomes "" so it fails the
        // match.
        Matcher matcher = Pattern.compile("^mayak://browser-login/v1/([a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12})\\?c=([a-f0-9]{64})&r=([^&]+)$")
                .matcher(qr == null ? "" : qr);
        if (!matcher.matches()) throw new SecurityException("Это не QR входа Маяка");
        String realm = java.net.URLDecoder.decode(matcher.group(3), "UTF-8");
        // In review, currentRealm is the app's server base, so a QR made for another server is
        // refused before any network call.
        if (!currentRealm.equals(realm)) throw new SecurityException("QR относится к другому приложению или серверу");
        return new String[]{matcher.group(1), matcher.group(2), realm};
    }

    /** Канонический текст подтверждения; challenge входит в него как SHA-256 в hex. */
    static String proof(String realm, String loginId, String challenge, long expiresAt, String browserName, String userId, String deviceId) throws Exception {
        StringBuilder challengeHex = new StringBuilder();
        // The challenge string itself is hashed, not its hex-decoded bytes. Masking with 0xff
        // makes a byte such as -1 print as "ff" instead of a sign-extended value, so the result is
        // always 64 hex characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8))) {
            challengeHex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // Fields are newline-separated in a fixed order. The phone and server must build identical
        // text, and any change to order or separators breaks the equality check in review.
        return String.join("\n", "MAYAK-BROWSER-LOGIN", "1", realm, loginId,
                challengeHex.toString(), String.valueOf(expiresAt), browserName, userId, deviceId);
    }

    /** Проверяет QR на сервере, показывает диалог и после согласия подписывает proof ключом устройства. */
    static void review(Activity activity, String raw, Executor executor, Runnable done, java.util.function.Consumer<String> error) {
        Handler main = new Handler(Looper.getMainLooper());
        // These values are read before the background work starts and act as the baseline that
        // requireSameAccount compares against.
        final String prevUser = Api.prefs(activity).getString("user_id", "");
        final String prevToken = Api.prefs(activity).getString("token", "");
        final String prevBase = Api.base(activity);
        executor.execute(() -> {
            try {
                String[] parts = parse(raw, prevBase);
                E2eeManager.ensureReady(activity);
                E2eeStore context = E2eeStore.open(activity);
                // Прерывает работу, если экран закрыт или аккаунт, сервер либо хранилище ключей сменились.
                Runnable requireSameAccount = () -> {
                    if (activity.isDestroyed() || activity.isFinishing()
                            || !prevUser.equals(Api.prefs(activity).getString("user_id", ""))
                            || !prevToken.equals(Api.prefs(activity).getString("token", ""))
                            || !prevBase.equals(Api.base(activity))
                            || !E2eeStore.current(activity, context)) {
                        throw new SecurityException("Аккаунт изменился. Повторите сканирование.");
                    }
                };
                // This check is repeated after each network call, lock or thread hop, because a
                // logout, account switch or closed screen can happen while waiting.
                requireSameAccount.run();
                JSONObject request = Api.obj("id", parts[0], "challenge", parts[1], "device_id", context.deviceId());
                JSONObject draft = Api.call(activity, "POST", "/web/qr/inspect", request);
                requireSameAccount.run();
                String browserName = draft.getString("browser_name");
                long expiresAt = draft.getLong("expires_at");
                // The proof is rebuilt locally from the QR, the captured user and device, and the
                // server's expiry and browser name. The server's own proof is accepted only if it
                // matches exactly.
                String expectedProof = proof(prevBase, parts[0], parts[1], expiresAt, browserName, prevUser, context.deviceId());
                // Expiry must lie in the future and at most 310 s ahead; for example, now + 300000
                // passes and now + 320000 fails. A name with a newline would shift fields in the
                // newline-joined proof, so control characters and names over 64 chars are
                // rejected.
                if (!parts[0].equals(draft.optString("id")) || !prevBase.equals(draft.optString("realm"))
                        || !expectedProof.equals(draft.optString("proof")) || expiresAt <= System.currentTimeMillis()
                        || expiresAt > System.currentTimeMillis() + 310_000L
                        || browserName.length() > 64 || browserName.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                    throw new SecurityException("Сведения о входе изменились. Создайте новый QR.");
                }
                main.post(() -> {
                    try {
                        // This runs already on the main thread, so an error is passed to error
                        // directly rather than posted.
                        requireSameAccount.run();
                        new AlertDialog.Builder(activity)
                                .setTitle("Разрешить вход на компьютере?")
                                .setMessage("Сайт: " + prevBase + "\nУстройство: " + browserName + "\n\nПодтверждайте только QR, который вы сами открыли на своём компьютере. Браузер войдёт в ваш аккаунт. Для новых ключей переписки потребуется отдельное подтверждение.")
                                .setNegativeButton("Отмена", (d,w) -> done.run())
                                .setOnCancelListener(d -> done.run())
                                .setPositiveButton("Разрешить вход", (d,w) -> executor.execute(() -> {
                                    byte[] proofBytes = null;
                                    byte[] signature = null;
                                    try {
                                        requireSameAccount.run();
                                        // The user may linger in the dialog, so expiry is checked
                                        // again before signing.
                                        if (expiresAt <= System.currentTimeMillis()) throw new SecurityException("QR истёк");
                                        synchronized (E2eeManager.LOCK) {
                                            // Rechecking inside the lock ensures the key used
                                            // still belongs to the captured account.
                                            requireSameAccount.run();
                                            proofBytes = expectedProof.getBytes(StandardCharsets.UTF_8);
                                            signature = context.getIdentityKeyPair().getPrivateKey().calculateSignature(proofBytes);
                                        }
                                        requireSameAccount.run();
                                        // The request is copied by reparsing its text, so adding
                                        // the signature leaves the inspect request object
                                        // untouched.
                                        JSONObject signedRequest = new JSONObject(request.toString())
                                                .put("signature", Base64.getEncoder().encodeToString(signature));
                                        JSONObject approved = Api.call(activity, "POST", "/web/qr/approve", signedRequest);
                                        requireSameAccount.run();
                                        if (!approved.optBoolean("ok")) throw new SecurityException("Вход не подтверждён");
                                        // done is posted so that callers always receive completion
                                        // on the main thread.
                                        main.post(done);
                                    } catch (Exception e) {
                                        main.post(() -> error.accept(e.getMessage() == null ? "Не удалось подтвердить вход" : e.getMessage()));
                                    } finally {
                                        // The proof and signature buffers are overwritten whether
                                        // approval succeeded or failed.
                                        if (proofBytes != null) java.util.Arrays.fill(proofBytes, (byte) 0);
                                        if (signature != null) java.util.Arrays.fill(signature, (byte) 0);
                                    }
                                })).show();
                    } catch (Exception e) { error.accept(e.getMessage()); }
                });
            } catch (Exception e) { main.post(() -> error.accept(e.getMessage() == null ? "Не удалось проверить QR" : e.getMessage())); }
        });
    }
}
