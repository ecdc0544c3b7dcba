/*
 * Relays Android activity lifecycle callbacks to an ActivityLifecycleHandler by calling its
 * matching no-argument method for each event. The handler learns only which transition happened,
 * never which activity it was, and saving instance state is not passed on at all.
 */
package fenrivex.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Forwards activity lifecycle callbacks to the owning [ActivityLifecycleHandler].
 */
class ActivityLifecycleForwarder internal constructor(private val owner: ActivityLifecycleHandler) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {
        owner.onPaused()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        owner.onCreated()
    }

    override fun onActivityStarted(activity: Activity) {
        owner.onStarted()
    }

    override fun onActivityResumed(activity: Activity) {
        owner.onResumed()
    }

    override fun onActivityStopped(activity: Activity) {
        owner.onStopped()
    }

    /**
     * Left empty, so the handler hears nothing when an activity saves its state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        owner.onDestroyed()
    }

}
