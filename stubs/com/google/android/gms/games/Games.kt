// Stand-in for Google Play Games' leaderboards, which cannot be had here: submitted scores are kept per leaderboard
// id, and the leaderboard screen is an Intent naming its leaderboard id, for the host to answer.
package com.google.android.gms.games

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    fun getLeaderboardsClient(context: Context, account: GoogleSignInAccount) = LeaderboardsClient()
}

class LeaderboardsClient {
    fun submitScore(leaderboardId: String, score: Long) {
        // The last score wins here; the real leaderboard keeps the best.
        scores[leaderboardId] = score
    }

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Tasks.forResult(Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId))

    companion object {
        const val ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD"
        const val EXTRA_LEADERBOARD_ID = "leaderboardId"
        val scores = mutableMapOf<String, Long>()
    }
}
