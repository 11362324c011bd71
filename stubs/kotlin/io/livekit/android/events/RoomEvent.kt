// Stand-in for the LiveKit Android SDK's room events (io.livekit:livekit-android).
package io.livekit.android.events

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (value: T) -> Unit) {
    events.collect { action(it) }
}

/** Reconnecting and Reconnected exist for the app to match; the stand-in has no link to lose. */
sealed class RoomEvent(val room: Room) {
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
    class TrackE2EEStateEvent(room: Room, val state: E2EEState) : RoomEvent(room)
}
