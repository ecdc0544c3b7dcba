/*
 * Builds a Tracker payload for each event and passes it to a Sender. Every event first goes
 * through AdIdCache.requestAdId, and its callback fills in the site, SDK, device and ad-id fields
 * before sending, so sending happens later whenever the id cache is stale. The first construction
 * on a device sends an app_install event, and each later construction sends app_launch. Purchase
 * results arrive through PurchaseProcessor and take the same path.
 */
package fenrivex.core

import app.billing.PurchaseProcessor
import fenrivex.core.util.AppState
import fenrivex.core.util.DeviceInfo
import fenrivex.core.util.Preferences
import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.AppInstall
import com.kakao.ad.common.json.AppLaunch
import com.kakao.ad.common.json.Device
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.Page
import com.kakao.ad.common.json.Sdk
import com.kakao.ad.common.json.Site
import com.kakao.ad.common.json.Tracker

/**
 * Builds tracker payloads for events and hands them to the sender.
 *
 * @param trackId track id attached to every event
 */
class FenriVex(private val trackId: String) {

    /**
     * Both values live in Preferences, so they survive restarts and are shared by every instance.
     */
    companion object {

        // Set before the app_install event is sent, so later launches send app_launch instead.
        var installed: Boolean
            get() = Preferences.getString("kakao-ad-tracker-installed", null) == "Y"
            set(value) = Preferences.putString("kakao-ad-tracker-installed", if (value) "Y" else null)

        /**
         * When this is non-blank, it is attached as page.ref_url to every event.
         */
        var installReferrer: String?
            get() = Preferences.getString("kakao-ad-tracker-install-referrer", null)
            set(value) = Preferences.putString("kakao-ad-tracker-install-referrer", value)
    }

    private val packageName = AppState.getPackageName()

    private val appVersion = AppState.getVersionName()?.takeIf { !it.isBlank() } ?: "UNKNOWN"

    private val sender: Sender = Sender()

    init {
        if (installed) {
            forwardEvent(AppLaunch())
        } else {
            // The flag is set before sending, so even if the install event is lost, the next
            // construction sends app_launch rather than a second install.
            installed = true
            forwardEvent(AppInstall())
        }
    }

    private fun forwardEvent(event: Event) {
        track(event)
    }

    private val context: Context
        get() = AppState.getContext()

    fun track(event: Event) {
        AdIdCache.requestAdId(context) { adId, limited ->
            val t = Tracker()
            t.track_id = trackId

            val site = Site()
            site.identifier = packageName
            site.app_version = appVersion
            t.site = site

            val sdk = Sdk()
            sdk.type = "AA"
            sdk.version = "0.3.2"
            t.sdk = sdk

            val device = Device()
            // When tracking is limited, which also covers the case where no id was ever fetched,
            // no ad id is sent and dnt is Y.
            if (limited) {
                t.ad_id = null
                device.dnt = "Y"
            } else {
                t.ad_id = if (adId == null) "00000000-0000-0000-0000-000000000000" else adId
                device.dnt = "N"
            }
            device.carrier = DeviceInfo.getCarrierName()?.takeIf { !it.isBlank() } ?: "UNKNOWN"
            device.network = when (DeviceInfo.getNetworkType()) {
                null -> "OFFLINE"
                1 -> "WIFI"
                0 -> "3G"
                else -> "UNKNOWN"
            }
            t.device = device

            // The event object itself goes out as the params, alongside its code.
            t.event_code = event.code
            t.params = event

            val r = installReferrer
            if (r.isNullOrBlank().not()) {
                val page = Page()
                page.ref_url = r!!
                t.page = page
            }

            sender.send(t)
        }
    }

    fun trackPurchase(resultData: Intent) {
        PurchaseProcessor.handleResult(context, resultData) {
            forwardEvent(it)
        }
    }

    fun trackPurchase(resultData: String) {
        PurchaseProcessor.purchase(context, resultData) {
            forwardEvent(it)
        }
    }
}
