/*
 * init stores the application context and registers an ActivityLifecycleForwarder that passes
 * lifecycle events back to this object, where onStarted and onStopped count started activities.
 * The getters read from the stored context, so init must run before them or the lateinit field
 * throws.
 */
package fenrivex.core.util

import android.app.Application
import android.content.Context
import fenrivex.core.ActivityLifecycleForwarder
import fenrivex.core.ActivityLifecycleHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Application context and foreground state. Observers hear true when the first activity starts
 * and false when the last started one stops.
 */
object AppState : ActivityLifecycleHandler {

    private lateinit var appContext: Context

    private val observers = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private var startedCount = 0

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        (appContext as? Application)?.registerActivityLifecycleCallbacks(ActivityLifecycleForwarder(this))
    }

    fun getContext(): Context = appContext

    fun getPackageName(): String = appContext.packageName

    fun getVersionName(): String? =
        runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull()

    fun addStateObserver(observer: (Boolean) -> Unit) {
        observers.add(observer)
    }

    override fun onStarted() {
        if (++startedCount == 1) notifyObservers(true)
    }

    override fun onStopped() {
        // The greater-than-zero check keeps a stop without a matching start from driving the count
        // below zero and firing a second false.
        if (startedCount > 0 && --startedCount == 0) notifyObservers(false)
    }

    private fun notifyObservers(started: Boolean) {
        for (o in observers) o(started)
    }
}
