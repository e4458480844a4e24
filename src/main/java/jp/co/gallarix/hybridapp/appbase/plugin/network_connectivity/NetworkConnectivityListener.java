/*
 * Receives connectivity changes, and each call names the plugin that observed them.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

public interface NetworkConnectivityListener
{
    void onNetworkLost(INetworkConnectivityPlugin plugin);

    void onNetworkAvailable(INetworkConnectivityPlugin plugin);
}
