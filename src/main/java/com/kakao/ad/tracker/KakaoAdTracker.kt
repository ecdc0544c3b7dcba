package com.kakao.ad.tracker

import android.content.Context
import com.kakao.ad.common.json.Event
import fenrivex.core.FenriVex
import fenrivex.core.util.AppState
import fenrivex.core.util.Preferences

class KakaoAdTracker private constructor() {

    private var fenriVex: FenriVex? = null

    /**
     * Only the first call takes effect; later calls keep the tracker and track id already set up.
     */
    fun init(context: Context, trackId: String) {
        if (fenriVex != null) return
        AppState.init(context)
        Preferences.init(context)
        fenriVex = FenriVex(trackId)
    }

    /**
     * Events sent before [init] are dropped.
     */
    fun sendEvent(event: Event) {
        fenriVex?.track(event)
    }

    companion object {
        private val shared = KakaoAdTracker()

        @JvmStatic
        fun getInstance(): KakaoAdTracker = shared

        @JvmStatic
        fun isInitialized(): Boolean = shared.fenriVex != null
    }
}
