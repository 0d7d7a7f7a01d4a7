/*
 * Computes a score from the time a game took, keeps the best score for each code length (2 to 5)
 * in the default shared preferences, and submits each new best to a Google Play Games leaderboard.
 * calculateScore works out the score, checks it against the stored best through the matching
 * loadScore function, saves it with the private save function, and submits it only when an account
 * is signed in. showRankings opens the leaderboard screen for a code length.
 */
package com.beldevo.crackthecode.util

import android.content.Context
import android.preference.PreferenceManager

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.activity.BaseActivity

object ScoreUtil {

    private const val KEY_SCORE_2 = "com.beldevo.crackyourbrain.util.ScoreUtil.KEY_SCORE_2"
    private const val KEY_SCORE_3 = "com.beldevo.crackyourbrain.util.ScoreUtil.KEY_SCORE_3"
    private const val KEY_SCORE_4 = "com.beldevo.crackyourbrain.util.ScoreUtil.KEY_SCORE_4"
    private const val KEY_SCORE_5 = "com.beldevo.crackyourbrain.util.ScoreUtil.KEY_SCORE_5"

    /**
     * The base score drops by 11 for each unit of timeSpent. Once timeSpent passes about 818181
     * the base goes below zero, and the clamp further down sets the score to 0.
     */
    private const val MAX_TIME = 9000000L

    /**
     * With no signed-in account this only shows a toast. Any codeCount other than 3, 4 or 5 opens
     * the two-digit leaderboard. The leaderboard screen is started only on success, with
     * resultCode passed back to the caller's activity result.
     */
    fun showRankings(context: BaseActivity, codeCount: Int, resultCode: Int) {
        val account = GoogleSignIn.getLastSignedInAccount(context)

        if (account == null) {
            val message = context.getString(R.string.login_game_service_first)
            context.showToast(message)
            return
        }

        val leaderboardID: String
        when (codeCount) {
            3 -> leaderboardID = context.getString(R.string.leaderboard_333)
            4 -> leaderboardID = context.getString(R.string.leaderboard_4444)
            5 -> leaderboardID = context.getString(R.string.leaderboard_55555)
            else -> leaderboardID = context.getString(R.string.leaderboard_22)
        }

        Games.getLeaderboardsClient(context, account)
                .getLeaderboardIntent(leaderboardID)
                .addOnSuccessListener { intent -> context.startActivityForResult(intent, resultCode) }
    }

    fun calculateScore(context: Context, codeCount: Int, timeSpent: Long): Long {
        // Example: timeSpent 5000 gives 9000000 - 55000 = 8945000, plus the 111111 bonus, for
        // 9056111. timeSpent 40000 gives 8560000 + 1111 = 8561111.
        var newScore = MAX_TIME - timeSpent * 11
        // Only the first matching tier adds its bonus. At 200000 or more no bonus is added.
        if (timeSpent < 10000) {
            newScore += 111111
        } else if (timeSpent < 30000) {
            newScore += 11111
        } else if (timeSpent < 60000) {
            newScore += 1111
        } else if (timeSpent < 90000) {
            newScore += 111
        } else if (timeSpent < 150000) {
            newScore += 11
        } else if (timeSpent < 200000) {
            newScore += 1
        }

        //if timeSpent larger than maximum, score will become negative => Reset to 0
        if (newScore < 0) {
            newScore = 0
        }

        val account = GoogleSignIn.getLastSignedInAccount(context)

        // Only codeCount values 2 to 5 are saved or submitted; any other value still returns the
        // score. The comparison is strictly greater, so a score equal to the stored best is
        // neither saved nor submitted. A score of 0 never replaces the default of 0.
        when (codeCount) {
            2 -> if (newScore > loadScore2(context)) {
                // The score is saved locally even without an account. In that case it is simply
                // not submitted.
                saveScore2(context, newScore)
                if (account != null) {
                    Games.getLeaderboardsClient(context, account)
                            .submitScore(context.getString(R.string.leaderboard_22), newScore)
                }
            }
            3 -> if (newScore > loadScore3(context)) {
                saveScore3(context, newScore)
                if (account != null) {
                    Games.getLeaderboardsClient(context, account)
                            .submitScore(context.getString(R.string.leaderboard_333), newScore)
                }
            }
            4 -> if (newScore > loadScore4(context)) {
                saveScore4(context, newScore)
                if (account != null) {
                    Games.getLeaderboardsClient(context, account)
                            .submitScore(context.getString(R.string.leaderboard_4444), newScore)
                }
            }
            5 -> if (newScore > loadScore5(context)) {
                saveScore5(context, newScore)
                if (account != null) {
                    Games.getLeaderboardsClient(context, account)
                            .submitScore(context.getString(R.string.leaderboard_55555), newScore)
                }
            }
        }
        return newScore
    }

    /**
     * apply() writes asynchronously, so the method returns before the value reaches disk.
     */
    private fun saveScore2(context: Context, newScore: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_SCORE_2, newScore)
                .apply()
    }

    /**
     * Returns 0 when nothing is stored yet, so the first positive score always counts as a new
     * best.
     */
    fun loadScore2(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_SCORE_2, 0)
    }

    private fun saveScore3(context: Context, newScore: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_SCORE_3, newScore)
                .apply()
    }

    fun loadScore3(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_SCORE_3, 0)
    }

    private fun saveScore4(context: Context, newScore: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_SCORE_4, newScore)
                .apply()
    }

    fun loadScore4(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_SCORE_4, 0)
    }

    private fun saveScore5(context: Context, newScore: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_SCORE_5, newScore)
                .apply()
    }

    /**
     * Follows the same lookup as loadScore2, using the five-digit key.
     */
    fun loadScore5(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_SCORE_5, 0)
    }

}
