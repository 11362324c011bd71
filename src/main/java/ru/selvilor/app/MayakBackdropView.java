/*
 * Custom view that paints the app's backdrop, and in full-splash mode also the splash artwork.
 * With the green design off, it paints only the page color. With it on, it adds a diagonal
 * gradient built in onSizeChanged: opaque dark green normally, translucent dark in full-splash
 * mode. In full-splash mode, two bands of the splash bitmap are then drawn, scaled to the view.
 * Bitmaps are decoded once from resources and shared by all instances through static caches.
 */
package ru.selvilor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class MayakBackdropView extends View {
	private static final int TEAM_ART_ALPHA = 238;

	/**
	 * Volatile static caches shared by all instances; volatile lets the fast path read them
	 * without taking the lock.
	 */
	private static volatile Bitmap teamArtCache;
	private static volatile Bitmap fullSplashCache;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF artBounds = new RectF();
	private final Bitmap art;
	private final boolean fullSplash;
	private final boolean teamWallpaper = false;
	private Shader background;
	private Shader glow;

	private static Bitmap teamArt(Context context) {
		Bitmap cached = teamArtCache;
		if (cached != null && !cached.isRecycled()) return cached;
		synchronized (MayakBackdropView.class) {
			if (teamArtCache == null || teamArtCache.isRecycled()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				teamArtCache = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.griffin_splash, options);
			}
			return teamArtCache;
		}
	}

	private static Bitmap fullSplash(Context context) {
		// Double-checked: a lock-free read first, then a second check under the class lock, so the
		// image is decoded once. A recycled bitmap is decoded again. RGB_565 uses half the memory
		// of ARGB_8888 but keeps no alpha.
		Bitmap cached = fullSplashCache;
		if (cached != null && !cached.isRecycled()) return cached;
		synchronized (MayakBackdropView.class) {
			if (fullSplashCache == null || fullSplashCache.isRecycled()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				fullSplashCache = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.mayak_full_splash, options);
			}
			return fullSplashCache;
		}
	}

	public MayakBackdropView(Context context) { this(context, false); }

	public MayakBackdropView(Context context, boolean fullSplash) {
		super(context);
		this.fullSplash = fullSplash;
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		// The art is loaded only for full-splash views with the green design on. In all other
		// cases it stays null and onDraw skips the art.
		art = Design.green() && fullSplash ? fullSplash(context) : null;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Shaders are built only for a positive size with the green design on. The gradient runs
		// from the top-left corner to (0.65 × width, height).
		if (width <= 0 || height <= 0 || !Design.green()) return;
		if (fullSplash) {
			// Translucent stops let the page color under them show through, darkening it more
			// toward the bottom.
			background = new LinearGradient(0, 0, width * 0.65f, height,
					new int[] { 0x30020B06, 0x50020B06, 0x78020B06 },
					new float[] { 0f, 0.52f, 1f }, Shader.TileMode.CLAMP);
			return;
		}
		background = new LinearGradient(0, 0, width * 0.65f, height,
				new int[] { 0xFF0B281E, 0xFF061510, 0xFF020806 },
				new float[] { 0f, 0.38f, 1f }, Shader.TileMode.CLAMP);
	}

	// Draws two horizontal bands of the splash art, each scaled to fit its place on screen.
	private void drawLinkWallpaper(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		// Source rows are set on a 1672-unit-tall scale, and this factor maps them to the real
		// bitmap. For an 836 px bitmap the factor is 0.5, giving rows 505–625 for the upper band
		// and 45–505 for the emblem.
		float vertical = art.getHeight() / 1672f;
		float top = 90f * vertical;
		float nodeTop = 1010f * vertical, nodeBottom = 1250f * vertical;
		// For a 1080×1920 view: width = min(950.4, 1612.8) = 950.4, height = 240 × 950.4 / 941 ≈
		// 242.4, top = 153.6.
		float centralWidth = Math.min(w * 0.88f, h * 0.84f);
		float centralHeight = 240f * centralWidth / 941f;
		float centralTop = h * 0.08f;
		// Both bands share alpha 220, and it is reset to 255 afterward because artPaint is reused.
		artPaint.setAlpha(220);
		canvas.drawBitmap(art, new Rect(0, Math.round(nodeTop), art.getWidth(),
						Math.round(nodeBottom)),
				new RectF((w - centralWidth) / 2, centralTop,
						(w + centralWidth) / 2, centralTop + centralHeight), artPaint);
		// Width is capped by the height left under the central band, less a 4% gap, at a 941:920
		// ratio. Continuing the 1080×1920 example: min(1058.4, 1480.2) = 1058.4 wide, about 1034.8
		// tall, with its bottom at 1891.2 px.
		float emblemWidth = Math.min(w * 0.98f, (h - centralTop - centralHeight
				- h * 0.04f) * 941f / 920f);
		float emblemBottom = h * 0.985f;
		canvas.drawBitmap(art, new Rect(0, Math.round(top), art.getWidth(),
						Math.round(nodeTop)),
				new RectF((w - emblemWidth) / 2,
						emblemBottom - 920f * emblemWidth / 941f,
						(w + emblemWidth) / 2, emblemBottom), artPaint);
		artPaint.setAlpha(255);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With the green design off, the view paints only a flat page color.
		if (!Design.green()) {
			canvas.drawColor(Design.PAGE);
			return;
		}
		canvas.drawColor(Design.PAGE);
		// The shader is cleared right after use, so the shared paint does not keep it for later
		// draws.
		backgroundPaint.setShader(background);
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		backgroundPaint.setShader(null);
		// The art is drawn only in full-splash mode and only when its bitmap was decoded.
		if (fullSplash && art != null) {
			drawLinkWallpaper(canvas);
		} else if (fullSplash && art != null) {
			float scale = Math.max(getWidth() / (float) art.getWidth(),
					getHeight() / (float) art.getHeight());
			float width = art.getWidth() * scale;
			float height = art.getHeight() * scale;
			artBounds.set((getWidth() - width) / 2, (getHeight() - height) / 2,
					(getWidth() + width) / 2, (getHeight() + height) / 2);
			artPaint.setAlpha(214);
			canvas.drawBitmap(art, null, artBounds, artPaint);
			artPaint.setAlpha(255);
			backgroundPaint.setShader(background);
			canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
			backgroundPaint.setShader(null);
		}
	}
}
