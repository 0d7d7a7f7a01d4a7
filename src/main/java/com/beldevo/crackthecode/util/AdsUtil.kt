/*
 * Decides whether a full-screen ad should show by keeping a counter in the default shared
 * preferences. Each call compares the stored count with a random threshold, then either resets the
 * count or advances it.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.preference.PreferenceManager

object AdsUtil {
    private const val KEY_FULL_SCREEN_ADS_LEFT = "com.beldevo.crackthecode.util.KEY_FULL_SCREEN_ADS_LEFT"

    fun willShowFullScreenAds(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val adsLeft = sharedPreferences.getInt(KEY_FULL_SCREEN_ADS_LEFT, 0)
        // A fresh threshold from 3 to 5 is drawn on every call. A count above 5 always passes.
        // From a stored 1, the first true can come on the fourth call, when 4 beats a threshold of
        // 3.
        if (adsLeft > (3..5).random()) {
            sharedPreferences.edit().putInt(KEY_FULL_SCREEN_ADS_LEFT, 1).apply()
            return true
        } else {
            sharedPreferences.edit().putInt(KEY_FULL_SCREEN_ADS_LEFT, adsLeft + 1).apply()
        }
        return false
    }
}
