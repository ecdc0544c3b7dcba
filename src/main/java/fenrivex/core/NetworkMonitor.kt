/*
 * Reports to subscribers whether the network is usable. The connectivity receiver stays registered
 * only while the app state observer reports enabled and at least one subscriber exists. refresh
 * reconciles registration after each state change, subscribe or dispose, and notifyObservers emits
 * to every subscriber only when the registered-and-connected value changes.
 */
package fenrivex.core

import fenrivex.core.util.AppState
import fenrivex.core.util.DeviceInfo
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList

internal class NetworkMonitor {

    private val observers = CopyOnWriteArrayList<Subscription>()

    private val receiver: BroadcastReceiver = NetworkReceiver(this)

    private var registered: Boolean = false

    private var active: Boolean = false

    private var enabled: Boolean = false

    init {
        AppState.addStateObserver {
            if (enabled != it) {
                enabled = it
                refresh()
            }
        }
    }

    fun subscribe(onNext: (Boolean) -> Unit): Disposable {
        val subscription = Subscription(onNext) {
            observers.remove(it)
            refresh()
        }
        observers.add(subscription)
        // A new subscriber gets the current value at once, which is false whenever the receiver is
        // not registered.
        subscription.emit(registered && active)
        refresh()
        return subscription
    }

    private fun refresh() {
        if (registered) {
            if (!enabled || observers.isEmpty()) {
                unregister()
            }
        } else {
            if (enabled && observers.isNotEmpty()) {
                register()
                // Registering emits nothing by itself; this check emits true to all subscribers if
                // the network is connected.
                notifyObservers()
            }
        }
    }

    internal fun notifyObservers() {
        val active = registered && DeviceInfo.isNetworkConnected()
        if (this@NetworkMonitor.active != active) {
            this@NetworkMonitor.active = active
            for (o in observers) o.emit(active)
        }
    }

    private fun register() {
        if (registered.not()) {
            registered = true
            AppState.getContext().registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    private fun unregister() {
        if (registered) {
            // Cleared before notifying, so subscribers that last saw true now receive false.
            registered = false
            try {
                // Failures while unregistering are ignored, and the monitor counts as unregistered
                // regardless.
                AppState.getContext().unregisterReceiver(receiver)
            } catch (ignore: Exception) {
            }
            notifyObservers()
        }
    }

    private class Subscription(
        private val downstream: (Boolean) -> Unit,
        private val onDisposed: (Subscription) -> Unit
    ) : Disposable {
        private var disposed = false
        override fun dispose() {
            // Only the first call removes the subscription and may unregister the receiver; later
            // calls do nothing.
            if (disposed) {
                return
            }
            disposed = true
            onDisposed(this)
        }

        fun emit(isActive: Boolean) {
            if (disposed) {
                return
            }
            downstream.invoke(isActive)
        }
    }
}
