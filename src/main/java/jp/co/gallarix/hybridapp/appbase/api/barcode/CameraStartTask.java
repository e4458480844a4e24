package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.widget.RelativeLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;

import camerax.CameraLog;
import camerax.CameraRuntime;
import camerax.RuntimeConfig;

import cameraview.CameraPreviewView;

import capture.ProviderInitFunction;

import checks.Validation;

import compat.ContextExecutors;

import executors.CameraExecutors;

import futures.ListenableResult;

import futureutils.ChainedFuture;
import futureutils.FunctionAdapter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Builds the preview and optional overlay inside the container, then obtains the CameraX provider
 * asynchronously. Binding is completed by BarcodeStartTask on the main executor once the provider
 * is ready.
 */
public final class CameraStartTask implements Runnable {
    public final Barcode barcode;
    public final int leftMargin;
    public final int topMargin;
    public final int viewWidth;
    public final int previewWidth;
    public final int viewHeight;
    public final int previewHeight;
    public final RelativeLayout container;
    public final String overlayName;
    public final int overlayColor;
    public final double cornerRadiusDp;
    public final double density;
    public final boolean enableFocusTap;
    public final boolean enableTorch;
    public final String metadataKey;

    public CameraStartTask(Barcode barcode, int leftMargin, int topMargin, int viewWidth, int previewWidth, int viewHeight, int previewHeight, RelativeLayout container, String overlayName, int overlayColor, double cornerRadiusDp, double density, boolean enableFocusTap, boolean enableTorch, String metadataKey) {
        this.barcode = barcode;

        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.viewWidth = viewWidth;
        this.previewWidth = previewWidth;
        this.viewHeight = viewHeight;
        this.previewHeight = previewHeight;

        this.container = container;
        this.overlayName = overlayName;
        this.overlayColor = overlayColor;
        this.cornerRadiusDp = cornerRadiusDp;
        this.density = density;
        this.enableFocusTap = enableFocusTap;
        this.enableTorch = enableTorch;
        this.metadataKey = metadataKey;
    }

    @Override
    public final void run() {

        final Executor executor = ContextExecutors.mainExecutor(barcode.context);

        // Setup the previewView.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        // The margins place the preview at the requested rectangle. Example: viewWidth 1080,
        // leftMargin 40 and previewWidth 1000 give rightMargin 40.
        lp.rightMargin = viewWidth - (leftMargin + previewWidth);
        lp.bottomMargin = viewHeight - (topMargin + previewHeight);
        barcode.previewView = new CameraPreviewView(barcode.context);
        barcode.previewView.setScaleType(CameraPreviewView.ScaleMode.FILL_CENTER);
        container.addView(barcode.previewView, lp);

        if (overlayName != null) {
            // The corner radius is converted from dp to pixels. Example: 8 dp at density 2.625
            // gives 21 px.
            barcode.overlayView = new Barcode.OverlayView(barcode.context, overlayColor, (float)(cornerRadiusDp * density));
            // The overlay uses the same layout params, so it exactly covers the preview.
            container.addView(barcode.overlayView, lp);
        } else {
            // Without an overlay name no boxes are drawn, because every overlay update checks for
            // null.
            barcode.overlayView = null;
        }

        // Obtain the camera provider.
        final ProcessCameraProvider providerInstance = ProcessCameraProvider.d_4;
        final Object runtimeLock = CameraRuntime.LOCK;
        Validation.checkNotNull(barcode.context, "Context must not be null.");
        ListenableResult cameraFuture;
        // Under the runtime lock, an existing camera instance is reused. One that completed with a
        // failure is shut down and initialised again.
        synchronized (CameraRuntime.LOCK) {
            final boolean configured = CameraRuntime.configProvider != null;
            cameraFuture = CameraRuntime.currentInstanceFuture();
            if (cameraFuture.isDone()) {
                try {
                    // The future is already done, so this get() does not block.
                    cameraFuture.get();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Unexpected thread interrupt. Should not be possible since future is already complete.",
                            e);
                } catch (ExecutionException e) {
                    // A failed instance is shut down and initialised again below.
                    CameraRuntime.shutdownInstance();
                    cameraFuture = null;
                }
            }
            if (cameraFuture == null) {
                // The configuration provider is looked up only once; later calls reuse the stored
                // one.
                if (!configured) {
                    final RuntimeConfig.Provider provider = CameraRuntime.findConfigProvider(barcode.context);
                    if (provider == null) {
                        throw new IllegalStateException("CameraX is not configured properly. The most likely cause is you did not include a default implementation in your build such as 'camera-camera2'.");
                    }
                    Validation.checkState(CameraRuntime.configProvider == null,
                            "CameraX has already been configured. To use a different configuration, shutdown() must be called.");
                    CameraRuntime.configProvider = provider;
                    final Integer minLogLevel = provider.getCameraXConfig().getOption(RuntimeConfig.MIN_LOG_LEVEL_OPTION, null);
                    if (minLogLevel != null) {
                        CameraLog.minLogLevel = minLogLevel;
                    }
                }
                CameraRuntime.initialize(barcode.context);
                cameraFuture = CameraRuntime.currentInstanceFuture();
            }
        }
        final ProviderInitFunction initFunction = new ProviderInitFunction(barcode.context);
        final Executor directExecutor = CameraExecutors.directExecutor();
        final FunctionAdapter adapter = new FunctionAdapter(initFunction);
        final ChainedFuture futureChain = new ChainedFuture<>(adapter, cameraFuture);
        // The init function runs directly on whichever thread completes the instance future. The
        // start task runs on the main executor because it touches views.
        cameraFuture.addListener(futureChain, directExecutor);
        futureChain.resultFuture.addListener(new BarcodeStartTask(barcode, futureChain, executor, barcode.context, enableFocusTap, enableTorch, metadataKey), executor);
    }
}
