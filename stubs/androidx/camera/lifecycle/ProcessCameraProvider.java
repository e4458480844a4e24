// Stand-in for CameraX (camera-lifecycle), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's camera provider. The stand-in has one camera, facing back; binding its use cases
 * starts them (frames: see ImageAnalysis) until unbindAll or until the lifecycle is destroyed.
 * Call it on the main thread.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> boundUseCases = new ArrayList<>();
    private LifecycleOwner owner;
    private BackCamera camera;
    private final LifecycleEventObserver destroyObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbindAll();
        }
    };

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null.");
        }
        return new DoneFuture<>(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCaseGroup useCaseGroup) {
        final Integer lensFacing = cameraSelector.getLensFacing();
        if (lensFacing != null && lensFacing != CameraSelector.LENS_FACING_BACK) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        if (owner != null && owner != lifecycleOwner) {
            // The one camera goes to the lifecycle that binds last.
            unbindAll();
        }
        if (owner == null) {
            owner = lifecycleOwner;
            camera = new BackCamera();
            owner.getLifecycle().addObserver(destroyObserver);
        }
        // Attaches each new use case at once, whatever state the lifecycle is in; CameraX runs
        // bound use cases only while the lifecycle is at least STARTED and stops them on stop.
        for (UseCase useCase : useCaseGroup.getUseCases()) {
            if (!boundUseCases.contains(useCase)) {
                boundUseCases.add(useCase);
                useCase.attachToCamera(owner);
            }
        }
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.detachFromCamera();
        }
        boundUseCases.clear();
        if (owner != null) {
            owner.getLifecycle().removeObserver(destroyObserver);
            owner = null;
            camera = null;
        }
    }

    /** The back camera: zoom 1x to {@value #MAX_ZOOM}x; focusing on a still picture succeeds at once. */
    private static final class BackCamera implements Camera, CameraControl, CameraInfo {
        static final float MIN_ZOOM = 1f;
        static final float MAX_ZOOM = 8f;

        private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new Zoom(MIN_ZOOM));

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            // Clamps to 1..8 in this stub, so 12 gives 8 and 0.5 gives 1; CameraX instead fails
            // the returned future with IllegalArgumentException for a ratio out of range and
            // leaves the zoom as it was.
            final Zoom zoom = new Zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio)));
            if (Looper.myLooper() == Looper.getMainLooper()) {
                zoomState.setValue(zoom);
            } else {
                zoomState.postValue(zoom);
            }
            return new DoneFuture<>(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            // Ignores the action and completes at once; CameraX drives the lens and can report
            // that focusing did not succeed.
            return new DoneFuture<>(new FocusMeteringResult());
        }
    }

    private static final class Zoom implements ZoomState {
        private final float ratio;

        Zoom(float ratio) {
            this.ratio = ratio;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }
    }
}
