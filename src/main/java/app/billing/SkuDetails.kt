/*
 * Wraps one SKU JSON string and exposes its price in micro-units, its currency code and its title;
 * equality and hashing use the raw text.
 */
package app.billing

import org.json.JSONObject

class SkuDetails(jsonData: String) {
    private val rawJson: String = jsonData
    /**
     * Malformed JSON becomes an empty object, so the getters return 0 or an empty string instead
     * of throwing.
     */
    private val json: JSONObject = kotlin.runCatching { JSONObject(rawJson) }.getOrDefault(JSONObject())
    private val rewardToken: String = json.optString(REWARD_TOKEN)

    fun getPriceAmountMicros(): Long {
        // A missing value reads as 0, which toInAppPurchase turns into a price of 0.0.
        return json.optLong(PRICE_AMOUNT_MICROS)
    }

    fun getPriceCurrencyCode(): String {
        return json.optString(PRICE_CURRENCY_CODE)
    }

    fun getTitle(): String {
        return json.optString(TITLE)
    }

    override fun toString(): String {
        return "SkuDetails: $rawJson"
    }

    companion object {
        private const val PRICE_AMOUNT_MICROS = "price_amount_micros"
        private const val PRICE_CURRENCY_CODE = "price_currency_code"
        private const val TITLE = "title"
        private const val REWARD_TOKEN = "rewardToken"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when (other) {
            is SkuDetails -> rawJson == other.rawJson
            else -> false
        }
    }

    override fun hashCode(): Int {
        return rawJson.hashCode()
    }
}
