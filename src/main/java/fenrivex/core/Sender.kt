package fenrivex.core

import com.google.gson.Gson
import com.kakao.ad.common.json.Tracker
import fenrivex.core.util.AppState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Queues each payload on disk and posts the queued entries while [NetworkMonitor] reports the
 * network up. A sent entry is committed; a failed one stays for the next flush.
 */
internal class Sender() {

    private val gson = Gson()

    @Volatile
    private var online = false

    private val cache = FileCacheManager(AppState.getContext()) { entry ->
        if (post(entry.readData())) entry.commit()
    }

    init {
        NetworkMonitor().subscribe {
            online = it
            if (it) cache.flush()
        }
    }

    fun send(t: Tracker) {
        // The flush is requested from inside the queued write, so it runs after this entry is
        // stored even when an earlier flush is still in progress.
        cache.writeAsync { gson.toJson(t).also { if (online) cache.flush() } }
    }

    private fun post(body: String): Boolean = try {
        val conn = URL(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        false
    }

    companion object {
        const val ENDPOINT_PROPERTY = "kakaoad.tracker.endpoint"
        const val DEFAULT_ENDPOINT = "https://tracker.example/v1/events"
        private const val TIMEOUT_MILLIS = 15000
    }
}
