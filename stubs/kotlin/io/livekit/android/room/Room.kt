// Stand-in for the LiveKit Android SDK's Room (io.livekit:livekit-android): a room that connects to no
// one. Connecting takes this participant's identity from the token (the JWT "sub"); events are posted
// to the main thread after the call that caused them, as the SDK does.
package io.livekit.android.room

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject
import java.util.Base64

class Room internal constructor(internal val context: Context, private val options: RoomOptions) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    private val main = Handler(Looper.getMainLooper())
    private var released = false
    internal var connected = false
        private set
    internal val keyProvider get() = options.e2eeOptions?.keyProvider

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(!released) { "Room was released" }
        require(url.startsWith("wss://") || url.startsWith("ws://")) { "Unsupported url: $url" }
        localParticipant.identity = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).optString("sub").takeIf { it.isNotEmpty() }
        }.getOrNull()?.let { Participant.Identity(it) }
        connected = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        localParticipant.unpublish()
        post(RoomEvent.Disconnected(this))
    }

    fun release() { disconnect(); released = true }

    internal fun post(event: RoomEvent) { main.post { flow.tryEmit(event) } }
}
