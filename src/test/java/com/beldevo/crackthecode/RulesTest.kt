/*
 * Checks the game's rules through the util classes and Item without opening the game screen: which
 * codes each clue type accepts, which clues each size deals, random digits, timer text, scoring,
 * saved best scores, the interstitial counter, the played count and the rating prompt. Robolectric
 * supplies the context and default shared preferences that these utils read and write. Host.start
 * clears the signed-in account and leaderboard scores first, so score submission happens only
 * where a test signs in.
 */
package com.beldevo.crackthecode

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.beldevo.crackthecode.activity.LanguageActivity
import com.beldevo.crackthecode.model.Item
import com.beldevo.crackthecode.model.Item.ItemType
import com.beldevo.crackthecode.util.AdsUtil
import com.beldevo.crackthecode.util.AppUtil
import com.beldevo.crackthecode.util.Constant
import com.beldevo.crackthecode.util.DateTimeUtil
import com.beldevo.crackthecode.util.DialogUtil
import com.beldevo.crackthecode.util.DigitUtil
import com.beldevo.crackthecode.util.ScoreUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.LeaderboardsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context get() = Host.context
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun start() = Host.start()

    /**
     * Builds a clue of the given type from the digits, in order.
     */
    private fun clue(type: ItemType, vararg digits: Int) = Item(type, arrayListOf(*digits.toTypedArray()))

    private fun guess(vararg digits: Int) = arrayListOf(*digits.toTypedArray())

    @Test
    fun eachClueAcceptsOnlyTheCodesItDescribes() {
        val code = guess(1, 2, 3)
        // Against 1 2 3: ONE_WELL_CORRECT wants exactly one shared digit in its place; 5 1 6 fails
        // because 1 is misplaced, 1 2 6 because two digits are shared.
        assertTrue(clue(ItemType.ONE_WELL_CORRECT, 1, 5, 6).isValid(code))
        assertFalse(clue(ItemType.ONE_WELL_CORRECT, 5, 1, 6).isValid(code))
        assertFalse(clue(ItemType.ONE_WELL_CORRECT, 1, 2, 6).isValid(code))
        // ONE_CORRECT_WRONG_PLACED wants exactly one shared digit, in another place; 1 5 6 fails
        // because 1 is in place, 5 4 6 because nothing is shared.
        assertTrue(clue(ItemType.ONE_CORRECT_WRONG_PLACED, 5, 1, 6).isValid(code))
        assertFalse(clue(ItemType.ONE_CORRECT_WRONG_PLACED, 1, 5, 6).isValid(code))
        assertFalse(clue(ItemType.ONE_CORRECT_WRONG_PLACED, 5, 4, 6).isValid(code))
        // TWO_CORRECT_WRONG_PLACED fails for 2 6 3 because 3 is in place, and for 2 3 1 because
        // three digits are shared.
        assertTrue(clue(ItemType.TWO_CORRECT_WRONG_PLACED, 2, 1, 6).isValid(code))
        assertFalse(clue(ItemType.TWO_CORRECT_WRONG_PLACED, 2, 6, 3).isValid(code))
        assertFalse(clue(ItemType.TWO_CORRECT_WRONG_PLACED, 2, 3, 1).isValid(code))
        // THREE_CORRECT_WRONG_PLACED needs all three shared and none in place; 3 2 1 keeps 2 in
        // place.
        assertTrue(clue(ItemType.THREE_CORRECT_WRONG_PLACED, 3, 1, 2).isValid(code))
        assertFalse(clue(ItemType.THREE_CORRECT_WRONG_PLACED, 3, 2, 1).isValid(code))
        assertTrue(clue(ItemType.NOTHING_CORRECT, 4, 5, 6).isValid(code))
        assertFalse(clue(ItemType.NOTHING_CORRECT, 4, 5, 3).isValid(code))
        // A QUESTION item accepts no code, not even one equal to its own digits.
        assertFalse(clue(ItemType.QUESTION, 1, 2, 3).isValid(code))
    }

    @Test
    fun theCluesOfEachSizeAllFitTheCode() {
        val first = listOf(ItemType.ONE_WELL_CORRECT, ItemType.NOTHING_CORRECT)
        val expected = mapOf(
            2 to first + List(2) { ItemType.ONE_CORRECT_WRONG_PLACED },
            3 to first + ItemType.TWO_CORRECT_WRONG_PLACED + List(2) { ItemType.ONE_CORRECT_WRONG_PLACED },
            4 to first + List(2) { ItemType.TWO_CORRECT_WRONG_PLACED } + List(3) { ItemType.ONE_CORRECT_WRONG_PLACED },
            5 to first + List(2) { ItemType.TWO_CORRECT_WRONG_PLACED } + ItemType.THREE_CORRECT_WRONG_PLACED +
                List(4) { ItemType.ONE_CORRECT_WRONG_PLACED },
        )
        // Codes are random, so 50 rounds per size make a rare failing code likely to show.
        repeat(50) {
            for ((size, types) in expected) {
                val code = Item(ItemType.QUESTION, DigitUtil.getRandomNumbers(size))
                val clues = DigitUtil.generateHintItems(size, code)
                // The order is fixed per size: well-placed clue, nothing-correct clue, then
                // two-digit, three-digit and one-digit misplaced clues.
                assertEquals(types, clues.map { it.type })
                assertTrue(clues.all { it.numbers.size == size && it.isValid(code.numbers) })
            }
        }
        // Sizes outside 2 to 5 get no clues at all.
        assertEquals(0, DigitUtil.generateHintItems(6, Item(ItemType.QUESTION, DigitUtil.getRandomNumbers(6))).size)
    }

    @Test
    fun randomDigitsLeaveOutTheExcludedOnesAndRepeatOnlyWhenAllowed() {
        repeat(50) {
            val digits = DigitUtil.getRandomNumbers(7, guess(0, 4, 9))
            // Excluding 0, 4 and 9 leaves exactly 7 digits, so 7 distinct ones must be all of them
            // in some order.
            assertEquals(7, digits.toSet().size)
            assertTrue(digits.none { it in listOf(0, 4, 9) })
            // With duplicates allowed, 20 digits can come from those 7 and still skip the excluded
            // ones.
            assertTrue(DigitUtil.getRandomNumbers(20, guess(0, 4, 9), allowDupplicated = true).none { it in listOf(0, 4, 9) })
        }
    }

    @Test
    fun theClockShowsHoursMinutesAndSeconds() {
        assertEquals("00:00:00", DateTimeUtil.convertTimeToCustomTimerText(0))
        // 3 725 000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", DateTimeUtil.convertTimeToCustomTimerText(3_725_000))
        // 90 000 000 ms is 25 h, shown as 01, so hours wrap at 24.
        assertEquals("01:00:00", DateTimeUtil.convertTimeToCustomTimerText(90_000_000))
    }

    @Test
    fun fasterWinsScoreHigherWithABonusPerTier() {
        val bonuses = listOf(111111, 11111, 1111, 111, 11, 1, 0)
        // Score is 9 000 000 − 11 per ms plus a bonus for the tier; e.g. 9 999 ms gives 8 890 011
        // + 111 111 = 9 001 122, while exactly 10 000 ms already falls in the next tier.
        listOf(10_000L, 30_000L, 60_000L, 90_000L, 150_000L, 200_000L).forEachIndexed { tier, limit ->
            assertEquals(9_000_000 - (limit - 1) * 11 + bonuses[tier], ScoreUtil.calculateScore(context, 6, limit - 1))
            assertEquals(9_000_000 - limit * 11 + bonuses[tier + 1], ScoreUtil.calculateScore(context, 6, limit))
        }
        // At 1 000 000 ms the formula would be negative, and the score is 0.
        assertEquals(0, ScoreUtil.calculateScore(context, 6, 1_000_000))
    }

    @Test
    fun theBestScoreOfEachSizeIsReplacedOnlyByAHigherOne() {
        // calculateScore also stores the best per size, so a slower later score leaves the better
        // one in place and other sizes stay at 0.
        val good = ScoreUtil.calculateScore(context, 3, 50_000)
        ScoreUtil.calculateScore(context, 3, 100_000)
        assertEquals(good, ScoreUtil.loadScore3(context))
        assertEquals(0, ScoreUtil.loadScore4(context))
        // Nothing is submitted while no account is signed in.
        assertTrue(LeaderboardsClient.scores.isEmpty())

        GoogleSignIn.lastSignedInAccount = GoogleSignInAccount("player")
        val better = ScoreUtil.calculateScore(context, 3, 1_000)
        assertEquals(better, ScoreUtil.loadScore3(context))
        // Signed in, a better score is saved and submitted to the board for size 3.
        assertEquals(mapOf("leaderboard_333" to better), LeaderboardsClient.scores)
    }

    @Test
    fun anInterstitialNeverComesFirstAndAlwaysPastFive() {
        val key = "com.beldevo.crackthecode.util.KEY_FULL_SCREEN_ADS_LEFT"
        // A fresh install shows no interstitial in its first four calls.
        repeat(4) { assertFalse(AdsUtil.willShowFullScreenAds(context)) }
        prefs.edit().putInt(key, 6).apply()
        assertTrue(AdsUtil.willShowFullScreenAds(context))
        // A counter of 6 shows one and leaves 1 stored.
        assertEquals(1, prefs.getInt(key, 0))
    }

    @Test
    fun thePlayedCountWrapsAfter101() {
        AppUtil.increasePlayedGameCount(context)
        assertEquals(1, prefs.getInt(Constant.KEY_PLAYED_GAME_COUNT, -1))
        prefs.edit().putInt(Constant.KEY_PLAYED_GAME_COUNT, 100).apply()
        AppUtil.increasePlayedGameCount(context)
        assertEquals(101, prefs.getInt(Constant.KEY_PLAYED_GAME_COUNT, -1))
        AppUtil.increasePlayedGameCount(context)
        // The count goes up by one and falls back to 0 after 101.
        assertEquals(0, prefs.getInt(Constant.KEY_PLAYED_GAME_COUNT, -1))
    }

    @Test
    fun theRatePromptComesAtTheListedCountsUntilAnsweredOtherThanLater() {
        val activity = Host.launch(LanguageActivity::class.java).get()
        fun prompt(count: Int): AlertDialog? {
            prefs.edit().putInt(Constant.KEY_PLAYED_GAME_COUNT, count).apply()
            val before = ShadowDialog.getShownDialogs().size
            DialogUtil.showRateUsIfNeeded(activity)
            return ShadowDialog.getShownDialogs().drop(before).singleOrNull() as AlertDialog?
        }
        fun answer(dialog: AlertDialog?, button: Int) {
            dialog!!.getButton(button).performClick()
            Host.idle()
        }
        // Over counts 0 to 101 the prompt shows only at 2, 10, 30, 50, 70 and 100; each is
        // dismissed so it does not count as an answer.
        assertEquals(listOf(2, 10, 30, 50, 70, 100), (0..101).filter { prompt(it)?.also { it.dismiss() } != null })
        // After the positive button the prompt still comes at 10, so that answer does not stop it.
        answer(prompt(2), DialogInterface.BUTTON_POSITIVE)
        // The negative button thanks the user and stops the prompt, so it no longer shows at 30.
        answer(prompt(10), DialogInterface.BUTTON_NEGATIVE)
        Host.assertToast(R.string.thank_feedback)
        assertEquals(null, prompt(30))
    }

    @Test
    fun rateOpensTheStoresWebPageWithoutAStoreApp() {
        val activity = Host.launch(LanguageActivity::class.java).get()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.beldevo.crackthecode"))
        // With activity checking on, only intents that resolve can start; just the web page
        // resolves, so rateUs must fall back to it.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        DialogUtil.rateUs(activity)
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }
}
