/*
 * Classifies the active network by transport, checking Wi-Fi before cellular, so a network with
 * both reports WIFI. Other transports, such as Ethernet, give null just like no network; with no
 * active network getNetworkCapabilities returns null too. Any exception while reading, such as a
 * SecurityException without network-state permission, also becomes null.
 */
package com.dalvitro.mobile_sdk.reachability

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object Reachability {
    /** WIFI or CELLULAR for the active network; null without one or when it can't be read. */
    fun getReachability(context: Context): ReachabilityStatus? = try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        when {
            capabilities == null -> null
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ReachabilityStatus.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ReachabilityStatus.CELLULAR
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
