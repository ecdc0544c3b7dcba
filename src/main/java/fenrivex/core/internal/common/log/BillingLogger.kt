/*
 * Writes error and info messages to Android's log under the FenriVexBilling tag; errors can also
 * carry a throwable.
 */
package fenrivex.core.internal.common.log

import android.util.Log

object BillingLogger {

    private const val TAG = "FenriVexBilling"

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }
}
