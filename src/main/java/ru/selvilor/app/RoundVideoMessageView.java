/*
 * Each bind throws away the previous child and creates a new Media3RoundVideoPocView that fills
 * this container.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Round video message container that hosts a Media3 playback view. */
public final class RoundVideoMessageView extends FrameLayout {
  private Media3RoundVideoPocView media3;

  public RoundVideoMessageView(Context context) { super(context); }

  public void bind(Activity activity, JSONObject message, Runnable retry) {
    // Clearing first keeps a re-bound view from stacking players.
    removeAllViews();
    media3 = new Media3RoundVideoPocView(activity);
    media3.bind(activity, message, retry);
    addView(media3, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * This is a static call, so it needs no bound instance.
   */
  public static void stopPlayback() { Media3RoundVideoPocView.stopPlayback(); }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The reference is dropped on detach; the next bind creates a new player view anyway.
    media3 = null;
  }
}
