/*
 * Reads carrier and network state through AppState's context, so AppState.init must run first.
 * getNetworkType gives null both when there is no active network and when the active one is not
 * connected, and isNetworkConnected is built on that.
 */
package fenrivex.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

@Suppress("DEPRECATION")
object DeviceInfo {

    private val context: Context
        get() = AppState.getContext()

    fun getCarrierName(): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    /**
     * The ConnectivityManager TYPE_ code of the active network, or null when not connected.
     */
    fun getNetworkType(): Int? = activeNetwork()?.takeIf { it.isConnected }?.type

    fun isNetworkConnected(): Boolean = getNetworkType() != null

    private fun activeNetwork(): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
}
