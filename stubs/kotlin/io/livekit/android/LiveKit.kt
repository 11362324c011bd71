// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), a conference server client and
// media engine: rooms that connect to no one and carry no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** Nothing to set up: the stand-in has no native media engine. */
    fun init(context: Context) {}

    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext.applicationContext, options)
}
