/*
 * Hold-to-record round video: a wrapper that forwards every control call unchanged to a
 * CameraXRoundVideoPoc and passes that recorder's four callbacks on to the caller's listener. All
 * recording state and file handling stay inside that recorder.
 */
package ru.selvilor.app;

import android.app.Activity;

import java.io.File;

/** Hold-to-record round video capture delegated to CameraX. */
public final class RoundVideoHoldRecorder {
  public interface Listener {
    void onStarted();
    void onReady(File file, long duration);
    void onCancelled();
    void onError(String message);
  }

  private final CameraXRoundVideoPoc cameraX;

  /**
   * The listener may be null. Each callback checks it separately, so events are simply dropped
   * when there is none.
   */
  public RoundVideoHoldRecorder(Activity activity, Listener listener) {
    cameraX = new CameraXRoundVideoPoc(activity,
        new CameraXRoundVideoPoc.Listener() {
          @Override public void onStarted() {
            if (listener != null) listener.onStarted();
          }

          @Override public void onReady(File file, long duration) {
            if (listener != null) listener.onReady(file, duration);
          }

          @Override public void onCancelled() {
            if (listener != null) listener.onCancelled();
          }

          @Override public void onError(String message) {
            if (listener != null) listener.onError(message);
          }
        });
  }

  /**
   * start, stopForReview, handleTouchPoint, file, durationMs, discard and cancel return or act
   * exactly as the wrapped recorder does.
   */
  public void start() { cameraX.start(); }
  public void stopForReview() { cameraX.stopForReview(); }
  public void handleTouchPoint(float x, float y, boolean move) { cameraX.handleTouchPoint(x, y, move); }
  public File file() { return cameraX.file(); }
  public long durationMs() { return cameraX.durationMs(); }
  public void discard() { cameraX.discard(); }
  public void cancel() { cameraX.cancel(); }
}
