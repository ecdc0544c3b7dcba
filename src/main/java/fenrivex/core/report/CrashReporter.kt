/*
 * One shared instance, reached through getInstance, that only logs each reported throwable as an
 * error under the FenriVex tag.
 */
package fenrivex.core.report

import android.util.Log

class CrashReporter private constructor() {

    fun report(t: Throwable) {
        Log.e(TAG, "Reported error: $t", t)
    }

    companion object {
        private const val TAG = "FenriVex"

        private val shared = CrashReporter()

        @JvmStatic
        fun getInstance(): CrashReporter = shared
    }
}
