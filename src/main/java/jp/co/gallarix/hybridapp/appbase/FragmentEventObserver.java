/*
 * LiveData observer that forwards a Boolean change to the fragment's apiBridge as a script event.
 * Mode 0 turns keyboard visibility into "keyboardshown" or "keyboardhidden". Mode 1, or any other
 * value, turns connectivity into "online" or "offline".
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

public final class FragmentEventObserver implements Observer {
    public final ContentsFragment fragment;
    public final int mode;

    public FragmentEventObserver(final ContentsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object object) {
        switch (mode) {
            case 0: {
                final ContentsFragment fragment = this.fragment;
                final Boolean isShown = (Boolean) object;

                // Changes that arrive before apiBridge is set are dropped, not queued.
                if (null != fragment.apiBridge) {
                    fragment.apiBridge.dispatchEvent(isShown ? "keyboardshown" : "keyboardhidden", null);
                }
                break;
            }
            case 1:
            default: {
                final ContentsFragment fragment = this.fragment;
                final Boolean isOnline = (Boolean) object;

                if (null != fragment.apiBridge) {
                    fragment.apiBridge.dispatchEvent(isOnline ? "online" : "offline", null);
                }
                break;
            }
        }
    }
}
