/*
 * Process-wide singleton that turns three activity flags (call, conversation and radio) into a
 * single audio focus request and the matching audio mode. Each setter updates its flag and ends in
 * reconcile, which requests, swaps or abandons focus and then calls apply. apply takes or releases
 * MODE_IN_COMMUNICATION, updates proximity handling, recomputes blocked and radioGain, and runs
 * observers synchronously. focusGeneration tags each request so callbacks from abandoned requests
 * are ignored; focus callbacks run on the main looper.
 */
package ru.selvilor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One audio owner for Mayak communications: audio focus for calls, conversations
 * and radio, plus MODE_IN_COMMUNICATION and speakerphone routing.
 */
public final class CommsAudio {
    private static CommsAudio instance;

    public static synchronized CommsAudio get(Context context) {
        // Holding the application context keeps the singleton from retaining an Activity.
        if (instance == null) instance = new CommsAudio(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final AudioManager audio;
    private final CallProximity proximity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    private AudioFocusRequest request;
    /**
     * True while a request is granted or delayed; focus is true only once it is granted.
     */
    private boolean requested;
    private int requestedGain;
    private int focusGeneration;
    private boolean call;
    private boolean conversation;
    private boolean radio;
    private boolean videoCall;
    private boolean speaker;
    /**
     * Records whether this class set MODE_IN_COMMUNICATION, so it only restores a mode it changed
     * itself.
     */
    private boolean owned;
    /**
     * Volatile because these are read through getters that may run on other threads.
     */
    private volatile boolean focus;
    private volatile boolean blocked;
    private volatile float gain = 1f;

    private CommsAudio(Context context) {
        app = context;
        audio = context.getSystemService(AudioManager.class);
        proximity = new CallProximity(context, audio);
    }

    /** Video calls do not use proximity handling. */
    public void videoMode(boolean video) {
        videoCall = video;
        proximity.update(conversation && !video, focus);
    }

    public boolean blocked() { return blocked; }
    public float radioGain() { return gain; }
    public boolean hasFocus() { return focus; }
    public boolean speaker() { return focus && speaker; }

    public void observe(Runnable listener) {
        listeners.add(listener);
        // Runs at once so the observer starts from the current state.
        listener.run();
    }

    public void remove(Runnable listener) {
        listeners.remove(listener);
    }

    public void call(boolean active) {
        if (call == active) {
            // Repeating call(true) after a full focus loss has cleared the request asks for focus
            // again.
            if (active && !requested) reconcile();
            return;
        }
        call = active;
        if (active) { VoiceMessages.interrupt(); VoiceMessageView.stopPlayback(); }
        reconcile();
    }

    public void conversation(boolean active) {
        boolean starting = active && !conversation;
        conversation = active;
        // Leaving a conversation resets the speaker, so the next one starts on the earpiece.
        if (!active) speaker = false;
        // Starting a conversation renews call focus from scratch.
        if (starting) renewCallFocus();
        else reconcile();
    }

    public void radio(boolean active) {
        radio = active;
        reconcile();
    }

    /**
     * Called once call media has started. This renews only audio focus and
     * speaker routing; it does NOT reconnect or redial the call.
     */
    public void mediaStarted() {
        if (!conversation) return;
        renewCallFocus();
        // Reapplies the remembered speaker choice only while this class owns the communication
        // mode.
        if (focus && owned) audio.setSpeakerphoneOn(speaker);
        proximity.refresh();
    }

    private void renewCallFocus() {
        if (requested) {
            // Bumping the generation before abandoning makes late callbacks from the old request
            // no-ops.
            focusGeneration++;
            audio.abandonAudioFocusRequest(request);
            requested = false;
            focus = false;
            request = null;
        }
        CommsLog.event(app, "audio.focus.call.reassert");
        reconcile();
    }

    /** Switches to the speaker unless a headset, Bluetooth or USB output is connected. */
    public void preferVideoSpeaker() {
        boolean externalRouteExists = false;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                externalRouteExists = true;
                break;
            }
        }
        // speaker() is false without focus, and toggleSpeaker also requires focus and a
        // conversation, so nothing flips before focus is held.
        if (!externalRouteExists && !speaker()) toggleSpeaker();
    }

    public void toggleSpeaker() {
        if (!focus || !conversation) return;
        speaker = !speaker;
        audio.setSpeakerphoneOn(speaker);
        proximity.refresh();
    }

    private void reconcile() {
        boolean wantAudio = call || radio || conversation;
        // Radio alone asks for transient focus. If a call starts during radio, the gain differs,
        // so the old request is abandoned and an exclusive one is made.
        int desiredGain = call || conversation
                ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        if (requested && requestedGain != desiredGain) {
            focusGeneration++;
            audio.abandonAudioFocusRequest(request);
            requested = false;
            focus = false;
            request = null;
        }
        if (wantAudio && !requested) {
            requestedGain = desiredGain;
            int generation = ++focusGeneration;
            request = new AudioFocusRequest.Builder(desiredGain)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change -> {
                        if (generation == focusGeneration) focusChanged(change);
                    }, main).build();
            int result = audio.requestAudioFocus(request);
            // A delayed grant leaves requested true but focus false until a GAIN callback arrives.
            requested = result != AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            focus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            CommsLog.event(app, focus ? "audio.focus.granted"
                    : requested ? "audio.focus.delayed" : "audio.focus.denied");
        }
        if (!wantAudio) {
            // Bumped even with no outstanding request, invalidating any pending callback.
            focusGeneration++;
            if (requested) audio.abandonAudioFocusRequest(request);
            requested = false; focus = false; request = null;
        }
        apply();
    }

    private void focusChanged(int change) {
        // Transient losses keep the request so the system can return focus; only a full LOSS
        // clears it, and the next reconcile then requests afresh.
        focus = requested && change == AudioManager.AUDIOFOCUS_GAIN;
        if (change == AudioManager.AUDIOFOCUS_LOSS) { requested = false; request = null; }
        if (!focus) { speaker = false; CallRinger.stopAll(); }
        CommsLog.event(app, focus ? "audio.focus.gain" : "audio.focus.loss");
        apply();
        // Notified after apply, so the coordinator sees the updated mode and flags.
        if (focus) CallCoordinator.get(app).audioFocusGained();
    }

    private void apply() {
        boolean realtime = focus && conversation;
        if (realtime && !owned) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Taking the mode starts realtime audio on the earpiece.
            audio.setSpeakerphoneOn(false);
            owned = true;
        }
        if (!realtime && owned) {
            audio.setSpeakerphoneOn(false);
            // Restores NORMAL only if the mode is still the one set here.
            if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                audio.setMode(AudioManager.MODE_NORMAL);
            owned = false;
        }
        proximity.update(conversation && !videoCall, focus);
        // With radio holding focus, blocked is false and gain is 1; once a call or conversation
        // starts, blocked is true and gain is 0.
        blocked = call || conversation || !focus;
        gain = focus && !call && !conversation ? 1f : 0f;
        // Iterates a copy so a listener may remove itself while running.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }
}
