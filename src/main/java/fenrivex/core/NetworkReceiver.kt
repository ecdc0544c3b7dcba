package fenrivex.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered by [NetworkMonitor] for connectivity changes; each change makes the monitor
 * recompute the network state and notify its subscribers.
 */
internal class NetworkReceiver(private val monitor: NetworkMonitor) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        monitor.notifyObservers()
    }
}
