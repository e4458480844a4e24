package capture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import appcontext.ContextHelper;
import camerax.CameraRuntime;
import cameracore.CameraRegistry;
import cameracore.ManagedSurface;
import cameracore.ProcessorSurface;
import cct.CctBackend;
import completion.FutureAdapter;
import concurrent.AsyncResult;
import encoders.EncodeException;
import eventstore.EventStore;
import eventstore.StoreOperation;
import executors.ExecutorProvider;
import functional.Transform;
import futureutil.FutureChains;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jsonencoding.JsonEncoder;
import model.LogBatch;
import model.ResponseParser;
import model.ServerResponse;
import preview.CameraPreview;
import preview.StreamStateObserver;
import preview.TextureRenderer;
import runtime.DeliveryContext;
import scheduling.StartupScheduler;
import sync.Guard;
import tasks.PendingTask;
import tasks.TaskListener;
import transport.Encoding;
import util.Diagnostics;

import org.json.JSONObject;

/**
 * Shared callback implementation; {@code kind} selects the target type and the behaviour of each method.
 */
public final class CallbackDispatcher implements androidx.lifecycle.p_2, Transform, FutureAdapter.Resolver, androidx.camera.core.k_2.h_2.b_2,
        Guard.CriticalBlock, EventStore.Query, ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod, TaskListener {
    /**
     * Each constructor fixes kind, and every method casts target by it. Calling a method with a
     * different kind fails with a ClassCastException.
     */
    public final int kind;
    public final Object target;

    /**
     * Handles kinds 1, 8, 9, 11 and 16. Any other kind falls to the default branch, which expects
     * a Map target and a Cursor source.
     */
    @Override
    public Object apply(Object source) {
        try {
            switch (kind) {
                case 1: {
                    ProcessingSession session = (ProcessingSession) this.target;
                    CaptureSession captureSession = (CaptureSession) session.captureSession;
                    // The session must be SESSION_INITIALIZED, and every surface in its config
                    // must be a ProcessorSurface.
                    Diagnostics.checkState(session.state == ProcessingSession.State.SESSION_INITIALIZED, "Invalid state state:" + session.state);
                    List<ManagedSurface> surfaces = session.sessionConfig.getSurfaces();
                    ArrayList processorSurfaces = new ArrayList();
                    for (ManagedSurface surface : surfaces) {
                        Diagnostics.checkState(surface instanceof ProcessorSurface, "Surface must be SessionProcessorSurface");
                        processorSurfaces.add((ProcessorSurface) surface);
                    }
                    session.requestProcessor = new RequestProcessor(captureSession, processorSurfaces);
                    session.sessionProcessor.onCaptureSessionStart(session.requestProcessor);
                    // The state is advanced first, then the config and capture request queued
                    // before the session started are replayed.
                    session.state = ProcessingSession.State.ON_CAPTURE_SESSION_STARTED;
                    androidx.camera.core.impl.w_2 pendingConfig = session.pendingConfig;
                    if (pendingConfig != null) {
                        session.applySessionConfig(pendingConfig);
                    }
                    if (session.pendingCaptureConfig != null) {
                        List captureConfigs = Arrays.asList(session.pendingCaptureConfig);
                        // Cleared before issuing, so the queued capture config is sent only once.
                        session.pendingCaptureConfig = null;
                        session.issueCaptureRequests(captureConfigs);
                    }
                    return null;
                }

                case 8: {
                    Context context = (Context) target;
                    CameraRuntime cameraRuntime = (CameraRuntime) source;
                    // This provider is a single static instance, updated in place and returned.
                    androidx.camera.lifecycle.b_2 provider = androidx.camera.lifecycle.b_2.d_4;
                    provider.b = cameraRuntime;
                    provider.c = ContextHelper.resolve(context);
                    return provider;
                }

                case 9: {
                    StreamStateObserver observer = (StreamStateObserver) this.target;
                    observer.updateStreamState(CameraPreview.StreamingState.STREAMING);
                    return null;
                }

                case 11: {
                    CctBackend backend = (CctBackend) this.target;
                    CctBackend.HttpRequest request = (CctBackend.HttpRequest) source;
                    Objects.requireNonNull(backend);
                    Diagnostics.logFormat("CctTransportBackend", "Making request to: %s", request.url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) request.url.openConnection();
                    // 30000 ms connect timeout; the read timeout comes from the backend.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(backend.readTimeout);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed here. A 301, 302 or 307 is returned with its
                    // Location URL so the caller can retry.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", new Object[]{"3.0.0"}));
                    // The JSON body is sent gzip-compressed, matching the GZIPOutputStream below.
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    String apiKey = request.apiKey;
                    if (apiKey != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
                    }
                    try {
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        // The gzip stream is closed before the connection stream so the gzip
                        // trailer is written first. A failure while closing is added as suppressed
                        // to the original error.
                        try {
                            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                            try {
                                JsonEncoder encoder = (JsonEncoder) backend.encoder;
                                LogBatch body = request.body;
                                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                                encoder.encode(body, bufferedWriter);
                            } catch (Throwable encodeError) {
                                try {
                                    gzipOutputStream.close();
                                } catch (Throwable closeError) {
                                    encodeError.addSuppressed(closeError);
                                }
                                throw encodeError;
                            }
                            gzipOutputStream.close();
                        } catch (Throwable streamError) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable closeError) {
                                    streamError.addSuppressed(closeError);
                                }
                            }
                            throw streamError;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (ConnectException | UnknownHostException e) {
                        Diagnostics.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
                        return new CctBackend.HttpResponse(500, null, 0);
                    } catch (EncodeException | IOException e2) {
                        Diagnostics.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e2);
                        return new CctBackend.HttpResponse(400, null, 0);
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    Diagnostics.log("CctTransportBackend", "Status Code: " + responseCode);
                    Diagnostics.log("CctTransportBackend", "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"));
                    Diagnostics.log("CctTransportBackend", "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"));
                    if (!(responseCode == 302 || responseCode == 301 || responseCode == 307)) {
                        // Any other non-200 status is returned as is, with no body parsed.
                        if (responseCode != 200) {
                            return new CctBackend.HttpResponse(responseCode, null, 0);
                        }
                        try (InputStream connectionStream = httpURLConnection.getInputStream();
                             InputStream inputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
                                     ? new GZIPInputStream(connectionStream) : connectionStream) {
                            // The wait the server asks for before the next request is taken from
                            // the parsed response.
                            long waitMillis = ((ServerResponse) ResponseParser.parse(new BufferedReader(new InputStreamReader(inputStream)))).nextRequestWaitMillis;
                            return new CctBackend.HttpResponse(responseCode, null, waitMillis);
                        }
                    } else {
                        return new CctBackend.HttpResponse(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0);
                    }
                }

                case 16: {
                    String statement = (String) target;
                    SQLiteDatabase database = (SQLiteDatabase) source;
                    Encoding encoding = EventStore.ENCODING;
                    database.compileStatement(statement).execute();
                    // After the given statement runs, events with 16 or more attempts are deleted.
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                    return null;
                }

                default:
                    // Groups metadata rows by event id: column 0 is the id, 1 the key, 2 the
                    // value. A set is created the first time an id is seen.
                    Map map = (Map) target;
                    Cursor cursor = (Cursor) source;
                    Encoding encoding = EventStore.ENCODING;
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        Set set = (Set) map.get(Long.valueOf(id));
                        if (set == null) {
                            set = new HashSet();
                            map.put(Long.valueOf(id), set);
                        }
                        String key = cursor.getString(1);
                        String value = cursor.getString(2);
                        set.add(new EventStore.Metadata(key, value, null));
                    }
                    return null;
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from the branches unchanged, since apply declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Opens the app's notification settings. The context must be an Activity. On API 26 and later
     * the notification settings screen is used, otherwise the app details screen.
     */
    @Override
    public boolean invoke(String callId) {
        ApiExecutor executor = (Notification) this.target;
        Context context = executor.context;
        Activity activity = (Activity) context;
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
        // These extras are added on every API level, along with the API 26 package extra.
        intent.putExtra("app_package", packageName).putExtra("app_uid", applicationContext.getApplicationInfo().uid);
        try {
            activity.startActivity(intent);
            executor.fireEvent(callId);
            return true;
        } catch (ActivityNotFoundException notFound) {
            executor.fail(callId, null);
            return true;
        }
    }

    /**
     * Stores the completer on the target and returns a label describing the future. Kinds 4, 5 and
     * 6 store it under the target's own lock.
     */
    @Override
    public Object attachCompleter(FutureAdapter.Completer completer) {
        switch (kind) {
            case 2: {
                StreamingSession streamingSession = (StreamingSession) this.target;
                streamingSession.streamingCompleter = completer;
                return "StartStreamingFuture[session=" + streamingSession + "]";
            }

            case 4: {
                androidx.camera.core.t_2 imageReader = (androidx.camera.core.t_2) this.target;
                synchronized (imageReader.a) {
                    imageReader.k = completer;
                }
                return "ProcessingImageReader-close";
            }

            case 5: {
                CameraRegistry registry = (CameraRegistry) this.target;
                synchronized (registry.lock) {
                    registry.deinitCompleter = completer;
                }
                return "CameraRepository-deinit";
            }

            case 6: {
                ManagedSurface surface = (ManagedSurface) this.target;
                synchronized (surface.lock) {
                    surface.terminationCompleter = completer;
                }
                return "DeferrableSurface-termination(" + surface + ")";
            }

            case 7: {
                AsyncResult future = (AsyncResult) this.target;
                FutureChains.propagate(false, future, FutureChains.IDENTITY, completer, ExecutorProvider.directExecutor());
                return "nonCancellationPropagating[" + future + "]";
            }

            // Kind 10: the renderer's frameCompleter receives the completer.
            default:
                ((TextureRenderer) this.target).frameCompleter.set(completer);
                return "textureViewImpl_waitForNextFrame";
        }
    }

    /**
     * On success the token is passed with a null exception. Otherwise the token is null and the
     * task's exception is passed.
     */
    @Override
    public void onTokenResult(PendingTask task) {
        boolean successful = task.isSuccessful();
        ((FirebaseMessagingPlugin.OnGetTokenListener) this.target).onGetToken(successful ? (String) task.getResult() : null, successful ? null : task.getException());
    }

    /**
     * Kind 12 runs the store operation and returns its result. Other kinds reschedule every active
     * delivery context.
     */
    @Override
    public Object execute2() {
        switch (kind) {
            case 12:
                return ((StoreOperation) this.target).perform();
            default:
                for (DeliveryContext deliveryContext : ((StartupScheduler) this.target).store.loadActiveContexts()) {
                    ((StartupScheduler) this.target).scheduler.schedule(deliveryContext, 1);
                }
                return null;
        }
    }

    public CallbackDispatcher(Context target) {
        kind = 8;
        this.target = target;
    }

    public CallbackDispatcher(androidx.camera.core.k_2 target) {
        kind = 3;
        this.target = target;
    }

    public CallbackDispatcher(androidx.camera.core.t_2 target) {
        kind = 4;
        this.target = target;
    }

    public CallbackDispatcher(StreamStateObserver target) {
        kind = 9;
        this.target = target;
    }

    public CallbackDispatcher(TextureRenderer target) {
        kind = 10;
        this.target = target;
    }

    public CallbackDispatcher(String target) {
        kind = 16;
        this.target = target;
    }

    public CallbackDispatcher(Map target) {
        kind = 17;
        this.target = target;
    }

    public CallbackDispatcher(Contents target) {
        kind = 18;
        this.target = target;
    }

    public CallbackDispatcher(Image target) {
        kind = 19;
        this.target = target;
    }

    public CallbackDispatcher(Notification target) {
        kind = 20;
        this.target = target;
    }

    public CallbackDispatcher(FirebaseMessagingPlugin.OnGetTokenListener target) {
        kind = 21;
        this.target = target;
    }

    public CallbackDispatcher(AsyncResult target) {
        kind = 7;
        this.target = target;
    }

    public CallbackDispatcher(ProcessingSession target) {
        kind = 1;
        this.target = target;
    }

    public CallbackDispatcher(StreamingSession target) {
        kind = 2;
        this.target = target;
    }

    public CallbackDispatcher(StateSource.Listener target) {
        kind = 0;
        this.target = target;
    }

    public CallbackDispatcher(CctBackend target) {
        kind = 11;
        this.target = target;
    }

    public CallbackDispatcher(CameraRegistry target) {
        kind = 5;
        this.target = target;
    }

    public CallbackDispatcher(ManagedSurface target) {
        kind = 6;
        this.target = target;
    }

    public CallbackDispatcher(StartupScheduler target) {
        kind = 13;
        this.target = target;
    }

    public CallbackDispatcher(StoreOperation target) {
        kind = 12;
        this.target = target;
    }

    /**
     * Kind 18 routes to Contents and any other kind to Image. Both always return true.
     */
    @Override
    public boolean invokeWithArgs(String callId, JSONObject args) {
        switch (kind) {
            case 18:
                Contents.onContentsCall((Contents) target, callId, args);
                return true;
            default:
                Image.onImageCall((Image) target, callId, args);
                return true;
        }
    }

    /**
     * Kind 0: forwards each value to the listener.
     */
    @Override
    public void g(Object value) {
        ((StateSource.Listener) this.target).onChanged(value);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
