// Stand-in for Google Mobile Ads, which no registry here serves: with only the members the app calls, a banner that
// shows nothing and an interstitial that is loaded after loadAd and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
    }

    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Loaded at once; the real SDK loads asynchronously.
        isLoaded = true
    }

    fun show() {
        isLoaded = false
    }
}
