/*
 * Runnable with two routes chosen by kind. Kind 0 displays contents through
 * BaseActivity.showContents. Kind 1, or any other value, attaches or reloads the ContentsFragment
 * according to activity.contentsState. The second route both reads and sets contentsState, so the
 * order in which such runnables run decides which load takes effect.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class ContentLoadRunnable implements Runnable {
    public final @Nullable
    String url;
    public final @NonNull Object target;
    public final int kind;

    /**
     * Kind 0 shows the contents on the activity that owns the contents update callback.
     */
    public ContentLoadRunnable(final @NonNull BaseActivity activity, final @Nullable String url, int kind) {
        this.kind = kind;
        this.target = activity;
        this.url = url;
    }

    /**
     * This constructor fixes kind 1, the fragment-loading route.
     */
    public ContentLoadRunnable(final @NonNull BaseActivity target, final @Nullable String url) {
        this.kind = 1;
        this.target = target;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final BaseActivity activity = (BaseActivity) target;
                String url = this.url;

                activity.showContents(url);
                break;
            }
            case 1:
            default: {
                BaseActivity activity = (BaseActivity) target;
                String url = this.url;
                int ordinal = activity.contentsState.ordinal();

                // Contents are loaded only in the states with ordinals 3 and 4.
                if (ordinal == 3 || ordinal == 4) {
                    ContentsFragment contentsFragment = activity.getContentsFragment();

                    // First load: a new fragment is created and gets the URL through its arguments
                    // instead of loading it directly.
                    if (null == contentsFragment) {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        ContentsFragment cf = new ContentsFragment();
                        Bundle bundle = new Bundle();

                        // A null url leaves the key out of the bundle.
                        if (url != null) {
                            bundle.putString("BUNDLE_KEY_LOAD_URL", url);
                        }

                        cf.setArguments(bundle);
                        // The fragment fills the activity's content view and is tagged with its
                        // class name. commit only schedules the transaction, so the fragment is
                        // not attached when this method returns.
                        transaction.add(android.R.id.content, cf, ContentsFragment.class.getName());
                        transaction.commit();
                    }
                    else if (BaseActivity.ContentsState.READY == activity.contentsState && null != contentsFragment.webView) {
                        contentsFragment.initialUrl = url;
                        contentsFragment.loadInitialUrl();
                    }

                    // Set in every branch inside the state check, even when an existing fragment
                    // was not reloaded.
                    activity.contentsState = BaseActivity.ContentsState.CONTENTS_LOADED;
                }
                break;
            }
        }
    }

}
