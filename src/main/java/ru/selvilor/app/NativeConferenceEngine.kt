/*
 * Joins a LiveKit room with end-to-end encryption built from a shared key and reports progress
 * through the Events object passed to connect. connect runs on the main dispatcher: it checks its
 * inputs, builds the key provider and room, starts a child coroutine that turns room events into
 * listener calls, parses ICE servers from JSON, then connects. key, microphone and close work on
 * the provider, room and listener that connect stores, so key throws and microphone does nothing
 * until connect has stored them.
 */
package ru.selvilor.app

import android.content.Context
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONArray

class NativeConferenceEngine(private val context: Context) : ConferenceMediaEngine {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; Main.immediate skips
     * redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listener: ConferenceMediaEngine.Events? = null
    private var provider: BaseKeyProvider? = null
    private var room: Room? = null

    override fun connect(url: String, token: String, key: String, iceServers: String, events: ConferenceMediaEngine.Events) {
        listener = events
        scope.launch {
            try {
                // A key shorter than 40 characters or a non-wss URL throws here, and the catch
                // below reports it as a connection failure.
                require(key.length >= 40 && url.startsWith("wss://"))
                LiveKit.init(context)
                val keyProvider = BaseKeyProvider(discardFrameWhenCryptorNotReady = true)
                // setSharedKey returns false on rejection; check turns that into an exception on
                // the same failure path.
                check(keyProvider.setSharedKey(key))
                provider = keyProvider
                val localRoom = LiveKit.create(
                    context, RoomOptions(e2eeOptions = E2EEOptions(keyProvider)),
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(audioHandler = NoAudioHandler())
                    )
                )
                room = localRoom
                // Mute the microphone while the link or the encryption keys are being restored
                launch { localRoom.events.collect {
                    // The collector starts before connect so that reconnect and encryption events
                    // from the first connection are seen.
                    when (it) {
                        is RoomEvent.ActiveSpeakersChanged -> events.speakers(it.speakers.joinToString(",") { s -> s.identity?.value ?: "" })
                        is RoomEvent.Reconnecting -> { localRoom.localParticipant.setMicrophoneEnabled(false); events.state("Восстанавливаем связь…") }
                        is RoomEvent.Reconnected -> events.state("connected")
                        is RoomEvent.Disconnected -> events.failed("Соединение завершено")
                        is RoomEvent.TrackE2EEStateEvent -> if (it.state.name.contains("FAIL") || it.state.name.contains("MISSING")) {
                            localRoom.localParticipant.setMicrophoneEnabled(false); events.state("Обновляем ключи шифрования…") }
                        else -> Unit
                    }
                } }
                // Entries without "urls" are skipped
                val ice = JSONArray(iceServers)
                val servers = buildList {
                    for (i in 0 until ice.length()) {
                        // A missing username or credential becomes an empty string through
                        // optString.
                        val item = ice.getJSONObject(i); val urls = item.optJSONArray("urls") ?: continue
                        add(PeerConnection.IceServer.builder((0 until urls.length()).map(urls::getString))
                            .setUsername(item.optString("username")).setPassword(item.optString("credential")).createIceServer())
                    }
                }
                // If no entry had urls, null is passed instead of an empty list; malformed JSON
                // has already thrown to the catch.
                localRoom.connect(url, token, ConnectOptions(iceServers = servers.takeIf { it.isNotEmpty() }))
                events.connected()
            } catch (_: Exception) { events.failed("Не удалось подключить защищённый звук") }
        }
    }

    /**
     * Failures here throw to the caller and are not reported through the listener.
     */
    override fun key(value: String) { check(value.length >= 40); check(provider?.setSharedKey(value) == true) }
    override fun microphone(enabled: Boolean) {
        scope.launch {
            try {
                val participant = room?.localParticipant ?: return@launch
                val applied = participant.setMicrophoneEnabled(enabled)
                // A false result is reported only when enabling, so a failed mute stays silent.
                if (!applied && enabled) listener?.failed("Не удалось включить микрофон")
            } catch (_: Exception) { listener?.failed("Микрофон недоступен") }
        }
    }
    /**
     * The scope is cancelled last, which stops the event collector and any pending connect or
     * microphone coroutine.
     */
    override fun close() { listener = null; room?.disconnect(); room?.release(); room = null; provider = null; scope.cancel() }
}
