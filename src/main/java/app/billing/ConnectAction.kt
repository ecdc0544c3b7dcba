/*
 * Runs a connection callback against one client as a no-argument function, logging and reporting
 * any throwable instead of rethrowing it.
 */
package app.billing

import fenrivex.core.internal.common.log.BillingLogger
import fenrivex.core.report.CrashReporter

internal class ConnectAction(private val callback: (BillingClient) -> Unit,
                             private val client: BillingClient) : () -> Unit {
    override fun invoke() {
        try {
            callback(client)
        } catch (e: Throwable) {
            BillingLogger.e("Unexpected Error while billing client is connecting :: $e")
            CrashReporter.getInstance().report(RuntimeException(
                    "Unexpected Error while billing client is connecting :: $e", e))
        }

        // Sits after the catch, so it runs whether or not the callback threw.
        BillingClient.finishConnect(client)
    }
}
