// Stand-in for LiveKit's WebRTC build (io.livekit:livekit-android, package livekit.org.webrtc): only the
// ICE server description passed in ConnectOptions.
package livekit.org.webrtc

class PeerConnection private constructor() {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }
}
