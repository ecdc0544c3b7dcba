/*
 * Keeps tracker values in a private SharedPreferences file of their own; init must run before any
 * getter or setter, as the lateinit field throws until it is set.
 */
package fenrivex.core.util

import android.content.Context
import android.content.SharedPreferences

object Preferences {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("kakao_ad_tracker", Context.MODE_PRIVATE)
    }

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    /**
     * A null value removes the key.
     */
    fun putString(key: String, value: String?) {
        // Removing the key instead of storing null means a later getString returns its defValue.
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
