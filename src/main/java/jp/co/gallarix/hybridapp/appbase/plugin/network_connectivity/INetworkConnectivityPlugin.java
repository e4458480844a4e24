/*
 * Plugin contract for watching connectivity: callers add and remove NetworkConnectivityListener
 * instances to be told when a network becomes available or is lost, and ConnectionType names the
 * connection kinds.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface INetworkConnectivityPlugin extends IPluginBase
{
    /** 接続種別 */
    enum ConnectionType
    {
        /** モバイルネットワーク */
        CELLULAR,
        /** Wifi */
        WIFI,
        /** 接続なし */
        NONE,
        /** 不明 */
        UNKNOWN
    }

    /**
     * リスナーを除去
     */
    void removeListener(NetworkConnectivityListener listener);

    /**
     * リスナーを追加
     */
    void addListener(NetworkConnectivityListener listener);
}
