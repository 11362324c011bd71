/*
 * Shows a chat video full screen in a dialog with a player, share, forward, save and close
 * buttons. It parses the media descriptor from the message, stops voice and round-video playback,
 * builds the player from the message, descriptor and optional plain file, then shows the dialog
 * and only then starts playback. A polling runnable and an activity lifecycle callback both end in
 * dialog.dismiss(). The dismiss listener does all cleanup: it stops polling, detaches and releases
 * the player, deletes the plain file and unregisters the callback.
 */
package ru.selvilor.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ChatMediaViewer {
  static void showVideo(Activity a, String threadId, JSONObject message, File plain, Consumer<JSONObject> sendToThread) {
    JSONObject media;
    try {
      // The descriptor is a JSON string kept inside the message. If the key is missing or does not
      // parse, a toast is shown and the method returns before any player or dialog exists.
      media = new JSONObject(message.getString("_secure_media_desc"));
    } catch (Exception ignored) {
      Toast.makeText(a, "Нет ключа видео", Toast.LENGTH_SHORT).show();
      return;
    }
    var prefs = Api.prefs(a);
    // User, server and session are captured once at open time, and the polling check compares
    // later reads against these values.
    String user = prefs.getString("user_id", "");
    String base = Api.base(a);
    String session = SecurePrefs.sessionStamp(a);
    // Other message playback is stopped first so it does not sound over the video.
    VoiceMessageView.stopPlayback();
    RoundVideoMessageView.stopPlayback();
    var dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
    var root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);
    root.setBackgroundColor(Color.BLACK);
    var title = new TextView(a);
    title.setText("Видео");
    title.setTextColor(Color.WHITE);
    title.setTextSize(16);
    title.setPadding(16, 12, 16, 12);
    root.addView(title);
    var playerView = new PlayerView(a);
    playerView.setUseController(true);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
    // The player is only built here; prepare and play wait until the dialog is shown and the
    // callbacks are registered.
    ExoPlayer player = MediaPlayback.create(a, message, media, plain);
    playerView.setPlayer(player);
    // Zero height with weight 1 lets the player fill the space between the title and the button
    // rows.
    root.addView(playerView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    var actions = new LinearLayout(a);
    var share = new Button(a);
    var forward = new Button(a);
    var save = new Button(a);
    share.setText("Поделиться");
    forward.setText("В Маяк");
    // From API 29 the save button is labelled as saving to the gallery; older versions get a
    // generic save label.
    save.setText(Build.VERSION.SDK_INT >= 29 ? "В галерею" : "Сохранить…");
    for (Button button : new Button[]{share, forward, save}) {
      button.setAllCaps(false);
      button.setMinHeight(Design.dp(a, 48));
      actions.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    root.addView(actions);
    share.setOnClickListener(view -> MediaExport.share(a, threadId, message));
    save.setOnClickListener(view -> MediaExport.save(a, threadId, message));
    forward.setOnClickListener(view -> {
      // Dismissing first releases the player and deletes the plain file before the message is
      // handed on. A null sendToThread just closes the viewer.
      dialog.dismiss();
      if (sendToThread != null) sendToThread.accept(message);
    });
    var close = new Button(a);
    close.setText("Закрыть");
    close.setMinHeight(Design.dp(a, 48));
    root.addView(close);
    close.setOnClickListener(view -> dialog.dismiss());
    player.addListener(new Player.Listener() {
      @Override
      public void onPlayerError(PlaybackException error) {
        // A playback error only replaces the title text; the dialog stays open so the user can
        // still save or close.
        title.setText("Видео не удалось загрузить. Закройте и откройте снова или сохраните файл.");
      }
    });
    var main = new Handler(Looper.getMainLooper());
    // Закрываем просмотр, если сменились пользователь, сервер или сессия.
    Runnable check = new Runnable() {
      @Override
      public void run() {
        if (!dialog.isShowing()) return;
        if (!user.equals(Api.prefs(a).getString("user_id", ""))
            || !base.equals(Api.base(a))
            || !session.equals(SecurePrefs.sessionStamp(a))) {
          dialog.dismiss();
          return;
        }
        // The check reschedules itself every 500 ms. Once the dialog is no longer showing, the
        // next run returns without rescheduling.
        main.postDelayed(this, 500);
      }
    };
    Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle state) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {}
      // Only events for the owning activity count: pausing it pauses the video, and destroying it
      // closes the dialog.
      @Override public void onActivityPaused(Activity activity) { if (activity == a) player.pause(); }
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
      @Override public void onActivityDestroyed(Activity activity) {
        if (activity == a) dialog.dismiss();
      }
    };
    // Runs whichever path closes the dialog, including the close button, forward, the polling
    // check and activity destruction.
    dialog.setOnDismissListener(ignored -> {
      main.removeCallbacks(check);
      playerView.setPlayer(null);
      player.release();
      // plain is null when there is no separate file to remove.
      if (plain != null) plain.delete();
      a.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
    });
    dialog.setContentView(root);
    dialog.show();
    // The window is sized after show() so the dialog covers the whole screen.
    dialog.getWindow().setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    a.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    // The first check runs on a later pass of the main looper, after show() has returned.
    main.post(check);
    player.prepare();
    player.play();
  }
  private ChatMediaViewer() {}
}
