/*
 * Shows an outgoing video circle as a cropped round thumbnail with MediaProgressRings laid over
 * it, and drives the rings from OutgoingProgress. The constructor derives the progress key from
 * the item id and builds both layers. While the view is attached, the update runnable reads the
 * shared State every 150 ms and maps its phase and byte counters onto the ring values.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

final class OutgoingCircleView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String key;
    private final MediaProgressRings rings;
    private final Runnable update = new Runnable() {
        @Override public void run() {
            OutgoingProgress.State state = OutgoingProgress.get(key);
            // The ratio is clamped to 1, so 512 of 2048 encrypted bytes gives 0.25. A zero total
            // gives -1 here but -2 for transfer, so the two rings get different fallback values.
            float crypto = state.encryptionTotal > 0 ? Math.min(1f, state.encrypted / (float) state.encryptionTotal) : -1f;
            float transfer = state.uploadTotal > 0 ? Math.min(1f, state.uploaded / (float) state.uploadTotal) : -2f;
            boolean spinning = state.phase == OutgoingProgress.WAITING || state.phase == OutgoingProgress.PREPARING || state.phase == OutgoingProgress.CONFIRMING;
            // While waiting with no known upload size, transfer falls back to -1, the same
            // fallback the crypto value uses.
            if (state.phase == OutgoingProgress.WAITING && transfer == -2f) transfer = -1f;
            // On failure both ratios become -2, whatever the counters say.
            if (state.phase == OutgoingProgress.FAILED) { crypto = -2f; transfer = -2f; OutgoingCircleView.this.setContentDescription("Кружок не отправлен. Удерживайте, чтобы повторить или отменить."); }
            float confirmation = state.phase == OutgoingProgress.CONFIRMING ? -1f : -2f;
            rings.state(transfer, crypto, confirmation, spinning);
            // The runnable reposts itself, so polling continues until onDetachedFromWindow removes
            // it.
            main.postDelayed(this, 150L);
        }
    };

    OutgoingCircleView(Context context, JSONObject item) {
        super(context);
        key = OutgoingProgress.key(context, item.optString("id"));
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap thumb = ChatMedia.thumbBitmap(item.optString("thumb"));
        if (thumb != null) preview.setImageBitmap(thumb);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xff10221d); preview.setBackground(circle); preview.setClipToOutline(true);
        int inset = Design.dp(context, 12f);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, -1);
        previewParams.setMargins(inset, inset, inset, inset); addView(preview, previewParams);
        rings = new MediaProgressRings(context); addView(rings, new FrameLayout.LayoutParams(-1, -1));
        setContentDescription("Видеокружок. Фиолетовое кольцо — шифрование, голубое — передача. Удерживайте для выбора и отмены.");
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); main.post(update); }
    @Override protected void onDetachedFromWindow() { main.removeCallbacks(update); super.onDetachedFromWindow(); }
}
