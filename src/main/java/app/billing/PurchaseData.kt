/*
 * Wraps one purchase JSON string and reads its product ID; equality and hashing use the raw text,
 * not the parsed fields.
 */
package app.billing

import org.json.JSONObject

class PurchaseData(jsonData: String) {
    private val rawJson: String = jsonData
    /**
     * Malformed JSON becomes an empty object, so getProductId yields an empty string rather than
     * throwing.
     */
    private val json: JSONObject = kotlin.runCatching { JSONObject(rawJson) }.getOrDefault(JSONObject())

    fun getProductId(): String {
        return json.optString(PRODUCT_ID)
    }

    override fun toString(): String {
        return "Purchase. Json: $rawJson"
    }

    companion object {
        private const val PRODUCT_ID = "productId"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return when (other) {
            is PurchaseData -> rawJson == other.rawJson
            else -> false
        }
    }

    override fun hashCode(): Int {
        return rawJson.hashCode()
    }
}
