/*
 * Builds ExoPlayer instances for chat media with a bounded buffer, playing either an encrypted
 * stream through EncryptedMediaDataSource or a local fallback file. The descriptor's "stream"
 * object selects the path, and the media plan supplies the stream ID and cache scope. warmVisible
 * prefetches into MediaStreamCache, but only when the active network is unmetered.
 */
package ru.selvilor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;

import org.json.JSONObject;

/** Shared ExoPlayer construction for chat media. */
final class MediaPlayback {
    static ExoPlayer create(Context context, JSONObject mediaPlan,
                            JSONObject descriptor, File fallbackFile) {
        // A "stream" object in the descriptor selects encrypted playback; without it fallbackFile
        // is played.
        boolean encrypted = descriptor.optJSONObject("stream") != null;
        // Buffers at least 8 s and at most 60 s, starts after 2.5 s and resumes after a rebuffer
        // once 5 s are buffered.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context)
                .setLoadControl(new DefaultLoadControl.Builder()
                        // Keep the player's memory bounded.
                        .setBufferDurationsMs(8_000, 60_000, 2_500, 5_000)
                        .setTargetBufferBytes(16 * 1024 * 1024)
                        .build());
        if (encrypted) {
            String streamId = mediaPlan.optString("media_id");
            // optString gives "" for missing keys; thread "t1" with kind "video" yields
            // "chat:t1:video".
            String cacheScope = "chat:" + mediaPlan.optString("thread_id")
                    + ":" + mediaPlan.optString("kind");
            // The lambda builds a new data source per request, each given the same stream ID,
            // scope and descriptor.
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(() -> new EncryptedMediaDataSource(
                            context, streamId, cacheScope, descriptor)));
        }
        ExoPlayer player = builder.build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), false);
        // Pauses playback when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // The custom-scheme URI is read through the encrypted data source set above; on the file
        // path fallbackFile must be non-null.
        Uri uri = encrypted ? Uri.parse("mayak-stream://media/"
                + mediaPlan.optString("media_id") + ".mp4") : Uri.fromFile(fallbackFile);
        player.setMediaItem(MediaItem.fromUri(uri));
        return player;
    }

    /** Warms the media stream cache only on unmetered networks. */
    static void warmVisible(Context context, JSONObject descriptor) {
        // Warming is best effort; any failure is swallowed.
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && !manager.isActiveNetworkMetered()) {
                MediaStreamCache.warm(context, descriptor);
            }
        } catch (Exception ignored) {}
    }

    private MediaPlayback() {}
}
