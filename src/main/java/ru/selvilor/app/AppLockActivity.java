/*
 * Shows a full-screen PIN gate that either sets or changes the app PIN (setup mode) or unlocks the
 * app by PIN or by the system biometric or device-credential prompt. The static launchers set the
 * shared gate-showing flag in AppLockManager before starting the activity, and onDestroy clears
 * it, so repeated lock triggers do not stack gates. PIN saves and checks run on one background
 * thread, and their results are posted back to the UI thread. A result is applied only if the
 * activity is still alive and its attempt's generation number is still current. Every successful
 * path ends in finishUnlocked, which unlocks the session and, when the gate was started from the
 * splash, restarts the splash with the saved intent.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppLockActivity extends Activity {
    private LinearLayout panel;
    private TextView info;
    private EditText pin;
    private EditText again;
    private Spinner lockMode;
    private Button submit;
    /**
     * Read once from the intent; when true, finishUnlocked relaunches SplashActivity before
     * finishing.
     */
    private boolean restartSplash;
    /**
     * Fixed in onCreate as "changing an existing PIN or no PIN configured yet"; render, the submit
     * handler and the automatic check all branch on it.
     */
    private boolean setupMode;
    private boolean changing;
    /**
     * Set while a background save or check runs; while true, submit is disabled and savePin,
     * unlockPin, showBiometric and the automatic runnable all return early, so attempts never
     * overlap.
     */
    private boolean working;
    // Bumped for every new attempt; results of older attempts are ignored.
    private int verificationGeneration;
    private CancellationSignal biometricSignal;
    // True while a system prompt is open, including its full-screen device credential screen.
    private boolean biometricPending;
    private final Handler inputHandler = new Handler(Looper.getMainLooper());
    /**
     * The single pending automatic check, replaced on every edit so only the latest text is
     * probed.
     */
    private Runnable autoUnlock;
    /**
     * Holds the last text that was probed automatically, so the same value is not probed twice;
     * the text watcher resets it to empty as soon as the field holds different text.
     */
    private String lastAutomaticValue = "";
    /**
     * One thread runs setPin and the PIN checks in the order they are submitted, off the UI
     * thread.
     */
    private final ExecutorService pinIo = Executors.newSingleThreadExecutor();

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(UiScale.wrap(base)); }

    /**
     * Converts dp to pixels and rounds, e.g. density 2.75 gives dp(18) = 49.5, rounded to 50 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        return view;
    }

    private EditText pinBox(String hint) {
        EditText box = new EditText(this);
        box.setHint(hint);
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Design.INK);
        box.setHintTextColor(Design.MUTED);
        box.setTextSize(24f);
        box.setSingleLine(true);
        box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps typing at 8 characters whatever pinRange reports; longer input is rejected as it is
        // typed.
        box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        box.setBackground(Design.surface(this, Design.SURFACE_2, 18));
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        return box;
    }

    private Button button(String value) {
        Button view = new Button(this);
        view.setText(value);
        view.setTextColor(Design.INK);
        view.setTextSize(15f);
        view.setAllCaps(false);
        view.setBackground(Design.surface(this, Design.SURFACE_2, 18));
        view.setMinHeight(dp(UiScale.touchDp(this, 50)));
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        return view;
    }

    @Override public void onCreate(Bundle state) {
        Design.prepare(this);
        super.onCreate(state);
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Design.window(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        restartSplash = getIntent().getBooleanExtra("restart_splash", false);
        changing = getIntent().getBooleanExtra("change_pin", false);
        // Runs before configured() is read on the next lines, so setupMode sees the state after
        // migration.
        AppLockManager.migrateAutomaticPin(this);
        // Also set here for starts that bypass the static launchers; onDestroy clears it.
        AppLockManager.gateShowing(true);
        setupMode = changing || !AppLockManager.configured(this);
        render();
    }

    /**
     * Skips the start if a gate is already showing; the splash's own intent travels as
     * resume_intent so finishUnlocked can hand it back to the splash.
     */
    static void launchFromSplash(Activity splash, Intent data) {
        if (AppLockManager.gateShowing()) return;
        AppLockManager.gateShowing(true);
        splash.startActivity(new Intent(splash, AppLockActivity.class).putExtra("restart_splash", true).putExtra("resume_intent", data));
        splash.overridePendingTransition(0, 0);
    }

    static void launch(Activity source) {
        if (AppLockManager.gateShowing()) return;
        AppLockManager.gateShowing(true);
        // SINGLE_TOP reuses a gate already at the top of the task instead of stacking a second
        // one.
        source.startActivity(new Intent(source, AppLockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        source.overridePendingTransition(0, 0);
    }

    /**
     * The banner is dismissed and the gate launched only after lockManually succeeds; if it throws
     * a RuntimeException, no gate appears and a toast asks the user to retry.
     */
    static void lockManually(Activity source) {
        try {
            AppLockManager.lockManually(source);
            MessageBanner.dismissFor(source);
            launch(source);
        } catch (RuntimeException error) {
            Toast.makeText(source, "Не удалось заблокировать приложение. Повторите.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike launch, this does not check gateShowing first, so it always starts a gate; the
     * change_pin extra puts onCreate into setup mode.
     */
    static void changePin(Activity source) {
        AppLockManager.gateShowing(true);
        source.startActivity(new Intent(source, AppLockActivity.class).putExtra("change_pin", true));
    }

    private void render() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Design.PAGE);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(36), dp(18), dp(28));
        Space topGravity = new Space(this);
        // The weighted empty Space takes all leftover height, and the scroll view fills the
        // viewport, so the panel sits at the bottom of the screen when it is shorter than the
        // screen.
        page.addView(topGravity, new LinearLayout.LayoutParams(1, 0, 1f));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(18));
        panel.setBackground(Design.surface(this, Design.SURFACE, 24));

        panel.addView(text(setupMode ? (changing ? "Новый PIN приложения" : "Защитите Маяк") : "Маяк заблокирован", 25f, Design.INK, true));
        info = text(setupMode
                ? "Задайте PIN: " + AppLockManager.pinRange() + ". Он хранится только на этом устройстве."
                : "Введите PIN — вход произойдёт автоматически. Или используйте системную разблокировку.", 12f, Design.MUTED, false);
        panel.addView(info);

        pin = pinBox((setupMode ? "Новый PIN · " : "PIN · ") + AppLockManager.pinRange());
        pin.setMinHeight(dp(UiScale.touchDp(this, 58)));
        panel.addView(pin, new LinearLayout.LayoutParams(-1, -2));
        if (setupMode) {
            again = pinBox("Повторите PIN");
            again.setMinHeight(dp(UiScale.touchDp(this, 58)));
            LinearLayout.LayoutParams confirmationParams = new LinearLayout.LayoutParams(-1, -2);
            confirmationParams.setMargins(0, dp(8), 0, 0);
            panel.addView(again, confirmationParams);
        }
        // The lock-mode choice is offered only on first setup; when changing a PIN, lockMode stays
        // null and savePin passes -1 so the stored choice is kept.
        if (setupMode && !AppLockManager.configured(this)) {
            panel.addView(text("Когда запрашивать код", 14f, Design.INK, true));
            lockMode = new Spinner(this);
            ArrayAdapter<String> modes = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AppLockPolicy.LABELS);
            lockMode.setAdapter(modes);
            lockMode.setSelection(AppLockManager.lockChoice(this));
            panel.addView(lockMode, new LinearLayout.LayoutParams(-1, -2));
        }
        submit = button(setupMode ? "Сохранить PIN" : "Разблокировать");
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, -2);
        submitParams.setMargins(0, dp(12), 0, 0);
        panel.addView(submit, submitParams);
        submit.setOnClickListener(view -> {
            if (setupMode) savePin();
            else unlockPin();
        });
        // Only the unlock screen probes automatically; every edit reschedules a probe of the
        // current text.
        if (!setupMode) pin.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                if (!value.toString().equals(lastAutomaticValue)) lastAutomaticValue = "";
                scheduleAutomatic();
            }
        });
        if (!setupMode && Build.VERSION.SDK_INT >= 28 && AppLockManager.biometricEnabled(this)) {
            Button system = button("Отпечаток / системная разблокировка");
            LinearLayout.LayoutParams systemParams = new LinearLayout.LayoutParams(-1, -2);
            systemParams.setMargins(0, dp(8), 0, 0);
            panel.addView(system, systemParams);
            system.setOnClickListener(view -> showBiometric());
        }
        panel.addView(text("Ключи E2EE: " + AppLockManager.keySecurity(this), 10f, Design.MUTED, false));
        page.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Opens the system prompt 250 ms after render unless the app was locked manually. It uses
        // its own Handler, so onStop's clearing of inputHandler does not cancel it;
        // showBiometric's isFinishing check covers a closing screen.
        if (!setupMode && !AppLockManager.manuallyLocked(this) && Build.VERSION.SDK_INT >= 28 && AppLockManager.biometricEnabled(this)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showBiometric, 250);
        }
    }

    /**
     * Cancels the previous probe, then posts a new one only for a valid PIN that differs from the
     * last probed value. The runnable checks the field again when it runs, so text that changed in
     * between, or a check already running, makes it do nothing.
     */
    private void scheduleAutomatic() {
        if (autoUnlock != null) inputHandler.removeCallbacks(autoUnlock);
        String value = pin.getText().toString();
        if (setupMode || !AppLockManager.validPin(value) || value.equals(lastAutomaticValue)) return;
        autoUnlock = () -> {
            if (!working && !isFinishing() && value.equals(pin.getText().toString())) {
                lastAutomaticValue = value;
                unlockPin(true);
            }
        };
        inputHandler.post(autoUnlock);
    }

    private void savePin() {
        if (working) return;
        String first = pin.getText().toString(), second = again.getText().toString();
        if (!AppLockManager.validPin(first)) {
            pin.setError("Нужно " + AppLockManager.pinRange());
            return;
        }
        if (!first.equals(second)) {
            again.setError("PIN не совпадает");
            return;
        }
        // -1 tells the background task to leave the stored lock choice unchanged.
        final int selectedLock = lockMode == null ? -1 : lockMode.getSelectedItemPosition();
        // The bumped generation lets onStop or a newer attempt make this save's result be ignored.
        final int generation = ++verificationGeneration;
        working = true;
        submit.setEnabled(false);
        pinIo.execute(() -> {
            try {
                AppLockManager.setPin(this, first);
                if (selectedLock >= 0) AppLockManager.setLockChoice(this, selectedLock);
                runOnUiThread(() -> {
                    if (!isDestroyed() && generation == verificationGeneration) finishUnlocked();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && generation == verificationGeneration) {
                        working = false;
                        submit.setEnabled(true);
                        // An IllegalArgumentException from setPin is shown as its own message; any
                        // other failure gets a generic retry text.
                        info.setText(error instanceof IllegalArgumentException
                                ? error.getMessage() : "Не удалось сохранить PIN. Повторите настройку.");
                    }
                });
            }
        });
    }

    private void unlockPin() { unlockPin(false); }

    /**
     * Validation and the retry-delay check run on the UI thread; the PIN comparison runs on pinIo.
     * A manual attempt uses verifyPin, and an automatic one uses matchesOrdinaryPin after
     * beginAutomaticProbe allows it.
     */
    private void unlockPin(boolean automatic) {
        if (working) return;
        String entered = pin.getText().toString();
        if (!AppLockManager.validPin(entered)) {
            if (!automatic) pin.setError("Введите " + AppLockManager.pinRange());
            return;
        }
        long blockedUntil = AppLockManager.retryAfter(this);
        if (blockedUntil > 0) {
            // The delay is read as milliseconds and rounded up to whole seconds, e.g. 1500 gives
            // (1500 + 999) / 1000 = 2 and 1 gives 1; the floor of 1 never shows zero.
            info.setText("Повторите через " + Math.max(1, (blockedUntil + 999) / 1000) + " сек.");
            return;
        }
        // If AppLockManager refuses another automatic probe, the PIN is checked only when the user
        // presses the button.
        if (automatic && !AppLockManager.beginAutomaticProbe(this)) {
            info.setText("Нажмите «Разблокировать», чтобы проверить PIN целиком.");
            return;
        }
        final int generation = ++verificationGeneration;
        working = true;
        submit.setEnabled(false);
        pinIo.execute(() -> {
            try {
                boolean emergency = AppLockManager.matchesEmergencyPin(this, entered);
                // The emergency PIN is checked first; when it matches, the ordinary check is
                // skipped and verified stays false.
                boolean verified = !emergency && (automatic
                        ? AppLockManager.matchesOrdinaryPin(this, entered)
                        : AppLockManager.verifyPin(this, entered));
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != verificationGeneration) return;
                    working = false;
                    submit.setEnabled(true);
                    String current = pin.getText().toString();
                    boolean same = entered.equals(current);
                    // An automatic result still counts if the user kept typing past the checked
                    // value, e.g. "1234" was checked while the field now reads "12345".
                    boolean typingContinued = automatic && current.startsWith(entered);
                    if ((verified || emergency) && (same || typingContinued)) {
                        if (emergency) {
                            info.setText("Вход…");
                            // Runs on the UI thread with working already cleared; a thrown
                            // exception only shows a retry message.
                            try { EmergencyClear.trigger(this); } catch (Exception error) { info.setText("Не удалось завершить вход. Повторите."); }
                            return;
                        }
                        // Locks input again for the second background step, which records the
                        // match before the session is unlocked; it keeps the same generation, so
                        // onStop can still cancel it.
                        working = true; submit.setEnabled(false);
                        pinIo.execute(() -> {
                            try {
                                AppLockManager.matchedOrdinaryPin(this, entered);
                                runOnUiThread(() -> { if (!isDestroyed() && generation == verificationGeneration) finishUnlocked(); });
                            } catch (Exception error) {
                                runOnUiThread(() -> {
                                    if (!isDestroyed() && generation == verificationGeneration) {
                                        working = false; submit.setEnabled(true);
                                        info.setText("Не удалось завершить вход. Повторите.");
                                    }
                                });
                            }
                        });
                        return;
                    }
                    // The wrong-PIN text is shown only for a manual attempt whose text is
                    // unchanged, so failed automatic probes on partial input stay silent.
                    if (!automatic && same) {
                        long retryAfter = AppLockManager.retryAfter(this);
                        info.setText(retryAfter > 0 ? "PIN неверный. Повторите через "
                                + Math.max(1, (retryAfter + 999) / 1000) + " сек." : "PIN неверный");
                    }
                    // If the field changed during the check, the new text gets its own automatic
                    // probe.
                    if (!same) scheduleAutomatic();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && generation == verificationGeneration) {
                        working = false;
                        submit.setEnabled(true);
                        info.setText("Не удалось проверить PIN. Повторите.");
                        if (!entered.equals(pin.getText().toString())) scheduleAutomatic();
                    }
                });
            }
        });
    }

    private void showBiometric() {
        if (Build.VERSION.SDK_INT < 28 || isFinishing() || working) return;
        try {
            // Bumping the generation makes a success from any earlier prompt be ignored.
            final int generation = ++verificationGeneration;
            Executor executor = getMainExecutor();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
                    .setTitle("Разблокировать Маяк")
                    .setSubtitle("Подтвердите личность");
            // API 30+ accepts weak biometrics or the device credential, API 29 adds the device
            // credential, and API 28 needs a negative button, whose empty listener just leaves the
            // user on the PIN screen.
            if (Build.VERSION.SDK_INT >= 30) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else if (Build.VERSION.SDK_INT >= 29) {
                builder.setDeviceCredentialAllowed(true);
            } else {
                builder.setNegativeButton("Использовать PIN Маяка", executor,
                        (dialog, which) -> {});
            }
            BiometricPrompt prompt = builder.build();
            biometricSignal = new CancellationSignal();
            biometricPending = true;
            prompt.authenticate(biometricSignal, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // The generation check drops a success that arrives after a newer attempt
                    // has started.
                    biometricPending = false;
                    if (!isFinishing() && !isDestroyed() && !working
                            && generation == verificationGeneration) finishUnlocked();
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    biometricPending = false;
                    // Cancellations by the user or the system stay silent; any other error shows
                    // the system's message.
                    if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                            && code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        info.setText(String.valueOf(message));
                    }
                }
            });
        } catch (Exception error) {
            biometricPending = false;
            info.setText("Системная биометрия недоступна — используйте PIN Маяка");
        }
    }

    private void finishUnlocked() {
        // If unlocking the session fails, input is re-enabled and the gate stays open for another
        // try.
        try { AppLockManager.unlockSession(this); }
        catch (RuntimeException error) {
            working = false; submit.setEnabled(true);
            info.setText("Не удалось завершить разблокировку. Повторите.");
            return;
        }
        if (restartSplash) {
            Intent next;
            // A resume_intent that cannot be read is treated as absent, falling back to a plain
            // splash intent.
            try { next = getIntent().getParcelableExtra("resume_intent"); } catch (Exception ignored) { next = null; }
            if (next == null) next = new Intent(this, SplashActivity.class);
            else next = new Intent(next).setClass(this, SplashActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing splash instance instead of starting a
            // new one on top of the gate.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(next);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Back sends the task to the background instead of finishing, so the gate cannot be closed
     * without unlocking.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }

    @Override protected void onStop() {
        // Drops any pending automatic probe so it cannot fire after the screen is hidden.
        inputHandler.removeCallbacksAndMessages(null);
        // Invalidates every pending background result, so nothing unlocks while the screen is not
        // visible. An open system prompt is kept, because its device credential screen covers this
        // one. It also re-enables input for when the user returns.
        if (!biometricPending) verificationGeneration++;
        working = false;
        if (submit != null) submit.setEnabled(true);
        if (biometricSignal != null && !biometricPending) biometricSignal.cancel();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdown lets queued tasks finish without starting new ones; their posted results are
        // then dropped by the isDestroyed checks.
        pinIo.shutdown();
        // Clears the shared flag so the next lock trigger can start a new gate.
        AppLockManager.gateShowing(false);
        super.onDestroy();
    }
}
