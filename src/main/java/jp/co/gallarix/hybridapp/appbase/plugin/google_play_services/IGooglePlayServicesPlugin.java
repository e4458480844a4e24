package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Google Play services: keeps the security provider up to date.
 */
public interface IGooglePlayServicesPlugin extends IPluginBase
{
    /**
     * Starts the update; the outcome comes back through the listener.
     */
    void requestSecurityProviderUpdate(Context context, SecurityProviderUpdateListener listener);
}
