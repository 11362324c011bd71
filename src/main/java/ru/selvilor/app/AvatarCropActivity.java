/*
 * Lets the signed-in user choose the circular part of a content image, renders it to a 512×512
 * JPEG within AvatarCipher.MAX_BYTES and hands the bytes to LinkAvatar.publishCropped. Decoding
 * and JPEG encoding run on one worker thread, and every result posted back is dropped unless
 * valid() still holds. Each time MemoryImage finishes laying out a bitmap it calls loaded().
 * loaded() enables saving and reapplies a remembered frame (focus point, zoom relative to minimum
 * scale, angle) captured by saveFrame across recreation or configuration change. The submitting
 * flag locks gestures and the save button while a crop is in flight, and LinkAvatar unlocks it
 * through resumePhoto or retryPhoto.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarCropActivity extends MayakActivity implements LinkAvatar.CropRetry {
    /**
     * One thread keeps decode and encode tasks in order off the UI thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String profile, server;
    private Bitmap source;
    private MemoryImage image;
    private OverlayView overlay;
    private Button save;
    private TextView hint;
    private boolean submitting;
    /**
     * Frame to reapply on the next layout, taken from saved state or a configuration change;
     * loaded() consumes it once, and the reset button clears it.
     */
    private Bundle restore;

    private int dp(int value) { return Design.dp(this, value); }
    /**
     * The owner and server captured from the intent must still match the stored user_id and
     * Api.base, so a crop started under another account or server is abandoned.
     */
    private boolean valid() { return !isFinishing() && !isDestroyed() && profile.equals(Api.prefs(this).getString("user_id", "")) && server.equals(Api.base(this)); }
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48)); button.setTextColor(Design.INK); button.setBackground(Design.surface(this, Design.SURFACE_2, 14)); button.setPadding(dp(12), dp(8), dp(12), dp(8)); button.setOnClickListener(v -> action.run()); return button;
    }

    @Override
    public void onCreate(Bundle state) {
        Design.prepare(this);
        // FLAG_SECURE keeps the photo out of screenshots and non-secure displays. Keeping the
        // incoming state in restore lets loaded() rebuild the frame after recreation.
        super.onCreate(state); Design.window(this); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); getIntent().putExtra("avatar_crop", true); restore = state;
        profile = getIntent().getStringExtra("profile_owner"); server = getIntent().getStringExtra("profile_server");
        if (profile == null || server == null || !valid()) { finish(); return; }
        // Only content-scheme URIs are accepted.
        Uri uri = getIntent().getData(); if (uri == null || !"content".equals(uri.getScheme())) { finish(); return; }

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Design.PAGE); root.setPadding(dp(12), dp(8), dp(12), dp(12));
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(button("Отмена", this::finish));
        TextView title = Design.text(this, "Фото профиля", 20, true); title.setGravity(Gravity.CENTER); head.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); root.addView(head);
        hint = Design.text(this, "Перемещайте фото и меняйте масштаб двумя пальцами. В профиле будет видна только область внутри круга.", 14, false); hint.setPadding(dp(6), dp(8), dp(6), dp(8)); root.addView(hint);

        ContextThemeWrapper themed = new ContextThemeWrapper(this, androidx.appcompat.R.style.Theme_AppCompat_DayNight_NoActionBar);
        android.widget.FrameLayout cropWrap = new android.widget.FrameLayout(this);
        image = new MemoryImage(themed); image.setPadding(0, 0, 0, 0); image.setTargetAspectRatio(1f); image.setMaxScaleMultiplier(8f); image.setScaleEnabled(true); image.setRotateEnabled(false); image.setImageToWrapCropBoundsAnimDuration(180);
        cropWrap.addView(image, new android.widget.FrameLayout.LayoutParams(-1, -1));
        overlay = new AvatarOverlay(themed); overlay.setPadding(dp(16), dp(16), dp(16), dp(16));
        overlay.setCircleDimmedLayer(true); overlay.setDimmedColor(0xb5000000); overlay.setShowCropFrame(false); overlay.setShowCropGrid(false); overlay.setFreestyleCropEnabled(false);
        cropWrap.addView(overlay, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // These two listeners keep the overlay's aspect ratio and the image's crop rectangle in
        // step with each other.
        image.setCropBoundsChangeListener(aspect -> overlay.setTargetAspectRatio(aspect)); overlay.setOverlayViewChangeListener(rect -> image.setCropRect(rect));
        root.addView(cropWrap, new LinearLayout.LayoutParams(-1, 0, 1));

        // Rotation snaps the image back to cover the crop area. Reset clears restore before
        // reloading the source, so the reload is not repositioned to the old frame.
        LinearLayout tools = new LinearLayout(this); tools.addView(button("↶ 90°", () -> { if (source == null || submitting) return; image.postRotate(-90f); image.setImageToWrapCropBounds(); }), new LinearLayout.LayoutParams(0, -2, 1)); tools.addView(button("Сбросить", () -> { if (source == null || submitting) return; restore = null; image.setImageBitmap(source); }), new LinearLayout.LayoutParams(0, -2, 1)); root.addView(tools);
        save = button("Сохранить фото", this::confirm); save.setEnabled(false); save.setMinHeight(dp(52)); root.addView(save, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);

        worker.execute(() -> {
            try {
                Bitmap loaded = LinkAvatar.decodeForCrop(this, uri);
                // If the activity is no longer valid the freshly decoded bitmap is recycled.
                // Otherwise setImageBitmap starts a layout that ends in loaded().
                runOnUiThread(() -> { if (!valid()) { loaded.recycle(); return; } source = loaded; image.setImageBitmap(loaded); });
            } catch (Exception | OutOfMemoryError error) { runOnUiThread(() -> { if (valid()) { hint.setText("Не удалось открыть фотографию. Выберите другое изображение."); save.setEnabled(false); } }); }
        });
    }

    private void loaded() {
        if (source == null || !valid()) return;
        // The image is snapped to cover the crop area before any remembered frame is applied, so
        // the minimum scale and matrix are current.
        overlay.setTargetAspectRatio(1f); image.setImageToWrapCropBounds(false);
        Bundle remembered = restore; restore = null;
        if (remembered != null && remembered.containsKey("focus_x")) {
            image.postRotate(remembered.getFloat("angle"));
            // Zoom is clamped to 1–8 and capped at the view's maximum scale. For example, a saved
            // 2.5 gives minScale × 2.5.
            float zoom = Math.max(1f, Math.min(8f, remembered.getFloat("zoom", 1f)));
            float target = image.getMinScale() * zoom; image.zoomInImage(Math.min(image.getMaxScale(), target));
            // The focus is stored as a fraction of the source size. On a 2000×1000 bitmap, (0.25,
            // 0.5) becomes pixel (500, 500). That pixel is mapped through the image matrix into
            // view coordinates and then translated onto the crop centre.
            float[] point = new float[] { remembered.getFloat("focus_x", .5f) * source.getWidth(), remembered.getFloat("focus_y", .5f) * source.getHeight() };
            image.getImageMatrix().mapPoints(point); RectF crop = overlay.getCropViewRect(); image.postTranslate(crop.centerX() - point[0], crop.centerY() - point[1]); image.setImageToWrapCropBounds(false);
        }
        save.setEnabled(!submitting);
    }

    /**
     * Called after a publish attempt stops short: editing and saving are re-enabled, and the
     * current frame is kept.
     */
    @Override public void resumePhoto() {
        if (source == null || !valid()) return;
        submitting = false; image.setGestureEnabled(true); image.setScaleEnabled(true); save.setEnabled(true);
        hint.setText("Выбранный кадр сохранён. Можно поправить его или повторить сохранение фото.");
    }

    /**
     * submitting is cleared first because confirm() returns early while it is set.
     */
    @Override public void retryPhoto() {
        submitting = false; image.setGestureEnabled(true); image.setScaleEnabled(true); confirm();
    }

    private void confirm() {
        if (source == null || submitting || !valid()) return;
        // Animations are cancelled and bounds snapped so the image matrix reflects the final frame
        // before it is copied.
        image.cancelAllAnimations(); image.setImageToWrapCropBounds(false); RectF crop = new RectF(overlay.getCropViewRect());
        if (crop.width() < 1f || crop.height() < 1f) return;
        // The copied matrix maps source pixels to view pixels. Shifting by the crop's top-left and
        // scaling by 512 / crop size maps the crop area onto the output, so an 800-pixel crop is
        // scaled by 0.64.
        Matrix matrix = new Matrix(image.getImageMatrix()); matrix.postTranslate(-crop.left, -crop.top);
        matrix.postScale(512f / crop.width(), 512f / crop.height());
        Bitmap cropped = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // The white fill shows through wherever the source has transparent pixels.
        Canvas canvas = new Canvas(cropped); canvas.drawColor(0xffffffff); canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The UI is locked before the background encode so a second tap or gesture cannot change
        // the frame mid-save.
        submitting = true; image.setGestureEnabled(false); image.setScaleEnabled(false); save.setEnabled(false); hint.setText("Шифруем и сохраняем выбранную область…");
        worker.execute(() -> {
            try {
                // Lower the JPEG quality step by step until the result fits the size limit.
                int quality = 88; byte[] out = null;
                // Tries qualities 88, 76, 64, 52 and 40; if none fits within MAX_BYTES, out stays
                // null and the IOException below restores the UI.
                while (quality >= 40) {
                    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    cropped.compress(Bitmap.CompressFormat.JPEG, quality, encoded);
                    if (encoded.size() <= AvatarCipher.MAX_BYTES) { out = encoded.toByteArray(); break; }
                    quality -= 12;
                }
                if (out == null) throw new java.io.IOException("Фото слишком большое");
                final byte[] secureJpeg = out;
                // If the activity stopped being valid while encoding, the JPEG bytes are zeroed
                // instead of published.
                runOnUiThread(() -> { if (!valid()) { Arrays.fill(secureJpeg, (byte) 0); return; } LinkAvatar.publishCropped(this, secureJpeg); });
            } catch (Exception error) { runOnUiThread(() -> { if (valid()) { submitting = false; save.setEnabled(true); image.setGestureEnabled(true); image.setScaleEnabled(true); hint.setText("Не удалось подготовить фото. Попробуйте ещё раз."); } }); }
            finally { cropped.recycle(); }
        });
    }


    /**
     * Stores the crop centre in source-bitmap coordinates by inverting the image matrix. The
     * centre is kept as fractions of the bitmap size so it survives a different view size. Zoom is
     * kept as a ratio to the minimum scale. Nothing is saved when there is no source, a
     * non-positive minimum scale, an empty crop or a matrix that cannot be inverted.
     */
    private void saveFrame(Bundle state) {
        if (source == null || image == null || !(image.getMinScale() > 0f) || overlay.getCropViewRect().isEmpty()) return;
        Matrix inverse = new Matrix(); if (!image.getImageMatrix().invert(inverse)) return;
        RectF crop = overlay.getCropViewRect(); float[] center = new float[] { crop.centerX(), crop.centerY() };
        inverse.mapPoints(center); state.putFloat("focus_x", center[0] / source.getWidth()); state.putFloat("focus_y", center[1] / source.getHeight());
        // The floor on the divisor avoids dividing by zero.
        state.putFloat("zoom", image.getCurrentScale() / Math.max(0.00001f, image.getMinScale())); state.putFloat("angle", image.getCurrentAngle());
    }

    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); saveFrame(outState); }

    @Override public void onConfigurationChanged(android.content.res.Configuration config) {
        // The frame is captured before super handles the change, so it describes the old layout.
        // reframe() then forces a new layout, whose loaded() call reapplies the frame.
        Bundle remembered = new Bundle(); saveFrame(remembered); super.onConfigurationChanged(config);
        if (!remembered.isEmpty()) restore = remembered; image.reframe();
    }

    /**
     * Marking the bitmap decoded but not laid out lets a bitmap set directly go through
     * GestureCropImageView's layout path. onImageLaidOut posts loaded() so it runs after that
     * layout completes.
     */
    private final class MemoryImage extends GestureCropImageView {
        MemoryImage(Context context) { super(context); }
        @Override public void setImageBitmap(Bitmap bitmap) { mBitmapDecoded = true; mBitmapLaidOut = false; super.setImageBitmap(bitmap); requestLayout(); }
        void reframe() { mBitmapLaidOut = false; requestLayout(); }
        @Override protected void onImageLaidOut() { super.onImageLaidOut(); post(() -> loaded()); }
    }

    /**
     * Draws its own dimming instead of calling super.onDraw. An even-odd path of the full view
     * plus a circle shades everything except the circle, whose radius is half the crop rectangle's
     * shorter side.
     */
    private final class AvatarOverlay extends OverlayView {
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG), outline = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path mask = new Path();
        AvatarOverlay(Context context) { super(context); shade.setColor(0xb5000000); outline.setColor(0xffe9fff4); outline.setStyle(Paint.Style.STROKE); outline.setStrokeWidth(dp(1)); }
        @Override protected void onDraw(Canvas canvas) {
            RectF rect = getCropViewRect(); if (rect.isEmpty()) return; mask.reset(); mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW); mask.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2f, Path.Direction.CW);
            canvas.drawPath(mask, shade); canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2f, outline);
        }
    }

    /**
     * The drawable is cleared before the source is recycled. Tasks still queued after shutdown
     * fail valid() once the activity is destroyed, so their results are discarded.
     */
    @Override protected void onDestroy() {
        if (image != null) { image.cancelAllAnimations(); image.setImageDrawable(null); }
        if (source != null) { source.recycle(); source = null; }
        worker.shutdown(); super.onDestroy();
    }
}
