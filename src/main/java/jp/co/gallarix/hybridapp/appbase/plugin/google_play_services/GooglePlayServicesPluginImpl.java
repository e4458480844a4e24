/*
 * Asks Google Play services' ProviderInstaller to update the device's security provider and
 * reports the result to a caller-supplied SecurityProviderUpdateListener.
 * requestSecurityProviderUpdate starts the asynchronous install. The inner InstallerListener later
 * turns ProviderInstaller's success and failure callbacks into three outcomes: success, a failure
 * the user can resolve, or a plain failure, each passing the outer plugin as its source. A
 * resolvable failure carries an error code that showErrorDialog can take to show Play services'
 * own resolution dialog. The lifecycle hooks do nothing.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin
{
    @Override
    public void requestSecurityProviderUpdate(Context context, SecurityProviderUpdateListener listener)
    {
        // A fresh wrapper per request ties each call's outcome to that call's own listener.
        InstallerListener installerListener = new InstallerListener(listener);
        // Callers must be on the UI thread; the check throws before any work starts.
        // Outcomes come back later through installerListener, not as a return value.
        ProviderInstaller.installIfNeededAsync(context, installerListener);
    }

    @Override
    public void onCreate(BaseApplication application)
    {
    }

    @Override
    public void onDestroy(BaseApplication application)
    {
    }

    public void showErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, requestCode, cancelListener);
    }

    public class InstallerListener implements ProviderInstaller.ProviderInstallListener
    {
        public SecurityProviderUpdateListener listener;

        public InstallerListener(SecurityProviderUpdateListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onProviderInstalled()
        {
            // A null listener is accepted, and the outcome is then dropped.
            if(listener != null)
            {
                listener.onUpdateSucceeded(GooglePlayServicesPluginImpl.this);
            }
        }

        @Override
        public void onProviderInstallFailed(int installationResult, Intent resolveIntent)
        {
            // Only codes that Play services marks as user-resolvable reach onResolvableError,
            // together with resolveIntent. Every other code becomes onUpdateFailed, which passes
            // no code on.
            if(GoogleApiAvailability.getInstance().isUserResolvableError(installationResult))
            {
                if(listener != null)
                {
                    listener.onResolvableError(GooglePlayServicesPluginImpl.this, installationResult, resolveIntent);
                }
            }
            else
            {
                if(listener != null)
                {
                    listener.onUpdateFailed(GooglePlayServicesPluginImpl.this);
                }
            }
        }
    }
}
