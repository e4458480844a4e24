package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.internal.Preconditions;

import g2.e_2;
import g2.f_2;

import g3.a_2;
import g3.b_2;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin
{
    @Override
    public void requestSecurityProviderUpdate(Context context, SecurityProviderUpdateListener listener)
    {
        InstallerListener installerListener = new InstallerListener(listener);
        f_2 apiAvailability = a_2.a;
        // Callers must be on the UI thread; the check throws before any work starts.
        Preconditions.checkMainThread("Must be called on the UI thread");
        // Outcomes come back later through installerListener, not as a return value.
        new b_2(context, installerListener).execute(new Void[0]);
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
        Object lock = e_2.c;
        e_2.d.e(activity, errorCode, requestCode, cancelListener);
    }

    /**
     * Passes each outcome to the listener; with a null listener every outcome is dropped.
     */
    public class InstallerListener implements a_2.a_3
    {
        public SecurityProviderUpdateListener listener;

        public InstallerListener(SecurityProviderUpdateListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void a()
        {
            if(listener != null)
            {
                listener.onUpdateSucceeded(GooglePlayServicesPluginImpl.this);
            }
        }

        @Override
        public void b(int installationResult, Intent resolveIntent)
        {
            Object lock = e_2.c;
            // Only codes accepted here are reported with the resolve intent; all others become a
            // plain failure.
            if(e_2.d.d(installationResult))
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
