/*
 * Starts the app under Robolectric as the launcher would and runs its main looper until the
 * WebView has loaded a page; the API tests and StartApp use it this way. start builds and sets up
 * the launcher activity from the package's launch intent, then showContents polls through
 * idleUntil, cancelling a showing dialog if one comes first. loadedUrl reads the last load from
 * the WebView's shadow, and get fetches a URL with a plain HttpURLConnection. controller is static
 * and each start overwrites it.
 */
package jp.dalsafen.app.dalsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start under Robolectric: launches the launcher activity as Android would,
 * lets the loopers and background work run, and cancels the Google Play services dialog as a user
 * would (this host has no Google Play services).
 */
public final class AppHost {
    /** The controller of the activity that start() launched last. */
    public static ActivityController<? extends Activity> controller;

    private AppHost() {
    }

    /** Starts the launcher activity and waits until its WebView has loaded a URL. */
    public static BaseActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is taken from the launch intent, so start names no activity class
        // itself.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(launcher, intent).setup();
        BaseActivity activity = (BaseActivity) controller.get();
        showContents(activity);
        return activity;
    }

    /** Lets the activity's start run on: cancels the services dialog, waits for the page load. */
    public static void showContents(BaseActivity activity) {
        // Waits for whichever comes first, so a dialog shown before any load is seen and
        // cancelled.
        idleUntil(() -> gmsDialog() != null || loadedUrl(activity) != null);
        Dialog dialog = gmsDialog();
        if (dialog != null) {
            System.out.println("Google Play services dialog shown; cancelling it as a user would.");
            dialog.cancel();
        }
        idleUntil(() -> loadedUrl(activity) != null);
    }

    private static Dialog gmsDialog() {
        // This is the latest dialog of any kind, not only the services one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a dialog still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The URL the activity's WebView loaded last, or null. */
    public static String loadedUrl(BaseActivity activity) {
        ContentsFragment fragment = activity.getContentsFragment();
        // Before the fragment or its WebView exists, the answer is null, so idleUntil keeps
        // waiting.
        if (fragment == null || fragment.webView == null) {
            return null;
        }
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20000 ms, independent of Robolectric's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // idle() runs the tasks posted to the main thread; the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the tasks posted alongside the change that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An HTTP GET: the status code and the body. */
    public static Object[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the body is read from the error
            // stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
                in.close();
            }
            // For example {200, the page bytes}; the caller casts element 0 to an Integer and
            // element 1 to a byte[].
            return new Object[] {status, body.toByteArray()};
        } finally {
            connection.disconnect();
        }
    }
}
