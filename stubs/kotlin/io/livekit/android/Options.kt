// Stand-in for the LiveKit Android SDK's options (io.livekit:livekit-android).
package io.livekit.android

import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.e2ee.E2EEOptions
import livekit.org.webrtc.PeerConnection

class RoomOptions(val e2eeOptions: E2EEOptions? = null)

/** The stand-in makes no peer connection, so the ICE servers are carried and not used. */
class ConnectOptions(val iceServers: List<PeerConnection.IceServer>? = null)

/** The stand-in plays no audio, so the audio handler is carried and not used. */
class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioHandler: NoAudioHandler? = null)
