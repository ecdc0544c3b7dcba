/*
 * runAsync starts a new daemon thread for each task; post queues the task on the main looper.
 */
package fenrivex.core.util

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

object TaskRunner {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun runAsync(task: () -> Unit) {
        thread(isDaemon = true) { task() }
    }

    fun post(task: () -> Unit) {
        mainHandler.post { task() }
    }
}
