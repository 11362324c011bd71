package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Stand-in for CameraX's UseCase (androidx.camera:camera-core): something bound to a camera for
 * the life of an owner. The camera runs for it while that owner is at least STARTED.
 */
public abstract class UseCase {
    private LifecycleOwner owner;

    /** Stand-in wiring: ProcessCameraProvider sets the owner on bind and clears it on unbind. */
    public final void attach(LifecycleOwner owner) { this.owner = owner; }

    public final boolean isActive() { return owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED); }
}
