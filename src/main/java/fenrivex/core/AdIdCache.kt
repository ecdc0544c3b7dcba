/*
 * Supplies the advertising id and its limit-ad-tracking flag, keeping both in Preferences along
 * with the time they were fetched. A fresh fetch runs as a background task and stores its results
 * through TaskRunner.post. A second task waits on a latch for that store and then posts the
 * callback with whatever values are stored, so callers get an answer within about five seconds
 * even when the lookup hangs.
 */
package fenrivex.core

import fenrivex.core.report.CrashReporter
import fenrivex.core.util.Preferences
import fenrivex.core.util.TaskRunner
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AdIdCache {

    private var adId: String?
        get() = Preferences.getString("kakao_ad_tracker_adid", null)
        set(value) = Preferences.putString("kakao_ad_tracker_adid", value)

    private var limited: Boolean
        get() = Preferences.getBoolean("kakao_ad_tracker_limited", true)
        set(value) = Preferences.putBoolean("kakao_ad_tracker_limited", value)

    private var cachedTime: Long
        get() = Preferences.getLong("kakao_ad_tracker_cached_time", 0L)
        set(value) = Preferences.putLong("kakao_ad_tracker_cached_time", value)

    fun requestAdId(context: Context, callback: (String?, Boolean) -> Unit) {
        // A negative span, as after the clock moves back, also forces a refetch. Before any fetch
        // cachedTime is 0, so the span is the whole epoch time and a fetch runs.
        val spanMillis = System.currentTimeMillis() - cachedTime
        // Cached values are reused for up to five minutes
        if (spanMillis !in 0L..300000L) {
            val latch = CountDownLatch(1)
            TaskRunner.runAsync {
                val info: AdvertisingIdClient.Info? = try {
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (ignore: Exception) {
                    null
                }
                TaskRunner.post {
                    // The time is stamped even when the lookup failed, so a failure is not retried
                    // for five minutes and the older values stay in use.
                    cachedTime = System.currentTimeMillis()
                    if (info != null) {
                        adId = info.id
                        limited = info.isLimitAdTrackingEnabled
                    }
                    latch.countDown()
                }
            }
            TaskRunner.runAsync {
                // On timeout the callback still runs, with the previously stored values or the
                // defaults.
                val completed = latch.await(5, TimeUnit.SECONDS)
                TaskRunner.post {
                    // Get callback data
                    callback(adId, limited)
                }

                if (!completed) {
                    // Time out
                    CrashReporter.getInstance().report(RuntimeException("AdvertisingIdClient.getAdvertisingIdInfo() Timeout occurred"))
                }
            }
        } else {
            // Unlike the fetch path, this calls back synchronously on the caller's thread.
            callback(adId, limited)
        }
    }
}
