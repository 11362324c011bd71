/*
 * Reports the active call for the UI, giving a conference precedence over a one-to-one call. State
 * is an immutable snapshot of id, title, detail line and flags, or null when no call runs. busy is
 * just a null check on state(), and open applies the same precedence to go back to the conference
 * screen or the call screen.
 */
package ru.selvilor.app;

import android.app.Activity;

final class OngoingCall {
    static final class State {
        final String id;
        final String title;
        final String detail;
        final boolean group;
        final boolean video;

        State(String id, String title, String detail, boolean group, boolean video) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.group = group;
            this.video = video;
        }
    }

    private OngoingCall() {}

    static State state() {
        ConferenceSessionService conference = ConferenceSessionService.current();
        if (conference != null) {
            return new State(
                conference.id(),
                conference.title(),
                conference.status(),
                true,
                false
            );
        }
        CallSessionService call = CallSessionService.current();
        if (call == null) return null;
        // An empty duration means the call has not started timing, so the status text is shown;
        // otherwise the duration gets a video or audio prefix.
        String duration = call.duration();
        return new State(
            CallSessionService.callId(),
            CallSessionService.peer(),
            duration.isEmpty() ? call.statusText() :
                (call.videoActive() ? "Видео · " : "Аудио · ") + duration,
            false,
            call.videoActive()
        );
    }

    static boolean busy() {
        return state() != null;
    }

    static void open(Activity activity) {
        if (ConferenceSessionService.current() != null) {
            ConferenceActivity.open(
                activity,
                ConferenceSessionService.current().id()
            );
            return;
        }
        CallSessionService.returnToCall(activity);
    }
}
