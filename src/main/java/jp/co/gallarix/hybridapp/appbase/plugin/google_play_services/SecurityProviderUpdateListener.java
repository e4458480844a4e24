/*
 * One method reports each outcome of a security provider update and receives the plugin that ran
 * it. onResolvableError also carries the result code and resolution intent.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.content.Intent;

public interface SecurityProviderUpdateListener
{
    void onUpdateSucceeded(IGooglePlayServicesPlugin plugin);

    void onUpdateFailed(IGooglePlayServicesPlugin plugin);

    void onResolvableError(IGooglePlayServicesPlugin plugin, int result, Intent intent);
}
