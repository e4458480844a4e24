/*
 * On each global layout pass, measures how much of the root view lies below the window's visible
 * frame. It then publishes a shown or hidden Boolean to activity.keyboardVisibilityLiveData, which
 * observers of that LiveData receive.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

/**
 * Listener for determining keyboard visibility.
 * The keyboard is treated as shown when it covers more than 15% of the root view height.
 *
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final @NonNull
    BaseActivity activity;

    public KeyboardVisibilityListener(final @NonNull BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        BaseActivity activity = this.activity;
        View contentView = activity.findViewById(android.R.id.content);

        // Without a content view, nothing is published.
        if (contentView != null) {
            final Rect r = new Rect();

            contentView.getWindowVisibleDisplayFrame(r);

            final int screenHeight = contentView.getRootView().getHeight();
            // Example: root height 2000 with visible bottom 1200 gives 800, above 300, so shown.
            // Visible bottom 1900 gives 100, so hidden.
            final int keypadHeight = screenHeight - r.bottom;
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // The value is only updated while an input method is active and accepting text.
            // Otherwise the last published value stays.
            if (null != imm && imm.isActive() && imm.isAcceptingText()) {
                boolean isKeyboardShown = (keypadHeight > screenHeight * 0.15F);
                activity.keyboardVisibilityLiveData.setValue(isKeyboardShown);
            }
        }
    }
}
