// Stand-in for the LiveKit Android SDK's participants (io.livekit:livekit-android).
package io.livekit.android.room.participant

import android.Manifest
import android.content.pm.PackageManager
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

open class Participant internal constructor() {
    @JvmInline value class Identity(val value: String)

    var identity: Identity? = null
        internal set
}

/**
 * This device in the room. With nobody else connected, it is the only one who can speak: while its
 * microphone is on it is reported as the active speaker, and with E2EE the published track reports
 * OK, or MISSING_KEY when the key provider holds no key.
 */
class LocalParticipant internal constructor(private val room: Room) : Participant() {
    var isMicrophoneEnabled = false
        private set

    /** False when the room is not connected; needs RECORD_AUDIO to turn on. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (!room.connected) return false
        if (enabled && room.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("RECORD_AUDIO permission is not granted")
        if (enabled == isMicrophoneEnabled) return true
        isMicrophoneEnabled = enabled
        val keys = room.keyProvider
        if (enabled && keys != null) room.post(RoomEvent.TrackE2EEStateEvent(room, if (keys.sharedKey != null) E2EEState.OK else E2EEState.MISSING_KEY))
        room.post(RoomEvent.ActiveSpeakersChanged(room, if (enabled) listOf(this) else emptyList()))
        return true
    }

    internal fun unpublish() { isMicrophoneEnabled = false }
}
