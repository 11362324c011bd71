package androidx.camera.video;

import androidx.camera.core.UseCase;

/**
 * Stand-in for CameraX's VideoCapture (androidx.camera:camera-video): the use case that feeds its
 * Recorder while bound and active. No frames flow, so rotation has nothing to turn.
 */
public final class VideoCapture<T extends Recorder> extends UseCase {
    private final T output;
    private VideoCapture(T output) { this.output = output; }

    public static <T extends Recorder> VideoCapture<T> withOutput(T output) {
        VideoCapture<T> capture = new VideoCapture<>(output);
        output.capture = capture;
        return capture;
    }

    public T getOutput() { return output; }
    public void setTargetRotation(int rotation) {}
}
