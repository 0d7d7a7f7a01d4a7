/*
 * Offers two helpers. One opens a chooser that shares plain text about the app and a score. The
 * other keeps a wrapping played-game counter in the default shared preferences.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.beldevo.crackthecode.R

object AppUtil {
    fun shareApp(context: Context, score: Long) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareSubject = context.getString(R.string.app_name)
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
            // The share_message resource is formatted with the app name and the score. The store
            // link is appended after it.
            val shareText = context.getString(R.string.share_message, shareSubject, score)
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "$shareText https://play.google.com/store/apps/details?id=com.beldevo.crackthecode"
            )
            context.startActivity(Intent.createChooser(sharingIntent, "Share to"))
        } catch (e: Exception) {
        }
    }

    fun increasePlayedGameCount(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val playedCount = sharedPreferences.getInt(Constant.KEY_PLAYED_GAME_COUNT, 0)
        // The counter climbs to 101 and then wraps. A stored 100 becomes 101, and a stored 101
        // becomes 0.
        val newPlayedCount: Int = if (playedCount <= 100) {
            playedCount + 1
        } else {
            0
        }
        sharedPreferences.edit().putInt(Constant.KEY_PLAYED_GAME_COUNT, newPlayedCount).apply()
    }
}
