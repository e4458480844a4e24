/*
 * Cancel listener for a dialog shown while the activity checks the GMS security provider.
 * Cancelling it resets contentsState to INIT and restarts content preparation.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

public final class GmsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final @NonNull
    BaseActivity activity;
    public final @NonNull
    IGooglePlayServicesPlugin playServicesPlugin;

    public GmsDialogCancelListener(final @NonNull BaseActivity activity, final @NonNull IGooglePlayServicesPlugin googlePlayServicesPlugin) {
        this.activity = activity;
        this.playServicesPlugin = googlePlayServicesPlugin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel in any other state does nothing, so a late cancel cannot restart preparation
        // after the check has moved on.
        if (BaseActivity.ContentsState.CHECKING_GMS_SECURITY_PROVIDER_INSTALLED == activity.contentsState) {
            // The state is reset before prepareContents so preparation starts again from INIT.
            activity.contentsState = BaseActivity.ContentsState.INIT;
            activity.prepareContents();
        }
    }
}
