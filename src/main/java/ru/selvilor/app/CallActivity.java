/*
 * Runs the full-screen call screen for one call id. It first shows a ringing view or checks the
 * microphone permission, then builds an active layout: an audio layout or a full video layout. A
 * main-thread poll every 300 ms keeps that layout in step with CallSessionService. Answering goes
 * through CallCoordinator.answer, and only after it succeeds does open() start the foreground
 * session service and the poll. Permission results with codes 61 (microphone) and 62 (camera)
 * resume whichever step asked, using the pending-request fields. Network lookups run on one
 * background executor and post their results back to the main handler.
 */
package ru.selvilor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallActivity extends Activity {

    /**
     * Static weak handle to the screen that last reached open(). current() hands it out only while
     * it is neither ending nor destroyed. onDestroy clears it only if it still points at this
     * instance, so an older screen being destroyed cannot unregister a newer one.
     */
    private static WeakReference<CallActivity> active =
            new WeakReference<>(null);
    /**
     * Both are replaced from the intent in onCreate. call can become null there just before the
     * early finish, which is why onResume and onDestroy still test it for null.
     */
    private String call = "", name = "";
    /**
     * incoming means the ringing UI is up and is cleared by open(). accepted is set only when
     * answering succeeds. ending is set by remoteEnd and stops the poll and most actions.
     * waitingAccept remembers whether a pending microphone request was for answering. accepting
     * blocks a second answer while one is in flight. initialVideoSent limits the automatic first
     * videoAction to once. cameraVisible is true between onResume and onStop. renderedVideo and
     * renderedConference record which shell was last built.
     */
    private boolean incoming, accepted, ending, waitingAccept,
            accepting, initialVideoSent, cameraVisible,
            micMuted, renderedVideo, renderedConference, engineLive,
            replying,
            audioOnlyIncoming, videoDowngraded;
    private int webAttempt;
    private Runnable webWatchdog;
    private FrameLayout root;
    private FrameLayout videoHost;
    /**
     * These view references are recreated by every shell build and read by the poll. cameraCaption
     * stays null in the full video shell because its buttons have no text captions.
     */
    private RoundIconView muteIcon;
    private RoundIconView speakerIcon;
    private RoundIconView cameraIcon;
    private FrameLayout cameraOrb;
    private TextView cameraCaption;
    private TextView statusView, levelView, timerView, secureView;
    /**
     * Kept so the poll can dismiss the video-upgrade dialog once the session stops reporting that
     * request.
     */
    private AlertDialog videoDialog;
    /**
     * A single thread, so the quick-reply and chat lookups run one after another. It is shut down
     * in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String shownVideoRequest = "", permissionVideoRequest = "",
            shownPriorityRequest = "", permissionPriorityRequest = "",
            appliedCameraState = "";
    // Polls the call session every 300 ms and refreshes the call screen.
    private final Runnable renderSession = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting is what ends the loop; any other exit below reposts
            // itself.
            if (ending || isDestroyed()) return;
            CallSessionService session = CallSessionService.current();
            // While the session is missing or belongs to another call, for example while the
            // service is still starting, the loop keeps waiting and touches no views.
            if (session == null || !call.equals(CallSessionService.callId())) {
                main.postDelayed(this, 300);
                return;
            }
            // renderedVideo records which shell was last built. When the wanted surface no longer
            // matches it, the layout is rebuilt and the host is reattached, so the engine view
            // moves into the new videoHost or root. The audio shell is rebuilt too once group calls
            // turn out enabled or not, so "Добавить участника" follows the conference sync.
            if (wantsVideoSurface() != renderedVideo
                    || !renderedVideo && ConferenceManager.enabled() != renderedConference) {
                showActiveShell();
                session.attachHost(CallActivity.this);
            }
            String requested = session.videoRequest();
            // Requests are handled only while the screen is visible. The id is recorded before
            // branching, so each request id is answered at most once even if the user ignores the
            // dialog.
            if (!requested.isEmpty()
                    && !requested.equals(shownVideoRequest)
                    && cameraVisible) {
                shownVideoRequest = requested;
                // An incoming call answered as audio only refuses every upgrade without asking;
                // videoAction clears this flag when the user taps the camera.
                if (audioOnlyIncoming) {
                    session.respondVideo(requested, false);
                } else if (getIntent().getBooleanExtra("video", false)
                        && accepted) {
                    videoConsent(requested);
                } else {
                    // Cancelling the dialog, for example by tapping outside it, sends the same
                    // refusal as the negative button, so the peer always gets an answer.
                    videoDialog = new AlertDialog.Builder(CallActivity.this)
                            .setTitle("Перейти на видео?")
                            .setMessage(name + " предлагает включить камеры. "
                                    + "Аудио продолжится при отказе.")
                            .setPositiveButton("Включить",
                                    (dialog, which)
                                            -> videoConsent(requested))
                            .setNegativeButton("Оставить аудио",
                                    (dialog, which)
                                            -> session.respondVideo(
                                    requested, false))
                            .setOnCancelListener(dialog -> session
                                    .respondVideo(requested, false)).create();
                    videoDialog.show();
                }
            }
            String softPriority = session.videoPriorityRequest();
            // Same once-per-id rule as the upgrade dialog. Accepting still goes through
            // approvePriorityRequest, which may first ask for the camera permission.
            if (!softPriority.isEmpty()
                    && !softPriority.equals(shownPriorityRequest)
                    && cameraVisible) {
                shownPriorityRequest = softPriority;
                new AlertDialog.Builder(CallActivity.this)
                        .setTitle("Собеседник просит включить видео")
                        .setMessage("Включить вашу камеру на 60 секунд "
                                + "с приоритетом изображения? Звук может "
                                + "прерываться. Камера не включится без "
                                + "вашего согласия.")
                        .setPositiveButton("Включить видео",
                                (dialog, which)
                                        -> approvePriorityRequest(
                                softPriority))
                        .setNegativeButton("Оставить аудио",
                                (dialog, which)
                                        -> session.respondPriorityVideo(
                                softPriority, false))
                        .setOnCancelListener(dialog -> session
                                .respondPriorityVideo(softPriority, false))
                        .show();
            }
            // An empty request means the peer withdrew or the session resolved it, so an upgrade
            // dialog still on screen is stale and is closed.
            if (requested.isEmpty()
                    && videoDialog != null && videoDialog.isShowing()) {
                videoDialog.dismiss();
                videoDialog = null;
            }
            String state = session.statusText();
            // A video call this side did not answer triggers videoAction once, as soon as media is
            // ready and the screen is visible. initialVideoSent keeps later ticks from toggling
            // the camera again.
            if (getIntent().getBooleanExtra("video", false)
                    && !accepted && !initialVideoSent
                    && session.mediaReady() && cameraVisible) {
                initialVideoSent = true;
                videoAction();
            }
            String duration = session.duration();
            boolean ready = session.mediaReady();
            // INVISIBLE rather than GONE keeps the timer's space reserved, so the layout does not
            // jump when media becomes ready.
            timerView.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
            if (ready) timerView.setText(duration);
            if (secureView != null) {
                secureView.setVisibility(ready
                        ? View.VISIBLE : View.INVISIBLE);
            }
            statusView.setText(state);
            // The remote camera state overrides the session's video text. For example, control
            // "off" shows the camera-off hint even when videoStatus has text.
            String videoState = ready ? session.videoStatus() : "";
            String control = session.videoRemoteState();
            if ("off".equals(control)) {
                videoState = "Собеседник выключил камеру"
                        + " · нажмите, чтобы попросить включить";
            } else if ("paused".equals(control)) {
                videoState = "Видео собеседника на паузе"
                        + " · нажмите, чтобы запросить";
            }
            // The listener is replaced on every tick. Tapping the line sends a priority request
            // only while the remote camera is "off" or "paused"; otherwise the listener is cleared
            // to null.
            levelView.setOnClickListener("off".equals(control)
                    || "paused".equals(control) ? v -> {
                session.requestPriorityVideo();
                levelView.setText("Запрос на камеру собеседника отправлен…");
            } : null);
            levelView.setText(videoState);
            levelView.setVisibility(videoState.isEmpty()
                    ? View.GONE : View.VISIBLE);
            // Icons are refreshed from the session each tick, so mute and speaker changes made
            // elsewhere still show up here.
            if (muteIcon != null) {
                muteIcon.configure("mic", session.muted()
                                ? 0xFFFF6B6B : 0xFFEFFFF4,
                        session.muted()
                                ? "Микрофон выключен" : "Микрофон");
            }
            if (speakerIcon != null) {
                speakerIcon.configure("speaker",
                        CommsAudio.get(CallActivity.this).speaker()
                                ? 0xFF62F3A0 : 0xFFEFFFF4, "Динамик");
            }
            // renderCameraControl returns early when the state string is unchanged, so calling it
            // every tick costs little.
            renderCameraControl(session.videoControlState());
            main.postDelayed(this, 300);
        }
    };

    /**
     * True only while the activity is between onResume and onStop and is not finishing or
     * destroyed.
     */
    public boolean visibleForCamera() {
        return cameraVisible && !isFinishing() && !isDestroyed();
    }

    private int dpToPx(float dp) {
        return Math.round(dp
                * getResources().getDisplayMetrics().density);
    }

    /**
     * Shrinks sizes on short screens. For example, screenHeightDp 640 falls under 690 and gives
     * 0.8, so a 72 dp orb becomes 57.6 dp; 760 or more keeps 1.
     */
    private float scale() {
        int height = getResources().getConfiguration().screenHeightDp;
        if (height < 610) return .72f;
        if (height < 690) return .8f;
        if (height < 760) return .9f;
        return 1f;
    }

    private GradientDrawable shape(int color, float radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dpToPx(radiusDp));
        return value;
    }

    /**
     * A stroke of 0 means no outline is drawn, so fully transparent black cannot be used as a
     * stroke colour.
     */
    private GradientDrawable oval(int fill, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setShape(GradientDrawable.OVAL);
        value.setColor(fill);
        if (stroke != 0) {
            value.setStroke(dpToPx(1), stroke);
        }
        return value;
    }

    private TextView createStyledText(String value,
                                      float textSp,
                                      int color,
                                      boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(textSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) {
            view.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        return view;
    }

    /**
     * The listener returns false so the view's own click listener still receives the event; it
     * only adds the scale animation and haptic tap.
     */
    private void pressable(View view) {
        view.setOnTouchListener((button, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.animate().scaleX(.91f).scaleY(.91f)
                        .setDuration(55).start();
                button.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction()
                    == MotionEvent.ACTION_CANCEL) {
                button.animate().scaleX(1f).scaleY(1f)
                        .setDuration(90).start();
            }
            return false;
        });
    }

    /**
     * Light status and navigation bars with dark icons. The layout flags let content extend under
     * the bars.
     */
    private void liveSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(0xFFF5FAF7);
        window.setNavigationBarColor(0xFFF5FAF7);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Design.window(this);
        liveSystemBars();
        call = getIntent().getStringExtra("call");
        name = getIntent().getStringExtra("name");
        incoming = getIntent().getBooleanExtra("incoming", false);
        // The assignment inside the condition is deliberate. An audio-only request rewrites the
        // "video" extra to false, so every later getIntent read sees a voice call, and
        // videoDowngraded keeps wantsVideoSurface false.
        if (audioOnlyIncoming = getIntent().getBooleanExtra(
                "audio_only", false)) {
            getIntent().putExtra("video", false);
            videoDowngraded = true;
        }
        if (name == null || name.trim().isEmpty()) name = "Собеседник";
        // Without a call id nothing can be shown, so the activity closes before any window flags
        // or permission requests.
        if (call == null || call.isEmpty()) {
            finish();
            return;
        }
        // A call already owned by the running session, or saved as the "call_session" preference,
        // is being returned to rather than ringing. Clearing incoming routes it through
        // ensureMic(false) and then open().
        if (call.equals(CallSessionService.callId())
                || call.equals(Api.prefs(this)
                .getString("call_session", ""))) {
            incoming = false;
        }
        // API 27 and later use the activity methods; older releases need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams
                            .FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams
                            .FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        if (incoming) {
            // A call the coordinator already reports as finished is not rung again when its screen
            // starts late.
            if (CallCoordinator.get(this).terminal(call)) {
                finish();
                return;
            }
            showIncoming();
            // auto_accept answers straight away, still going through the microphone permission
            // check first.
            if (getIntent().getBooleanExtra("auto_accept", false)) {
                ensureMic(true);
            }
        } else {
            ensureMic(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A different or missing call id in the new intent gives a fresh activity for that call
        // and closes this one, so each instance only ever holds one call.
        if (intent != null
                && !call.equals(intent.getStringExtra("call"))) {
            finish();
            startActivity(intent);
            return;
        }
        // setIntent is needed so later getIntent reads, such as the "video" extra in the poll, see
        // the new extras.
        setIntent(intent);
        if (intent != null
                && call.equals(intent.getStringExtra("call"))) {
            // Auto-accept is honoured only while this screen is still ringing for the same call.
            // An audio_only flag downgrades it the same way onCreate does.
            if (intent.getBooleanExtra("auto_accept", false)
                    && incoming
                    && !accepted && !ending) {
                if (intent.getBooleanExtra("audio_only", false)) {
                    audioOnlyIncoming = true;
                    videoDowngraded = true;
                    intent.putExtra("video", false);
                }
                ensureMic(true);
            }
        }
        if (intent != null
                && intent.getBooleanExtra("quick_reply", false)
                && incoming && !accepted && !ending) {
            // The extra is removed so a later re-delivery or rebuild does not reopen the dialog.
            // Posting defers the dialog until intent delivery has finished.
            intent.removeExtra("quick_reply");
            main.post(this::showQuickReplies);
        }
    }

    private void showIncoming() {
        liveSystemBars();
        // The callbacks passed in decline, accept, open quick replies, and accept as audio only.
        // The last one rewrites the video extra before answering, so the active shell starts in
        // audio.
        setContentView(new IncomingCallView(this, name,
                getIntent().getBooleanExtra("video", false),
                this::declineNow,
                () -> ensureMic(true),
                this::showQuickReplies,
                () -> {
                    audioOnlyIncoming = true;
                    videoDowngraded = true;
                    getIntent().putExtra("video", false);
                    ensureMic(true);
                }));
        // The same one-shot quick_reply handling as onNewIntent, for when the ringing view is
        // first built.
        if (getIntent().getBooleanExtra("quick_reply", false)) {
            getIntent().removeExtra("quick_reply");
            main.post(this::showQuickReplies);
        }
    }

    private void showQuickReplies() {
        // Replies only make sense while the call is still ringing and unanswered; otherwise the
        // request is ignored.
        if (ending || replying || !incoming || accepted) return;
        String[] choices = {
                "Я занят. Перезвоню.",
                "Перезвоню через 5 минут.",
                "Не могу говорить. Напишите мне.",
                "Свой ответ…"
        };
        new AlertDialog.Builder(this)
                .setTitle("Ответить и отклонить звонок")
                .setItems(choices, (dialog, index) -> {
                    // The first three items send their preset text directly; the fourth opens a
                    // free-text dialog.
                    if (index < 3) {
                        sendQuickReply(choices[index]);
                        return;
                    }
                    EditText input = new EditText(this);
                    input.setHint("Ваш ответ");
                    input.setMaxLines(4);
                    AlertDialog custom = new AlertDialog.Builder(this)
                            .setTitle("Быстрый ответ")
                            .setView(input)
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Отправить", null)
                            .create();
                    // The positive button's listener is replaced once the dialog is shown. This
                    // keeps the dialog open with an error on empty input, instead of the builder's
                    // default auto-dismiss.
                    custom.setOnShowListener(value -> custom
                            .getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(view -> {
                                String text = input.getText()
                                        .toString().trim();
                                if (text.isEmpty()) {
                                    input.setError("Введите ответ");
                                    return;
                                }
                                custom.dismiss();
                                sendQuickReply(text);
                            }));
                    custom.show();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void sendQuickReply(String text) {
        // replying blocks a second send until this one settles; both the success path and the
        // failure path reset it on the main thread.
        if (replying || ending || !incoming || accepted) return;
        replying = true;
        io.execute(() -> {
            try {
                JSONObject state =
                        Api.call(this, "GET", "/state", null);
                // The peer is whichever side of the matching call is not this user. For example,
                // with mine "u1", caller_id "u1" and callee_id "u2", peer becomes "u2". Without a
                // match it stays empty and the step fails.
                String mine = state.getJSONObject("user")
                        .getString("id");
                String peer = "";
                JSONArray calls = state.optJSONArray("calls");
                for (int i = 0;
                     calls != null && i < calls.length(); i++) {
                    JSONObject item = calls.getJSONObject(i);
                    if (call.equals(item.optString("id"))) {
                        peer = mine.equals(item.optString(
                                "caller_id"))
                                ? item.optString("callee_id")
                                : item.optString("caller_id");
                    }
                }
                if (peer.isEmpty()) {
                    throw new Exception("Собеседник не найден");
                }
                // A chat is created or obtained with the peer as the only listed member. Its id is
                // where the text is queued.
                JSONObject created = Api.call(this, "POST",
                        "/chats",
                        Api.obj("member_ids",
                                new JSONArray().put(peer)));
                String chat = created.getString("id");
                SecureTransport.queueChatText(this, chat, text);
                // Once the text is queued, the call is declined on the main thread, unless the
                // call already ended meanwhile.
                main.post(() -> {
                    replying = false;
                    Toast.makeText(this,
                            "Ответ в защищённой очереди отправки",
                            Toast.LENGTH_SHORT).show();
                    if (!ending) declineNow();
                });
                // Flushing happens after the decline is posted. A failed flush is only logged,
                // because the text is already queued for a later send.
                try {
                    SecureTransport.flushChatOutbox(this);
                } catch (Exception ignored) {
                    CommsLog.event(this,
                            "call.quick_reply.pending");
                }
            } catch (Exception ignored) {
                // Any failure before queueing leaves the call ringing and tells the user it was
                // not declined.
                main.post(() -> {
                    replying = false;
                    if (!isDestroyed()) {
                        Toast.makeText(this,
                                "Не удалось подготовить ответ. "
                                        + "Звонок не отклонён.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Request code 61 is answered in onRequestPermissionsResult. waitingAccept carries whether to
     * answer or simply open once the permission arrives.
     */
    private void ensureMic(boolean accepting) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            waitingAccept = accepting;
            requestPermissions(new String[]{
                    Manifest.permission.RECORD_AUDIO}, 61);
        } else if (accepting) {
            acceptNow();
        } else {
            open();
        }
    }

    private void acceptNow() {
        // Guards against double taps and late callbacks. this.accepting is set until the
        // coordinator reports success or failure.
        if (accepted || this.accepting || ending) return;
        this.accepting = true;
        CallCoordinator.get(this).answer(call, name, () -> {
            // On success the screen switches to the active shell unless it was closed while the
            // answer was pending.
            this.accepting = false;
            accepted = true;
            if (!isDestroyed() && !ending) open();
        }, () -> {
            // Clearing accepting on failure lets the user try to answer again.
            this.accepting = false;
            if (!isDestroyed()) {
                Toast.makeText(this,
                        "Не удалось ответить. Проверьте связь "
                                + "и повторите.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void declineNow() {
        // The end reason is sent only once; remoteEnd then marks the screen ending and finishes
        // it.
        if (!ending) {
            CallCoordinator.get(this).end(call, "declined");
        }
        remoteEnd();
    }

    /**
     * Builds a round button with a caption. The icon key also decides which field remembers the
     * view, so the poll and renderCameraControl can repaint the mic, speaker and camera buttons
     * later.
     */
    private LinearLayout action(String icon,
                                String label,
                                Runnable click,
                                float scale) {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setGravity(Gravity.CENTER);
        FrameLayout orb = new FrameLayout(this);
        orb.setBackground(oval(0xFF052416, 0xFF2C7D4D));
        pressable(orb);
        orb.setOnClickListener(view -> click.run());
        RoundIconView mark = new RoundIconView(this);
        mark.configure(icon, 0xFFEFFFF4, label);
        // Sizes follow scale(); at 0.8 the glyph is about 30 dp inside a 57.6 dp orb.
        int glyph = dpToPx(38 * scale);
        orb.addView(mark, new FrameLayout.LayoutParams(
                glyph, glyph, Gravity.CENTER));
        int orbSize = dpToPx(72 * scale);
        value.addView(orb, new LinearLayout.LayoutParams(
                orbSize, orbSize));
        TextView text = createStyledText(label,
                10.5f * scale, 0xFF101B14, false);
        text.setMaxLines(2);
        text.setPadding(0, dpToPx(8 * scale), 0,
                dpToPx(8 * scale));
        value.addView(text, new LinearLayout.LayoutParams(
                -1, -2));
        if ("mic".equals(icon)) muteIcon = mark;
        if ("speaker".equals(icon)) speakerIcon = mark;
        if ("camera".equals(icon)) {
            cameraIcon = mark;
            cameraOrb = orb;
            cameraCaption = text;
        }
        return value;
    }

    /**
     * Video is wanted when the session reports active video, or when the call was opened as video
     * and not downgraded to audio since.
     */
    private boolean wantsVideoSurface() {
        CallSessionService session = CallSessionService.current();
        return (session != null && session.videoActive())
                || (getIntent().getBooleanExtra("video", false)
                && !videoDowngraded);
    }

    private void showActiveShell() {
        // References that only some layouts recreate are nulled first, so the poll never updates a
        // view from a discarded layout. The empty appliedCameraState forces the new camera button
        // to be painted.
        secureView = null;
        cameraIcon = null;
        cameraOrb = null;
        cameraCaption = null;
        appliedCameraState = "";
        float scale = scale();
        boolean wide = getResources()
                .getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF5FAF7);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(wide
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dpToPx(wide ? 14 : 24),
                dpToPx(wide ? 8 : 54), dpToPx(wide ? 14 : 24),
                dpToPx(wide ? 8 : 60));
        // The result is stored in renderedVideo so the poll can tell when the wanted surface
        // changes and a rebuild is needed.
        renderedVideo = wantsVideoSurface();
        if (renderedVideo) {
            showFullVideoShell(scale, wide);
            return;
        }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(0, 0, 0, 0);
        body.setBackgroundColor(0xFFF5FAF7);
        if (!renderedVideo) {
            // The header reads "conversation" once answered here, "video call" for a video intent,
            // and "outgoing call" otherwise.
            body.addView(createStyledText(
                    accepted ? "МАЯК · РАЗГОВОР"
                            : getIntent().getBooleanExtra(
                                    "video", false)
                            ? "МАЯК · ВИДЕОЗВОНОК"
                            : "МАЯК · ИСХОДЯЩИЙ ЗВОНОК",
                    13f, 0xFF367354, true));
            // The top spacer has weight 0.45 and the bottom one weight 1, so spare height splits
            // about 0.45 to 1 and the content sits above centre.
            body.addView(new Space(this),
                    new LinearLayout.LayoutParams(1, 0, .45f));
            // The avatar is the first letter of the name in upper case, on a rounded square with a
            // large corner radius.
            TextView avatar = createStyledText(name.isEmpty()
                            ? "?" : name.substring(0, 1)
                            .toUpperCase(Locale.ROOT),
                    42f, 0xFF087B4A, true);
            avatar.setBackground(shape(0xFFE3F2E9,
                    54f));
            body.addView(avatar, new LinearLayout.LayoutParams(
                    dpToPx(wide ? 64 : 104),
                    dpToPx(wide ? 64 : 104)));
            TextView title = createStyledText(name,
                    30f * scale, 0xFF101B14, true);
            title.setMaxLines(wide ? 1 : 2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, dpToPx((wide ? 8 : 20) * scale),
                    0, dpToPx((wide ? 6 : 10) * scale));
            body.addView(title, new LinearLayout.LayoutParams(
                    -1, -2));
            // A fixed row height keeps space for the timer, so the layout does not shift when it
            // becomes visible.
            timerView = createStyledText("", 38f * scale,
                    0xFF087B4A, true);
            timerView.setVisibility(View.INVISIBLE);
            body.addView(timerView, new LinearLayout.LayoutParams(
                    -1, dpToPx(52 * scale)));
            // The badge starts invisible; the poll shows it together with the timer once media is
            // ready.
            TextView secure = createStyledText(
                    "🔒  Защищённое соединение",
                    11.5f * scale, 0xFF087B4A, false);
            GradientDrawable badge = shape(0xFFE3F2E9, 22f);
            badge.setStroke(dpToPx(1), 0xFF2D9258);
            secure.setBackground(badge);
            secureView = secure;
            secure.setVisibility(View.INVISIBLE);
            body.addView(secure, new LinearLayout.LayoutParams(
                    dpToPx(250 * scale), dpToPx(34 * scale)));
            statusView = createStyledText("Соединяемся…",
                    14f * scale, 0xFF367354, false);
            statusView.setMaxLines(2);
            statusView.setPadding(0, dpToPx(8), 0, dpToPx(6));
            body.addView(statusView, new LinearLayout.LayoutParams(
                    -1, -2));
            levelView = createStyledText("",
                    10.5f * scale, 0xFF367354, false);
            body.addView(levelView, new LinearLayout.LayoutParams(
                    -1, dpToPx(22 * scale)));
            body.addView(new Space(this),
                    new LinearLayout.LayoutParams(1, 0, 1));
        } else {
            body.addView(createStyledText(name,
                    20f * scale, 0xFF101B14, true));
            timerView = createStyledText("", 16f,
                    0xFF087B4A, true);
            timerView.setVisibility(View.INVISIBLE);
            body.addView(timerView);
            videoHost = new FrameLayout(this);
            body.addView(videoHost,
                    new LinearLayout.LayoutParams(
                            -1, 0, 1f));
            statusView = createStyledText(
                    "Защищённый видеозвонок",
                    12f, 0xFF367354, false);
            body.addView(statusView);
            levelView = createStyledText("", 10f,
                    0xFF367354, false);
            body.addView(levelView);
        }
        // In portrait the controls stack under the body; in landscape they go into a separate
        // right-hand column.
        LinearLayout side = body;
        if (wide) {
            side = new LinearLayout(this);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.CENTER);
            side.setPadding(dpToPx(12), 0, 0, 0);
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, dpToPx(8 * scale), 0,
                dpToPx(10 * scale));
        // Four equal-weight buttons share the row.
        buttons.addView(action("mic", "Микрофон",
                this::toggleMute, scale),
                new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(action("speaker", "Динамик",
                this::toggleSpeaker, scale),
                new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(action("camera", "Камера",
                this::videoAction, scale),
                new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(action("chat", "Сообщение",
                this::openRelatedChat, scale),
                new LinearLayout.LayoutParams(0, -2, 1));
        side.addView(buttons,
                new LinearLayout.LayoutParams(-1, -2));
        // Recorded so the poll can rebuild the audio layout when group calls become enabled or
        // disabled.
        renderedConference = ConferenceManager.enabled();
        if (!renderedVideo
                && renderedConference) {
            TextView conference = createStyledText(
                    "Добавить участника", 14f,
                    0xFF087B4A, true);
            conference.setGravity(Gravity.CENTER);
            conference.setMinHeight(dpToPx(48));
            conference.setOnClickListener(value ->
                    ConferenceUI.picker(this, "",
                            call, ""));
            side.addView(conference,
                    new LinearLayout.LayoutParams(
                            -1, -2));
        }
        if (renderedVideo) {
            LinearLayout shortcuts = new LinearLayout(this);
            shortcuts.addView(action("camera_flip",
                    "Перевернуть", () -> {
                        CallSessionService service =
                                CallSessionService.current();
                        if (service != null) {
                            service.flipCamera();
                        }
                    }, scale), new LinearLayout.LayoutParams(
                    0, -2, 1));
            shortcuts.addView(action("phone",
                    "Только аудио", () -> {
                        CallSessionService service =
                                CallSessionService.current();
                        if (service != null) {
                            videoDowngraded = true;
                            service.stopVideo();
                        }
                    }, scale), new LinearLayout.LayoutParams(
                    0, -2, 1));
            side.addView(shortcuts);
        }
        CallActionButton end = new CallActionButton(this, false);
        end.setContentDescription("Завершить вызов");
        end.setOnClickListener(view -> endCall());
        // The end button is the largest control, 94 dp at full scale.
        int endSize = dpToPx(94 * scale);
        side.addView(end, new LinearLayout.LayoutParams(endSize,
                endSize));
        side.addView(createStyledText("Завершить вызов",
                        11.5f * scale,
                        0xFF101B14, false),
                new LinearLayout.LayoutParams(-1,
                        dpToPx(24 * scale)));
        // Landscape gives body and controls equal halves; portrait puts everything in the body
        // column.
        if (wide) {
            column.addView(body,
                    new LinearLayout.LayoutParams(0, -1, 1));
            column.addView(side,
                    new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            column.addView(body,
                    new LinearLayout.LayoutParams(-1, -1));
        }
        root.addView(column, new FrameLayout.LayoutParams(
                -1, -1));
        // Replacing the content view discards the previous layout. attachHost is called afterwards
        // by the poll or onConfigurationChanged to move the engine view into it.
        setContentView(root);
    }

    private void showFullVideoShell(float scale, boolean wide) {
        // The video host fills the root, and the overlays are added after it so they draw on top.
        // The engine view is also inserted at index 0 of the host.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF081810);
        root.setFitsSystemWindows(true);
        videoHost = new FrameLayout(this);
        root.addView(videoHost, new FrameLayout.LayoutParams(
                -1, -1));
        LinearLayout caller = new LinearLayout(this);
        caller.setOrientation(LinearLayout.VERTICAL);
        // The wide right padding keeps the name clear of the lens button: 60 dp wide plus a 10 dp
        // margin.
        caller.setPadding(dpToPx(16), dpToPx(10), dpToPx(72),
                dpToPx(10));
        caller.setBackgroundColor(0xA0081810);
        TextView label = createStyledText(name, 19f,
                0xFFFFFFFF, true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        caller.addView(label);
        timerView = createStyledText("", 14f,
                0xFF62F3A0, true);
        timerView.setVisibility(View.INVISIBLE);
        caller.addView(timerView);
        statusView = createStyledText(
                "Защищённый видеозвонок", 11f,
                0xFFC7DFD1, false);
        caller.addView(statusView);
        levelView = createStyledText("Подключаем видео…", 11f,
                0xFFC7DFD1, false);
        caller.addView(levelView);
        FrameLayout.LayoutParams topParams =
                new FrameLayout.LayoutParams(-1, -2,
                        Gravity.TOP);
        root.addView(caller, topParams);
        LinearLayout lens = new LinearLayout(this);
        lens.setOrientation(LinearLayout.VERTICAL);
        lens.setGravity(Gravity.CENTER);
        lens.setBackground(shape(0xB3173E2B, 12f));
        RoundIconView lensIcon = new RoundIconView(this);
        lensIcon.configure("camera", 0xFFFFFFFF,
                "Выбрать объектив");
        lens.addView(lensIcon, new LinearLayout.LayoutParams(
                dpToPx(28), dpToPx(28)));
        lens.addView(createStyledText("Объектив ▾", 10f,
                0xFFFFFFFF, true));
        lens.setContentDescription("Выбрать объектив камеры");
        lens.setOnClickListener(view -> {
            CallSessionService service =
                    CallSessionService.current();
            if (service != null) {
                service.chooseLens();
            }
        });
        FrameLayout.LayoutParams lensParams =
                new FrameLayout.LayoutParams(dpToPx(60),
                        dpToPx(56), Gravity.TOP | Gravity.RIGHT);
        lensParams.setMargins(0, dpToPx(12), dpToPx(10), 0);
        root.addView(lens, lensParams);
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dpToPx(8), dpToPx(10), dpToPx(8),
                dpToPx(10));
        controls.setBackgroundColor(0xC0081810);
        // The keys, labels and actions arrays must keep the same length and order. Index 4 is
        // painted red as the end button, index 3 chooses the lens on long press, and indexes 0 to
        // 2 are remembered for the poll's repaints.
        String[] keys = {"mic", "speaker", "camera",
                "camera_flip", "phone"};
        String[] labels = {"Микрофон", "Динамик", "Камера",
                "Перевернуть камеру", "Завершить вызов"};
        Runnable[] actions = {this::toggleMute,
                this::toggleSpeaker, this::videoAction, () -> {
            CallSessionService service =
                    CallSessionService.current();
            if (service != null) service.flipCamera();
        }, this::endCall};
        for (int index = 0; index < keys.length; index++) {
            FrameLayout orb = new FrameLayout(this);
            RoundIconView icon = new RoundIconView(this);
            icon.configure(keys[index], 0xFFFFFFFF,
                    labels[index]);
            orb.setBackground(oval(
                    index == 4 ? 0xFFBE2639 : 0xAA173E2B,
                    index == 4 ? 0xFFE83E51 : 0xFF48785D));
            orb.addView(icon, new FrameLayout.LayoutParams(
                    dpToPx(30), dpToPx(30), Gravity.CENTER));
            orb.setContentDescription(labels[index]);
            final int position = index;
            orb.setOnClickListener(view -> actions[position].run());
            // Long press on flip opens the lens chooser; on other buttons it shows the label as a
            // toast.
            orb.setOnLongClickListener(view -> {
                if (position == 3) {
                    CallSessionService service =
                            CallSessionService.current();
                    if (service != null) service.chooseLens();
                } else {
                    Toast.makeText(this, labels[position],
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            });
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            dpToPx(48), dpToPx(48));
            params.setMargins(dpToPx(5), 0, dpToPx(5), 0);
            controls.addView(orb, params);
            if (index == 0) muteIcon = icon;
            if (index == 1) speakerIcon = icon;
            if (index == 2) {
                cameraIcon = icon;
                cameraOrb = orb;
                cameraCaption = null;
            }
        }
        FrameLayout.LayoutParams bottomParams =
                new FrameLayout.LayoutParams(-1, dpToPx(72),
                        Gravity.BOTTOM);
        root.addView(controls, bottomParams);
        setContentView(root);
    }

    // Without a video surface the engine view is kept as a tiny, almost transparent view in the corner.
    public boolean attachEngine(WebView view) {
        // Attaching fails while no layout exists or the screen is closing, and the caller gets
        // false.
        if (view == null || root == null || ending
                || isFinishing() || isDestroyed()) {
            return false;
        }
        // The video host is used only if the last build was the video layout; otherwise the view
        // goes straight into root.
        ViewGroup host = renderedVideo && videoHost != null
                ? videoHost : root;
        // A view can have only one parent, so it is removed from its old one before being added.
        // Doing nothing when it is already in place avoids needless reloading of the layout.
        if (view.getParent() != host) {
            ViewGroup old = view.getParent() instanceof ViewGroup
                    ? (ViewGroup) view.getParent() : null;
            if (old != null) {
                old.removeView(view);
            }
            view.setVisibility(View.VISIBLE);
            // In audio mode the view is 2 dp and 1% opaque in the bottom-right corner, so it stays
            // in the view tree while staying out of sight.
            view.setAlpha(renderedVideo ? 1f : 0.01f);
            host.addView(view, 0,
                    new FrameLayout.LayoutParams(
                            renderedVideo ? -1 : dpToPx(2),
                            renderedVideo ? -1 : dpToPx(2),
                            Gravity.BOTTOM | Gravity.RIGHT));
        }
        // Reports whether the view really ended up under the chosen host.
        return view.getParent() == host;
    }

    public void detachEngine(WebView view) {
        // Removes the view from whatever parent holds it, and ignores failures from that parent.
        if (view == null || root == null
                || !(view.getParent() instanceof ViewGroup)) {
            return;
        }
        try {
            ((ViewGroup) view.getParent()).removeView(view);
        } catch (Exception ignored) {
        }
    }

    private void open() {
        // A closing screen or an already finished call never starts the session service.
        if (ending || isDestroyed()
                || CallCoordinator.get(this).terminal(call)) {
            finish();
            return;
        }
        // If the session is busy with another call, the user is sent back to that call and this
        // screen closes.
        String staleCall = CallSessionService.callId();
        if (!staleCall.isEmpty()
                && !staleCall.equals(call)) {
            CallSessionService.returnToCall(this);
            finish();
            return;
        }
        // The direction is taken before incoming is cleared, because the service needs to know who
        // placed the call.
        boolean outgoing = !incoming;
        incoming = false;
        // Registers this screen as current before the layout is built and the service is started.
        active = new WeakReference<>(this);
        showActiveShell();
        try {
            startForegroundService(new Intent(this,
                    CallSessionService.class)
                    .putExtra("call", call)
                    .putExtra("name", name)
                    .putExtra("outgoing", outgoing));
        } catch (Exception error) {
            CallCoordinator.get(this).end(call, "failed");
            Toast.makeText(this,
                    "Откройте приложение и разрешите микрофон",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Removing before posting keeps at most one poll loop running.
        main.removeCallbacks(renderSession);
        main.post(renderSession);
    }

    private void showKeypad() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(18), dpToPx(8), dpToPx(18),
                dpToPx(8));
        TextView display = createStyledText("",
                25f, 0xFF62F3A0, true);
        panel.addView(display,
                new LinearLayout.LayoutParams(-1,
                        dpToPx(48)));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        String[] digits = {"1", "2", "3", "4", "5", "6", "7",
                "8", "9", "*", "0", "#"};
        for (String digit : digits) {
            Button button = new Button(this);
            button.setText(digit);
            button.setTextSize(20f);
            button.setTextColor(0xFFFFFFFF);
            button.setBackground(oval(0xFF09291A, 0xFF2D9258));
            GridLayout.LayoutParams params =
                    new GridLayout.LayoutParams();
            params.width = dpToPx(72);
            params.height = dpToPx(58);
            params.setMargins(dpToPx(7), dpToPx(5), dpToPx(7),
                    dpToPx(5));
            button.setLayoutParams(params);
            button.setOnClickListener(view -> {
                display.append(((Button) view).getText());
                view.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP);
            });
            grid.addView(button);
        }
        panel.addView(grid);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        new AlertDialog.Builder(this)
                .setTitle("Клавиатура вызова")
                .setMessage("Набор отображается локально. Передача "
                        + "DTMF в текущем защищённом голосовом канале "
                        + "не используется.")
                .setView(scroll)
                .setNegativeButton("Закрыть", null).show();
    }

    private void toggleMute() {
        CallSessionService service = CallSessionService.current();
        if (service != null) {
            service.toggleMute();
            // The icon is repainted at once instead of waiting up to 300 ms for the poll.
            if (muteIcon != null) {
                muteIcon.configure("mic",
                        service.muted() ? 0xFFFF6B6B : 0xFFEFFFF4,
                        service.muted()
                                ? "Микрофон выключен" : "Микрофон");
            }
        }
    }

    private void toggleSpeaker() {
        CommsAudio audio = CommsAudio.get(this);
        audio.toggleSpeaker();
        if (speakerIcon != null) {
            speakerIcon.configure("speaker",
                    audio.speaker()
                            ? 0xFF62F3A0 : 0xFFEFFFF4, "Динамик");
        }
    }

    private void endCall() {
        if (!ending) CallCoordinator.get(this).end(call, "ended");
        remoteEnd();
    }

    public boolean shows(String id) {
        // True while this screen is live and bound to the given call id.
        return !ending && !isFinishing()
                && call.equals(id);
    }

    public boolean incomingUI() {
        return incoming && !accepted && !ending;
    }

    public void remoteEnd() {
        // ending is set before finishing so the poll, dialogs and pending callbacks stop acting on
        // this screen.
        ending = true;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration value) {
        super.onConfigurationChanged(value);
        // A ringing screen is rebuilt as the ringing view. An active one gets a new shell for the
        // new orientation and size.
        if (ending) return;
        if (incomingUI()) {
            showIncoming();
            return;
        }
        showActiveShell();
        CallSessionService session = CallSessionService.current();
        if (session != null && call.equals(CallSessionService.callId())) {
            // The host is reattached after the rebuild so the engine view moves into the new root
            // or video host.
            session.attachHost(this);
        }
        main.removeCallbacks(renderSession);
        main.post(renderSession);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraVisible = true;
        // The poll restarts only when an active layout exists; a ringing screen has no root yet.
        if (root != null) {
            main.removeCallbacks(renderSession);
            main.post(renderSession);
        }
        if (call == null || call.isEmpty()) return;
        CallCoordinator.get(this).shown(this, call);
        CallSessionService session = CallSessionService.current();
        if (session != null && call.equals(CallSessionService.callId())) {
            // Returning to the screen reattaches the engine and resumes video that was paused in
            // onStop.
            session.attachHost(this);
            session.resumeVideoIfBackground();
        }
    }

    @Override
    protected void onStop() {
        cameraVisible = false;
        CallSessionService session = CallSessionService.current();
        // Video is paused and the poll stopped while the screen is not visible; onResume undoes
        // both.
        if (session != null) session.pauseVideo();
        main.removeCallbacks(renderSession);
        CallCoordinator.get(this).hidden(this, call);
        super.onStop();
    }


    private void openRelatedChat() {
        // The state is decrypted, then the peer is found the same way as in sendQuickReply,
        // stopping at the first matching call.
        io.execute(() -> {
            try {
                JSONObject state = SecureTransport.decryptState(this,
                        Api.call(this, "GET", "/state", null));
                String mine = state.getJSONObject("user")
                        .getString("id");
                String peer = "";
                JSONArray calls = state.optJSONArray("calls");
                for (int index = 0;
                     calls != null && index < calls.length();
                     index++) {
                    JSONObject item = calls.optJSONObject(index);
                    if (item != null
                            && call.equals(item.optString("id"))) {
                        peer = item.optString(
                                mine.equals(item.optString("caller_id"))
                                        ? "callee_id" : "caller_id");
                        break;
                    }
                }
                String partner = peer;
                main.post(() -> {
                    if (partner.isEmpty()) {
                        Toast.makeText(this, "Собеседник не найден",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // REORDER_TO_FRONT brings an already open chat screen forward instead of
                        // stacking a new one.
                        Intent intent = new Intent(this,
                                ChatActivity.class)
                                .addFlags(Intent
                                        .FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra("user_id", partner)
                                .putExtra("user_name", name);
                        startActivity(intent);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> Toast.makeText(this,
                        "Чат недоступен", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void openRelatedMap() {
        io.execute(() -> {
            try {
                JSONObject state = SecureTransport.decryptState(this,
                        Api.call(this, "GET", "/state", null));
                String mine = state.getJSONObject("user")
                        .getString("id");
                String peer = "";
                JSONArray calls = state.optJSONArray("calls");
                for (int index = 0;
                     calls != null && index < calls.length();
                     index++) {
                    JSONObject item = calls.optJSONObject(index);
                    if (item != null
                            && call.equals(item.optString("id"))) {
                        peer = mine.equals(item.optString(
                                "caller_id"))
                                ? item.optString("callee_id")
                                : item.optString("caller_id");
                    }
                }
                ArrayList<JSONObject> active =
                        new ArrayList<>();
                JSONArray alarms =
                        state.optJSONArray("alarms");
                for (int index = 0;
                     alarms != null
                             && index < alarms.length();
                     index++) {
                    JSONObject item =
                            alarms.optJSONObject(index);
                    if (item != null
                            && !"closed".equals(item.optString(
                            "status"))
                            && (peer.equals(item.optString(
                            "client_id"))
                            || mine.equals(item.optString(
                            "client_id")))) {
                        active.add(item);
                    }
                }
                main.post(() -> {
                    if (active.isEmpty()) {
                        Toast.makeText(this,
                                "Нет связанного активного вызова",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject alarm = active.get(0);
                    Intent intent = new Intent(this,
                            MapActivity.class)
                            .putExtra("alarm", alarm.toString())
                            .putExtra("users",
                                    state.optJSONArray("users")
                                            .toString())
                            .putExtra("groups",
                                    state.optJSONArray("groups")
                                            .toString());
                    startActivity(intent);
                });
            } catch (Exception ignored) {
                main.post(() -> Toast.makeText(this,
                        "Карта недоступна", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void renderCameraControl(String state) {
        // Nothing is repainted for a null or unchanged state, or when the current layout has no
        // camera button.
        if (state == null
                || state.equals(appliedCameraState)
                || cameraIcon == null) {
            return;
        }
        appliedCameraState = state;
        // busy covers transitions in progress, unavailable means the local camera is off, and
        // forcedPause covers pauses the session made itself. Busy and paused states use the amber
        // 0xFFFFC568 accent.
        boolean busy = "requesting".equals(state)
                || "connecting".equals(state)
                || "disabling".equals(state);
        boolean unavailable = "off".equals(state)
                || "camera-off".equals(state);
        boolean forcedPause = "auto-paused".equals(state)
                || "recovering".equals(state);
        boolean manualVideo = "manual".equals(state);
        boolean degraded = "degraded".equals(state);
        // Labels are checked in order; any state not listed, such as "on", falls through to "my
        // camera is on". For example, "recovering" counts as forcedPause and gets the paused label
        // with the camera-unavailable icon.
        String label;
        if ("requesting".equals(state)) {
            label = "Запрос видео отправлен";
        } else if ("connecting".equals(state)) {
            label = "Камера подключается…";
        } else if ("disabling".equals(state)) {
            label = "Выключаем камеру…";
        } else if (forcedPause) {
            label = "Видео на паузе";
        } else if (unavailable) {
            label = "Включить мою камеру";
        } else if (manualVideo) {
            label = "Видео вручную";
        } else if (degraded) {
            label = "Слабое видео";
        } else {
            label = "Моя камера включена";
        }
        cameraIcon.configure(unavailable || forcedPause
                        ? "camera_unavailable" : "camera",
                busy || forcedPause
                        ? 0xFFFFC568 : manualVideo
                        ? 0xFF62F3A0 : 0xFFEFFFF4, label);
        if (cameraOrb != null) {
            cameraOrb.setBackground(oval(busy || forcedPause
                            ? 0xFF694017
                            : manualVideo
                            ? 0xFF114631 : 0xFF052416,
                    busy || forcedPause
                            ? 0xFFFFC568 : 0xFF2C7D4D));
        }
        if (cameraCaption != null) {
            cameraCaption.setText(label);
        }
        // The same label serves as the accessibility description for the icon and its orb.
        cameraIcon.setContentDescription(label);
        if (cameraOrb != null) {
            cameraOrb.setContentDescription(label);
        }
    }

    private void approvePriorityRequest(String request) {
        // Without the camera permission the request id is parked and code 62 is asked for; the
        // answer is sent from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPriorityRequest = request;
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA}, 62);
            return;
        }
        CallSessionService session = CallSessionService.current();
        if (session != null) {
            session.respondPriorityVideo(request, true);
        }
    }

    private void enableManualVideo() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // "@manual" tells the permission handler to force video instead of answering a peer
            // request.
            permissionPriorityRequest = "@manual";
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA}, 62);
            return;
        }
        CallSessionService session = CallSessionService.current();
        if (session != null) {
            session.forceVideo();
        }
    }

    private void videoAction() {
        // Tapping the camera means the user wants video, so later upgrade requests are no longer
        // refused automatically.
        audioOnlyIncoming = false;
        CallSessionService s = CallSessionService.current();
        if (s != null) {
            String control = s.videoControlState();
            // While a previous camera transition is still running, a second tap only shows a
            // toast, so toggles are not stacked.
            if ("requesting".equals(control)
                    || "connecting".equals(control)
                    || "disabling".equals(control)) {
                Toast.makeText(this,
                        "Предыдущее действие ещё выполняется",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // When the peer's video is paused, the user can either force their own camera for 60
            // seconds or ask the peer to turn theirs on.
            if ("remote-paused".equals(control)) {
                new AlertDialog.Builder(this)
                        .setTitle("Видео собеседника недоступно")
                        .setMessage("Можно включить свою камеру "
                                + "вручную на 60 секунд или попросить "
                                + "собеседника включить его. При "
                                + "ручном приоритете звук может "
                                + "прерываться.")
                        .setPositiveButton("Показать моё",
                                (dialog, which)
                                        -> enableManualVideo())
                        .setNeutralButton("Попросить его видео",
                                (dialog, which)
                                        -> s.requestPriorityVideo())
                        .setNegativeButton("Отмена", null)
                        .show();
                return;
            }
            // Pauses made by the session need an explicit manual override, which goes through
            // enableManualVideo.
            if ("auto-paused".equals(control)
                    || "recovering".equals(control)) {
                new AlertDialog.Builder(this)
                        .setTitle("Включить видео вручную?")
                        .setMessage("На 60 секунд отдадим приоритет "
                                + "изображению. Звук может прерываться. "
                                + "Скорость соединения ограничить "
                                + "невозможно, качество картинки не "
                                + "гарантируется.")
                        .setPositiveButton("Включить видео",
                                (dialog, which)
                                        -> enableManualVideo())
                        .setNegativeButton("Оставить только звук", null)
                        .show();
                return;
            }
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // An empty permissionVideoRequest makes the permission handler fall through to a
                // plain toggle once the camera is allowed.
                permissionVideoRequest = "";
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA}, 62);
            } else {
                s.toggleVideo();
                // The camera button and status line are updated at once instead of waiting for the
                // next poll tick.
                renderCameraControl(s.videoControlState());
                if (levelView != null) {
                    levelView.setText(s.videoStatus());
                    levelView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void videoConsent(String request) {
        // Consent needs the camera permission; the request id waits in permissionVideoRequest
        // until the result arrives.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionVideoRequest = request;
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA}, 62);
            return;
        }
        CallSessionService s = CallSessionService.current();
        if (s != null) s.respondVideo(request, true);
    }

    @Override
    public void onRequestPermissionsResult(int code,
                                           String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Conference permission codes are handled by ConferenceUI first; only codes it does not
        // take continue here.
        if (ConferenceUI.permission(this, code, results)) {
            return;
        }
        if (code == 62) {
            CallSessionService s =
                    CallSessionService.current();
            if (s != null) {
                // Pending requests are handled in a fixed order: a peer priority request or
                // "@manual" first, then a video upgrade, then a plain camera toggle. A denied
                // permission answers a pending request with false rather than leaving it open.
                if (!permissionPriorityRequest.isEmpty()) {
                    String request = permissionPriorityRequest;
                    permissionPriorityRequest = "";
                    if ("@manual".equals(request)) {
                        if (results.length > 0
                                && results[0]
                                == PackageManager.PERMISSION_GRANTED) {
                            s.forceVideo();
                        }
                    } else {
                        s.respondPriorityVideo(request,
                                results.length > 0 && results[0]
                                        == PackageManager.PERMISSION_GRANTED);
                    }
                } else if (!permissionVideoRequest.isEmpty()) {
                    s.respondVideo(permissionVideoRequest,
                            results.length > 0 && results[0]
                                    == PackageManager.PERMISSION_GRANTED);
                } else if (results.length > 0 && results[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    s.toggleVideo();
                } else {
                    Toast.makeText(this,
                            "Камера не разрешена · аудио "
                                    + "продолжается",
                            Toast.LENGTH_LONG).show();
                }
            }
            // The upgrade id is cleared whatever the outcome, so a later camera tap is not
            // mistaken for consent.
            permissionVideoRequest = "";
            return;
        }
        // A granted microphone resumes whichever step asked for it: answering or opening the call.
        if (code == 61
                && results.length > 0
                && results[0]
                == PackageManager.PERMISSION_GRANTED) {
            boolean accepting = waitingAccept;
            waitingAccept = false;
            if (accepting) acceptNow();
            else open();
            return;
        }
        // Any other result that gets here, such as a denied microphone, ends the attempt. A
        // pending answer becomes a decline, otherwise the screen just closes.
        Toast.makeText(this,
                "Без микрофона звонок невозможен",
                Toast.LENGTH_LONG).show();
        if (waitingAccept) declineNow();
        else finish();
    }

    @Override
    public void onBackPressed() {
        // During a live session, Back leaves the call running and brings the main screen forward.
        if (call.equals(CallSessionService.callId()) && !ending) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent
                            .FLAG_ACTIVITY_REORDER_TO_FRONT));
            return;
        }
        // On a ringing screen, Back declines the call.
        if (incoming && !accepted) {
            declineNow();
            return;
        }
        super.onBackPressed();
    }

    public static CallActivity current() {
        // Returns null for a screen that is ending or destroyed, so callers never act on a dead
        // activity.
        CallActivity value = active.get();
        return value == null || value.ending
                || value.isDestroyed() ? null : value;
    }

    public String peerName() {
        return name == null ? "Разговор" : name;
    }

    /**
     * Opens this call's screen from another activity. REORDER_TO_FRONT brings an existing instance
     * forward, and onNewIntent keeps it because the call id matches.
     */
    public void returnToCall(Activity source) {
        source.startActivity(new Intent(source,
                CallActivity.class)
                .addFlags(Intent
                        .FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("call", call)
                .putExtra("name", name));
    }

    @Override
    public void onDestroy() {
        CallSessionService session =
                CallSessionService.current();
        // The host is detached only if the session still serves this call, so a newer call's
        // screen keeps its engine.
        if (session != null && call != null
                && call.equals(CallSessionService.callId())) {
            session.detachHost(this);
        }
        if (active.get() == this) {
            active.clear();
        }
        // Clearing all callbacks stops the poll and any posted dialogs. The executor is shut down
        // so it takes no new tasks.
        main.removeCallbacksAndMessages(null);
        io.shutdown();
        super.onDestroy();
    }
}
