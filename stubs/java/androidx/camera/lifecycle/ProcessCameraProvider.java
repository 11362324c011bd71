package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), a device: the
 * cameras are the platform CameraManager's, told apart by lens facing; use cases bound to an
 * owner are unbound when it is destroyed. Must be used on the main thread, as in CameraX.
 */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;
    private final Context context;
    private final Map<UseCase, LifecycleOwner> bound = new HashMap<>();

    private ProcessCameraProvider(Context context) { this.context = context; }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) instance = new ProcessCameraProvider(context.getApplicationContext());
        return Futures.immediateFuture(instance);
    }

    public boolean hasCamera(CameraSelector selector) {
        try {
            CameraManager cameras = context.getSystemService(CameraManager.class);
            for (String id : cameras.getCameraIdList()) {
                Integer facing = cameras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == selector.getLensFacing()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found");
        if (!bound.containsValue(owner)) owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) bound.entrySet().removeIf(e -> { if (e.getValue() != source) return false; e.getKey().attach(null); return true; });
        });
        // A use case already bound to another owner is moved to this one, where CameraX throws
        // IllegalStateException.
        for (UseCase useCase : useCases) { useCase.attach(owner); bound.put(useCase, owner); }
    }

    public void unbindAll() {
        for (UseCase useCase : bound.keySet()) useCase.attach(null);
        bound.clear();
    }
}
