package fenrivex.core

/**
 * Receives the activity lifecycle callbacks forwarded by [ActivityLifecycleForwarder].
 */
interface ActivityLifecycleHandler {
    fun onCreated() {}
    fun onStarted() {}
    fun onResumed() {}
    fun onPaused() {}
    fun onStopped() {}
    fun onDestroyed() {}
}
