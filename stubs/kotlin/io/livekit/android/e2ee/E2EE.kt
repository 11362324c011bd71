// Stand-in for the LiveKit Android SDK's end-to-end encryption (io.livekit:livekit-android): the
// shared key the room's tracks would be encrypted with.
package io.livekit.android.e2ee

class BaseKeyProvider(discardFrameWhenCryptorNotReady: Boolean = false) {
    internal var sharedKey: String? = null
        private set

    /** Takes the key for every participant; an empty key is refused. */
    fun setSharedKey(key: String): Boolean {
        if (key.isEmpty()) return false
        sharedKey = key
        return true
    }
}

class E2EEOptions(val keyProvider: BaseKeyProvider)

enum class E2EEState { OK, MISSING_KEY }
