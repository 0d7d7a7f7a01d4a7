// Stand-in for Google Mobile Ads' rewarded video, which no registry here serves: the video is loaded after loadAd
// and, on show(), reports opened, started, completed, rewarded and closed to its listener, in that order.
package com.google.android.gms.ads.reward

import com.google.android.gms.ads.AdRequest

interface RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(p0: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(p0: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        // Callbacks fire at once here; real ones arrive asynchronously.
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(object : RewardItem {})
            onRewardedVideoAdClosed()
        }
    }
}
