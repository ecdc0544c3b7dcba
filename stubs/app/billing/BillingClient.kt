// Stand-in for the store's billing service, which is not served here. It answers unpaid:
// queryPurchase finds nothing unless a test has registered the SKU's details.
package app.billing

import android.content.Context

class BillingClient private constructor() {

    private val skuDetails = HashMap<String, String>()

    fun connect(context: Context, callback: (BillingClient) -> Unit) {
        ConnectAction(callback, this).invoke()
    }

    fun isFeatureSupported(type: String): Boolean = true

    fun queryPurchase(type: String, skuId: String): SkuDetails? = skuDetails["$type/$skuId"]?.let { SkuDetails(it) }

    /**
     * For tests: makes [queryPurchase] find [json] as the details of [skuId].
     */
    fun registerSkuDetails(type: String, skuId: String, json: String) {
        skuDetails["$type/$skuId"] = json
    }

    companion object {
        val instance = BillingClient()

        fun finishConnect(client: BillingClient) {
        }
    }
}
