package jp.co.gallarix.hybridapp.appbase;

import ui.ActivityUiUpdateRunnable;

/**
 * Runnable that applies the given URL to the activity, sets the requested orientation and then posts a UI update
 * to the UI thread.
 */
public final class OrientationUpdateRunnable implements Runnable {
    public final BaseActivity activity;
    public final String url;
    public final int orientation;
    public final boolean secure;

    public OrientationUpdateRunnable(final BaseActivity activity, final String url, int orientation, boolean secure) {
        this.activity = activity;
        this.url = url;
        this.orientation = orientation;
        this.secure = secure;
    }

    @Override
    public final void run() {
        final BaseActivity activity = this.activity;
        final String url = this.url;
        final int orientation = this.orientation;
        final boolean secure = this.secure;

        // The steps run in order: system bars, then orientation, then the UI update. runOnUiThread
        // runs the update at once when already on the UI thread, and posts it otherwise.
        activity.applySystemBars(url);

        activity.setRequestedOrientation(orientation);

        activity.runOnUiThread(new ActivityUiUpdateRunnable(activity, secure));
    }
}
