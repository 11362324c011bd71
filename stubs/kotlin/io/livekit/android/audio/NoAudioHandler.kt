// Stand-in for the LiveKit Android SDK's NoAudioHandler (io.livekit:livekit-android): leaves audio
// routing and focus to the app.
package io.livekit.android.audio

class NoAudioHandler
