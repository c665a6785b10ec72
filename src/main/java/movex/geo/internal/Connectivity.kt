/*
 * Turns ConnectivityManager callbacks into a Flow of Unit signals for networks that have internet
 * and are validated. isOnline gives a one-off check of the active network. networkUpEvents
 * registers its callback as soon as it is called. Events go into a conflated channel, and the
 * returned flow unregisters the callback when collection ends.
 */
package movex.geo.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class Connectivity(private val context: Context) {

    /**
     * The !! throws at construction if the system returns no ConnectivityManager.
     */
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Emits Unit when a network becomes available or reports VALIDATED.
     * The callback is unregistered when collection ends.
     */
    fun networkUpEvents(): Flow<Unit> {
        // CONFLATED holds at most one pending Unit, so a burst of callbacks becomes one signal,
        // and trySend never suspends the callback thread.
        val ch = Channel<Unit>(Channel.CONFLATED)
        // Requiring both capabilities means callbacks fire only for networks that are already
        // usable.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                ch.trySend(Unit)
            }
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    ch.trySend(Unit)
                }
            }
        }

        // Registration happens here rather than on collection, so events before collection starts
        // stay conflated in the channel.
        cm.registerNetworkCallback(request, cb)
        // Emit once for current state in case we're already online.
        if (isOnline()) ch.trySend(Unit)
        return consumeAndUnregister(ch, cb)
    }

    /**
     * Returns false when there is no active network or no capabilities, and otherwise needs both
     * INTERNET and VALIDATED.
     */
    fun isOnline(): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun consumeAndUnregister(
        ch: Channel<Unit>,
        cb: ConnectivityManager.NetworkCallback,
    ): Flow<Unit> = flow {
        try {
            // The channel is never closed, so this runs until collection is cancelled, and
            // consumeAsFlow allows only one collection.
            ch.consumeAsFlow().collect { emit(it) }
        } finally {
            // runCatching ignores the IllegalArgumentException thrown if the callback is no longer
            // registered.
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }
}
