/*
 * Watches Android network changes through one ConnectivityManager callback and relays them to
 * registered listeners. The callback is registered in onCreate and unregistered in onDestroy, with
 * the same instance both times. The request asks for networks that have internet capability over
 * cellular, Wi-Fi or Ethernet. Link property changes rebuild the public IPv4 and IPv6 address
 * lists, which hold address strings. A lost network clears those lists and notifies listeners, and
 * a newly available network notifies them too. Listeners sit in a synchronized list, and each
 * notification loops over an array snapshot, so add or remove calls made during a notification do
 * not disturb the loop.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class NetworkConnectivityPluginImpl implements INetworkConnectivityPlugin
{
    /** IPv4アドレス */
    public final ArrayList<String> ipv4Addresses = new ArrayList<String>();

    /** IPv6アドレス */
    public final ArrayList<String> ipv6Addresses = new ArrayList<String>();

    /** ネットワークコールバック */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
            // 接続タイプを確認 (結果は使用しない)
            if(!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
               && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
        {
            // アドレスリストをクリア
            ipv6Addresses.clear();
            // Both lists are emptied before refilling, so they hold only the addresses from the
            // most recent call. With several matching networks, they follow whichever network
            // reported a change last.
            ipv4Addresses.clear();

            // アドレスを解析
            for(final LinkAddress linkAddress : linkProperties.getLinkAddresses())
            {
                // 汎用アドレスを取得
                final InetAddress inetAddress = linkAddress.getAddress();
                // Addresses that are neither Inet4Address nor Inet6Address are skipped.
                // getHostAddress gives the literal text form of each address.
                if(inetAddress instanceof Inet4Address)
                {
                    // IPv4アドレス
                    ipv4Addresses.add(inetAddress.getHostAddress());
                }
                else if(inetAddress instanceof Inet6Address)
                {
                    // IPv6アドレス
                    ipv6Addresses.add(inetAddress.getHostAddress());
                }
            }
        }

        // This fires once per matching network. If Wi-Fi and cellular are both up, listeners can
        // hear onNetworkAvailable more than once.
        @Override
        public void onAvailable(Network network)
        {
            // toArray copies the list under its own lock. A listener that removes itself inside
            // its callback therefore does not break the loop, and a listener added during the loop
            // waits for the next event.
            for(NetworkConnectivityListener listener : listeners.toArray(new NetworkConnectivityListener[0]))
            {
                listener.onNetworkAvailable(NetworkConnectivityPluginImpl.this);
            }
        }

        @Override
        public void onLost(Network network)
        {
            // アドレスリストをクリア
            ipv6Addresses.clear();
            // The lists are cleared before listeners run, so any listener that reads them during
            // onNetworkLost finds them empty.
            ipv4Addresses.clear();
            for(NetworkConnectivityListener listener : listeners.toArray(new NetworkConnectivityListener[0]))
            {
                listener.onNetworkLost(NetworkConnectivityPluginImpl.this);
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
        }

        @Override
        public void onUnavailable()
        {
        }
    };

    /**
     * The synchronizedList wrapper only guards single calls, so compound work locks on the list
     * itself. Duplicates are allowed: a listener added twice is notified twice, and one
     * removeListener call drops only one copy.
     */
    public final List<NetworkConnectivityListener> listeners = Collections.synchronizedList(new ArrayList<NetworkConnectivityListener>());

    @Override
    public void onCreate(BaseApplication application)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager no callback is registered, and listeners then never
        // receive any event.
        if(connectivityManager == null)
        {
            return;
        }
        // Transport types in one request are alternatives, so a network with internet capability
        // on any one of the three matches. Events then arrive on a framework thread rather than
        // the caller's thread, which is why the listener list is synchronized.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                                                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                                                        .build(), networkCallback);
    }

    @Override
    public void onDestroy(BaseApplication application)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null)
        {
            return;
        }
        // This must be the same object that onCreate registered. networkCallback is a final field,
        // so the register and unregister calls always use one instance.
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public void removeListener(NetworkConnectivityListener listener)
    {
        synchronized(listeners)
        {
            // Only the first equal entry is removed. A listener that was never added is ignored.
            listeners.remove(listener);
        }
    }

    @Override
    public void addListener(NetworkConnectivityListener listener)
    {
        synchronized(listeners)
        {
            // No duplicate check is made here.
            listeners.add(listener);
        }
    }
}
