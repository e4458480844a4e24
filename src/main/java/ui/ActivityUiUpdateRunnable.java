/*
 * Sets or clears FLAG_SECURE on the activity's window according to secure, packaged as a Runnable
 * to be run on the UI thread.
 */
package ui;

import android.view.WindowManager;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

/**
 * Applies the secure-URL rule to the activity's window: a page that matches a secureUrl rule is
 * shown with FLAG_SECURE, so it is kept out of screenshots and the recent-apps preview.
 */
public final class ActivityUiUpdateRunnable implements Runnable {
    public final BaseActivity activity;
    public final boolean secure;

    public ActivityUiUpdateRunnable(BaseActivity activity, boolean secure) {
        this.activity = activity;
        this.secure = secure;
    }

    @Override
    public void run() {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            // Clearing runs for every page that is not secure, so a flag set by an earlier page
            // does not carry over.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
