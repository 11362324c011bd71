/*
 * Shows a dialog anchored to the bottom of the screen that previews a just-recorded round video
 * before it is sent or discarded. show builds the layout and plays the clip on a looping ExoPlayer
 * inside an oval-clipped TextureView. Send calls onSend, while the delete button and the back key
 * both open a confirmation, and only that confirmation calls onDelete. The player, the dialog and
 * an activity lifecycle callback share one lifetime: dismissing the dialog releases the player and
 * unregisters the callback, and destroying the host activity dismisses the dialog.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class RoundVideoReview {
  // Single worker with a short bounded queue; tasks beyond it are rejected.
  static final ExecutorService PREPARE = new ThreadPoolExecutor(
      1, 1, 30L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(4),
      task -> new Thread(task, "mayak-round-prepare"),
      new ThreadPoolExecutor.AbortPolicy());

  /**
   * duration is in milliseconds and only feeds the caption. ExoPlayer.Builder binds the player to
   * the calling thread's looper, so this must run on the UI thread that owns these views.
   */
  static void show(Activity activity, File video, long duration,
      Runnable onSend, Runnable onDelete) {
    Dialog dialog = new Dialog(activity);
    // Outside taps are ignored, so the dialog closes only through send, a confirmed delete or
    // destruction of the activity.
    dialog.setCanceledOnTouchOutside(false);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 16));
    root.setBackground(Design.surface(activity, Design.SURFACE, 24));
    TextView head = Design.text(activity, "Видеокружок готов", 18, true);
    head.setTextColor(Design.INK);
    head.setPadding(0, 0, 0, dp(activity, 8));
    root.addView(head);

    ScrollView scroll = new ScrollView(activity);
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER_HORIZONTAL);
    scroll.addView(body);
    // Zero height with weight 1 gives the body whatever height is left between the title and the
    // hint and buttons. On short windows the preview scrolls instead of pushing the buttons off
    // screen.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    FrameLayout holder = new FrameLayout(activity);
    holder.setBackground(Design.surface(activity, 0xFF071B13, 120));
    // Clips the holder and the TextureView inside it to an oval, which becomes a circle with the
    // square card size below.
    holder.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) {
        o.setOval(0, 0, v.getWidth(), v.getHeight());
      }
    });
    holder.setClipToOutline(true);
    TextureView texture = new TextureView(activity);
    holder.addView(texture, new FrameLayout.LayoutParams(-1, -1));
    // The preview side is 140 dp when the screen is under 420 dp tall, otherwise 210 dp.
    int card = dp(activity,
        activity.getResources().getConfiguration().screenHeightDp < 420 ? 140 : 210);
    body.addView(holder, new LinearLayout.LayoutParams(card, card));

    ExoPlayer player =
        new ExoPlayer.Builder(activity).build();
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
    // The true flag above makes the player manage audio focus, and this pauses playback when
    // headphones are unplugged.
    player.setHandleAudioBecomingNoisy(true);
    player.setVideoTextureView(texture);
    player.setRepeatMode(Player.REPEAT_MODE_ONE);
    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(video)));

    TextView play = Design.text(activity, "▶ Посмотреть со звуком", 14, true);
    play.setTextColor(Design.BLUE);
    play.setGravity(Gravity.CENTER);
    play.setMinHeight(dp(activity, 48));
    play.setContentDescription("Посмотреть запись со звуком или приостановить");
    body.addView(play, new LinearLayout.LayoutParams(-1, -2));

    // Tapping either the circle or the text line toggles playback, and the listener below keeps
    // the label in step.
    View.OnClickListener toggle = v -> {
      if (player.isPlaying()) player.pause();
      else player.play();
    };
    holder.setOnClickListener(toggle);
    play.setOnClickListener(toggle);

    // Example: a duration of 75500 gives 75500 / 60000 = 1 and (75500 / 1000) % 60 = 15, shown as
    // 1:15 followed by the file size.
    TextView size = Design.text(activity, String.format(Locale.getDefault(),
        "%d:%02d · %s", duration / 60_000L, (duration / 1000L) % 60L,
        ChatMedia.human(video.length())), 12, false);
    size.setTextColor(Design.MUTED);
    size.setGravity(Gravity.CENTER);
    body.addView(size);

    player.addListener(new Player.Listener() {
      @Override public void onIsPlayingChanged(boolean playing) {
        play.setText(playing ? "❚❚ Пауза" : "▶ Посмотреть со звуком");
      }
      @Override public void onPlayerError(PlaybackException e) {
        play.setText("Предпросмотр недоступен · запись сохранена");
      }
      // TextureView stretches each frame to fill the view, so scaling around the center restores
      // the aspect ratio as a center crop. For example, 480x640 square pixels in a 210x210 view
      // give videoRatio 0.75 and boxRatio 1, so x = max(1, 0.75) = 1 and y = max(1, 1.33) = 1.33,
      // which crops the top and bottom. Posting waits for layout, and zero sizes skip the
      // transform.
      @Override public void onVideoSizeChanged(VideoSize s) {
        texture.post(() -> {
          if (texture.getWidth() == 0 || texture.getHeight() == 0
              || s.width == 0 || s.height == 0) return;
          float videoRatio = s.width * s.pixelWidthHeightRatio / s.height;
          float boxRatio = texture.getWidth() / (float) texture.getHeight();
          Matrix m = new Matrix();
          m.setScale(Math.max(1f, videoRatio / boxRatio),
              Math.max(1f, boxRatio / videoRatio),
              texture.getWidth() / 2f, texture.getHeight() / 2f);
          texture.setTransform(m);
        });
      }
    });

    TextView hint = Design.text(activity,
        "После подтверждения — 5 секунд на отмену в диалоге", 12, false);
    hint.setTextColor(Design.MUTED);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(activity, 8), 0, dp(activity, 10));
    root.addView(hint);

    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.VERTICAL);
    Button[] buttons = {new Button(activity), new Button(activity)};
    Button remove = buttons[0], send = buttons[1];
    remove.setText("Удалить");
    send.setText("Отправить ↑");
    for (Button b : buttons) {
      b.setAllCaps(false);
      b.setMinHeight(dp(activity, UiScale.touchDp(activity, 48)));
      b.setTextSize(14);
      b.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
    }
    remove.setTextColor(Design.RED);
    remove.setBackgroundColor(Color.TRANSPARENT);
    send.setTextColor(Design.light() ? Color.WHITE : 0xFF03130B);
    send.setBackground(Design.surface(activity, Design.BLUE, 16));
    actions.addView(send, new LinearLayout.LayoutParams(-1, -2));
    actions.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(activity, 12)));
    actions.addView(remove, new LinearLayout.LayoutParams(-1, -2));
    root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

    // Pauses first so the audio stops behind the confirmation. The negative button leaves the
    // review open.
    Runnable confirmDelete = () -> {
      player.pause();
      new AlertDialog.Builder(activity)
          .setTitle("Удалить эту запись?")
          .setMessage("Отправки не будет. При желании можно записать новый кружок.")
          .setNegativeButton("Оставить", null)
          .setPositiveButton("Удалить", (d, w) -> {
            dialog.dismiss();
            onDelete.run();
          }).show();
    };
    remove.setOnClickListener(v -> confirmDelete.run());
    send.setOnClickListener(v -> {
      // Disabled at once so a quick second tap cannot call onSend again.
      send.setEnabled(false);
      send.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      dialog.dismiss();
      onSend.run();
    });
    // Both the down and up events of back are consumed, so the dialog is never cancelled directly.
    // Acting only on ACTION_UP opens one confirmation per press.
    dialog.setOnKeyListener((d, key, event) -> {
      if (key != KeyEvent.KEYCODE_BACK) return false;
      // Back still asks before deleting.
      if (event.getAction() == KeyEvent.ACTION_UP) confirmDelete.run();
      return true;
    });

    // The callback is application-wide, so each event is filtered to the host activity. Destroying
    // the activity dismisses the dialog, which triggers the cleanup below.
    Application.ActivityLifecycleCallbacks lifecycle =
        new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity a, Bundle b) {}
      @Override public void onActivityStarted(Activity a) {}
      @Override public void onActivityResumed(Activity a) {}
      @Override public void onActivityPaused(Activity a) {
        if (a == activity) player.pause();
      }
      @Override public void onActivityStopped(Activity a) {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
      @Override public void onActivityDestroyed(Activity a) {
        if (a == activity) dialog.dismiss();
      }
    };
    // Every exit path reaches this cleanup. Unregistering stops the Application from keeping this
    // callback, and the activity it captures, alive.
    dialog.setOnDismissListener(d -> {
      player.release();
      activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
    });
    dialog.setContentView(root);
    dialog.show();
    Window w = dialog.getWindow();
    if (w != null) {
      w.setBackgroundDrawableResource(android.R.color.transparent);
      w.setGravity(Gravity.BOTTOM);
      // The height is the smaller of 510 dp and 88% of the display height, with a transparent
      // window so only root's own background shows.
      w.setLayout(-1, Math.min(dp(activity, 510),
          (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88f)));
    }
    // Registered only after the dialog is shown, and the player is prepared last, once the surface
    // and listeners are attached.
    activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    player.prepare();
  }

  private static int dp(Activity a, float v) { return Design.dp(a, v); }
  private RoundVideoReview() {
    // Static helper component.
  }
}
