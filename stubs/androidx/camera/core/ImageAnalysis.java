// Stand-in for CameraX (camera-core), which Maven Central does not serve; the camera is a device.
// Only what the app calls; see README "Stand-ins".
package androidx.camera.core;

import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * The analysis use case. While bound and its lifecycle is started, the stand-in camera shows the
 * picture file named by the system property {@value #FRAMES_PROPERTY} (read when bound; no frames
 * without it) and hands a frame of it to the analyzer on the analyzer's executor about every
 * {@value #FRAME_INTERVAL_MS} ms, the next only after the previous one is closed.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** The setting that names the picture the stand-in camera sees. */
    public static final String FRAMES_PROPERTY = "camera.frames";
    static final long FRAME_INTERVAL_MS = 100;

    /** Receives the frames. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private Thread camera;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized void attachToCamera(LifecycleOwner owner) {
        detachFromCamera();
        // Frames come from this picture, read once per bind, where CameraX takes them from the
        // device camera. Changing the property takes effect only at the next attach.
        final PictureFrame.Picture picture = PictureFrame.Picture.read(System.getProperty(FRAMES_PROPERTY));
        if (picture == null) {
            return;
        }
        camera = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(FRAME_INTERVAL_MS);
                    final Executor executor = this.executor;
                    final Analyzer analyzer = this.analyzer;
                    if (executor == null || analyzer == null
                            || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        continue;
                    }
                    final PictureFrame frame = new PictureFrame(picture);
                    executor.execute(() -> analyzer.analyze(frame));
                    // This stub's thread blocks here until the analyzer closes the frame. A frame
                    // never closed stops the stream until detach interrupts the wait.
                    frame.awaitClose();
                }
            } catch (InterruptedException | RejectedExecutionException e) {
                // Unbound, or the executor is gone: the camera stops.
            }
        }, "camera frames");
        camera.setDaemon(true);
        camera.start();
    }

    @Override
    public synchronized void detachFromCamera() {
        if (camera != null) {
            camera.interrupt();
            camera = null;
        }
    }

    public static final class Builder {
        /** The stand-in hands on a frame only after the previous one is closed. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        /** The stand-in's frames keep the picture's own size. */
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
