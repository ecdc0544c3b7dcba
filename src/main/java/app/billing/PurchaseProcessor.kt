/*
 * Turns purchase JSON into an InAppPurchase for the callback, taking the JSON either from a result
 * Intent extra or as a direct string. Both routes share one flow that connects a BillingClient and
 * looks the product up as an in-app item, then as a subscription. The first match is passed on.
 */
package app.billing

import fenrivex.core.internal.common.log.BillingLogger
import fenrivex.core.report.CrashReporter
import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Product
import java.util.Currency

object PurchaseProcessor {
    private const val EXTRA_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
    private const val ITEM_TYPE_INAPP = "inapp"
    private const val ITEM_TYPE_SUBSCRIPTION = "subs"

    fun handleResult(context: Context, resultData: Intent, callback: (InAppPurchase) -> Unit) {
        val purchaseData = resultData.getStringExtra(EXTRA_INAPP_PURCHASE_DATA)
        // A missing extra and an empty string are both rejected here, since getStringExtra returns
        // null when the key is absent.
        if (purchaseData.isNullOrEmpty()) {
            BillingLogger.e("Purchase data is empty")
            return
        }

        val purchase = PurchaseData(purchaseData)
        startPurchaseFlow(context, purchase, callback)
    }

    fun purchase(context: Context, purchaseData: String, callback: (InAppPurchase) -> Unit) {
        val purchase = PurchaseData(purchaseData)
        startPurchaseFlow(context, purchase, callback)
    }

    private fun startPurchaseFlow(context: Context, purchaseData: PurchaseData, callback: (InAppPurchase) -> Unit) {
        val skuId = purchaseData.getProductId()
        // An empty ID also covers JSON that failed to parse, because PurchaseData then reads from
        // an empty object.
        if (skuId.isEmpty()) {
            BillingLogger.e("Sku ID is empty :: $purchaseData")
            return
        }

        BillingClient.instance.connect(context) { client ->
            if (!client.isFeatureSupported(ITEM_TYPE_INAPP)) {
                BillingLogger.i("In-app billing is not supported")
                return@connect
            }

            // A non-null in-app result wins and returns early, so the subscription lookup runs
            // only when no in-app SKU matched.
            client.queryPurchase(ITEM_TYPE_INAPP, skuId)?.let {
                callback(it.toInAppPurchase())
                return@connect
            }

            if (!client.isFeatureSupported(ITEM_TYPE_SUBSCRIPTION)) {
                BillingLogger.i("Subscription is not supported")
                return@connect
            }

            client.queryPurchase(ITEM_TYPE_SUBSCRIPTION, skuId)?.let {
                callback(it.toInAppPurchase())
            }
        }
    }

    private fun SkuDetails.toInAppPurchase(): InAppPurchase {
        val purchase = InAppPurchase()
        // One unit per purchase; with 1990000 price micros the total below becomes 1.99.
        purchase.total_quantity = 1

        // The price is reported in micro-units
        purchase.total_price = getPriceAmountMicros().toDouble() / 1000000.0
        // Blank codes become null; an unrecognised code also ends as null through toCurrency's
        // catch.
        purchase.currency = if (getPriceCurrencyCode().isNotEmpty()) getPriceCurrencyCode().toCurrency() else null

        val product = Product()
        product.name = getTitle()
        product.quantity = 1
        product.price = purchase.total_price!!
        purchase.products = arrayListOf(product)

        return purchase
    }

    private fun String.toCurrency(): Currency? {
        return try {
            // Currency.getInstance throws for codes that are not ISO 4217, which is reported and
            // mapped to null.
            Currency.getInstance(this)
        } catch (e: Exception) {
            val message = "Failed to convert to the \"Currency\""
            BillingLogger.e(message, e)
            CrashReporter.getInstance().report(RuntimeException(message, e))
            null
        }
    }
}
