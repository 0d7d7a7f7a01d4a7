/*
 * Drives the game screen under Robolectric: each test opens a game of one size through
 * MainActivity's size buttons, then clicks cells, keypad keys and dialog buttons and checks views,
 * toasts, dialogs, started intents and saved preferences. GameActivity's private state (the code,
 * the cell views, the clues and their blocks) is read by reflection through field, so these tests
 * depend on those field names. Host.start resets media, WorkManager, the account and leaderboard
 * scores before each test, and Host.waitUntil advances the main looper until delayed results such
 * as the win panel appear. A cell counts as selected when its tag is 1.
 */
package com.beldevo.crackthecode

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.beldevo.crackthecode.activity.GameActivity
import com.beldevo.crackthecode.activity.MainActivity
import com.beldevo.crackthecode.model.Item
import com.beldevo.crackthecode.util.Constant
import com.beldevo.crackthecode.util.DateTimeUtil
import com.beldevo.crackthecode.util.ScoreUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.LeaderboardsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val context get() = Host.context
    /**
     * Indexed by digit, so keys[d] is the keypad button for d; enter relies on this order.
     */
    private val keys = listOf(R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9)

    @Before
    fun start() = Host.start()

    /** The game screen as MainActivity's size buttons start it. */
    private fun game(size: Int): GameActivity {
        val main = Host.launch(MainActivity::class.java).get()
        // Drains the intents MainActivity started while launching, so that after the click below
        // the queue holds only the game's intent.
        Host.started(main)
        // button1 to button4 start sizes 2 to 5, hence the size - 2 index; any other size throws
        // IndexOutOfBoundsException.
        main.findViewById<View>(listOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4)[size - 2]).performClick()
        // single() fails unless the click started exactly one activity; that intent, with whatever
        // extras the button put in it, launches the game.
        return Host.launch(GameActivity::class.java, Host.started(main).single()).get()
    }

    /**
     * Reads a private field by name with getDeclaredField, which finds only fields declared on
     * GameActivity itself; the cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> GameActivity.field(name: String) =
        GameActivity::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

    /**
     * The secret code's digits, in cell order.
     */
    private val GameActivity.code get() = field<Item>("correctItem").numbers
    private val GameActivity.cells get() = field<List<TextView>>("buttons")
    private val GameActivity.clues get() = field<List<Item>>("hintItems")
    private val GameActivity.blocks get() = field<List<ViewGroup>>("hintBlocks")
    /**
     * True once the win panel is visible.
     */
    private val GameActivity.resultShown get() = findViewById<View>(R.id.resultContainer).visibility == View.VISIBLE

    private fun GameActivity.press(id: Int) = findViewById<View>(id).performClick()

    /**
     * Enters one digit per cell, left to right; a cell is clicked only when not already selected,
     * because clicking a selected cell deselects it (see the clear test).
     */
    private fun GameActivity.enter(guess: List<Int>) = guess.forEachIndexed { index, digit ->
        if (cells[index].tag != 1) cells[index].performClick()
        press(keys[digit])
    }

    private fun GameActivity.win() {
        enter(code)
        // The win panel appears after a delay, so the looper must run until it shows.
        Host.waitUntil { resultShown }
    }

    /**
     * Fill colour of each clue block; the !! fails if a block's background has no solid colour.
     */
    private fun GameActivity.blockColors() = blocks.map { (it.background as GradientDrawable).color!!.defaultColor }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /** Presses a button that asks first, and answers OK. */
    private fun GameActivity.pressAndConfirm(id: Int) {
        press(id)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the OK click run before the test checks its effects.
        Host.idle()
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun eachSizeButtonStartsItsGame() {
        // Each pass opens a fresh MainActivity and game, so the sizes do not share state.
        for (size in 2..5) {
            val game = game(size)
            assertEquals(size, game.cells.size)
            assertTrue(game.cells.all { it.text.isEmpty() })
            // Clue counts per size are 4, 5, 7 and 9, the same counts RulesTest expects from
            // DigitUtil.generateHintItems.
            assertEquals(mapOf(2 to 4, 3 to 5, 4 to 7, 5 to 9)[size], game.clues.size)
            game.clues.zip(game.blocks).forEach { (clue, block) ->
                val digits = block.getChildAt(0) as LinearLayout
                // A block's first child is a row of digit views showing the clue's digits in
                // order; its second child is the text for the clue's type.
                assertEquals(clue.numbers.map(Int::toString), (0 until size).map { (digits.getChildAt(it) as TextView).text.toString() })
                assertEquals(context.getString(clue.type.textId), (block.getChildAt(1) as TextView).text.toString())
            }
            // Clue blocks sit in two columns for sizes up to 4 and in one column for size 5.
            assertEquals(if (size <= 4) 2 else 1, (game.blocks[0].parent as GridLayout).columnCount)
            assertTrue(keys.all { game.findViewById<TextView>(it).visibility == View.VISIBLE })
            val clock = game.timeSpentMiliseconds
            // Idling the main looper for 3 seconds must add exactly 3000 ms, so the timer runs on
            // that looper and counts whole elapsed time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(clock + 3000, game.timeSpentMiliseconds)
            assertEquals(DateTimeUtil.convertTimeToCustomTimerText(clock + 3000), game.findViewById<TextView>(R.id.time).text.toString())
        }
    }

    @Test
    fun aDigitFillsTheSelectedCellAndClearEmptiesIt() {
        val game = game(3)
        // A digit with no selected cell only shows a toast.
        game.press(R.id.n4)
        Host.assertToast(R.string.choose_a_cell)

        game.cells[1].performClick()
        // Selecting cell 2 deselects cell 1, so at most one cell holds tag 1.
        game.cells[2].performClick()
        assertEquals(listOf(0, 0, 1), game.cells.map { it.tag })
        game.press(R.id.n4)
        assertEquals(listOf("", "", "4"), game.cells.map { it.text.toString() })
        // Each digit has its own text colour; 4 maps to color4.
        assertEquals(color(R.color.color4), game.cells[2].currentTextColor)
        // Clear empties the selected cell but keeps it selected, so the next click on it deselects
        // it.
        game.press(R.id.clear)
        assertEquals("", game.cells[2].text.toString())
        game.cells[2].performClick()
        assertEquals(listOf(0, 0, 0), game.cells.map { it.tag })
        // Without the reset, the earlier identical toast would satisfy the assertion below even if
        // clear showed none.
        ShadowToast.reset()
        game.press(R.id.clear)
        Host.assertToast(R.string.choose_a_cell)
    }

    @Test
    fun aWrongGuessCostsAMinuteAndARightOneWins() {
        val wrong = game(3)
        val popups = ShadowDialog.getShownDialogs().size
        // A NOTHING_CORRECT clue shares no digit with the code, so entering its digits is always a
        // wrong guess.
        wrong.enter(wrong.clues.first { it.type == Item.ItemType.NOTHING_CORRECT }.numbers)
        assertEquals(popups + 1, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogAimation) != null)
        // The wrong-key toast reports the 60-second penalty, and the clock then holds at least 60
        // 000 ms.
        Host.waitUntil { Host.toast == context.getString(R.string.wrong_key, 60) }
        assertTrue(wrong.timeSpentMiliseconds >= 60_000)
        // At least one clue block turns the wrong colour after a failed guess.
        assertTrue(color(R.color.colorWrong) in wrong.blockColors())
        assertFalse(wrong.resultShown)

        val right = game(4)
        val popupSounds = mutableListOf<ShadowMediaPlayer>()
        // Collects every media player made from here on, so the check below covers each sound the
        // win plays.
        ShadowMediaPlayer.setCreateListener { _, sound -> popupSounds += sound }
        right.win()
        // Every player created during the win has reached END, i.e. was released.
        assertEquals(listOf(ShadowMediaPlayer.State.END), popupSounds.map { it.state }.distinct())
        val score = right.findViewById<TextView>(R.id.newScore).text.toString()
        // The first size-4 win is also the best, so the shown score, the saved best and the best
        // label all agree.
        assertEquals(ScoreUtil.loadScore4(context).toString(), score)
        assertEquals(score, right.findViewById<TextView>(R.id.bestScore).text.toString())
        assertFalse(right.isPLayingGame)
    }

    @Test
    fun checkColoursTheCluesAgainstAFullGuess() {
        val game = game(2)
        game.win()
        // Check runs only after its confirmation; with the code fully entered the panel stays
        // hidden and all 4 clue blocks turn the right colour.
        game.pressAndConfirm(R.id.btnCheck)
        assertFalse(game.resultShown)
        assertEquals(List(4) { color(R.color.colorRight) }, game.blockColors())

        game.cells[0].performClick()
        game.press(R.id.clear)
        // With one cell cleared the guess is incomplete, so Check paints every block the neutral
        // colour instead of judging clues.
        game.pressAndConfirm(R.id.btnCheck)
        assertEquals(List(4) { color(R.color.colorBlack20) }, game.blockColors())
    }

    @Test
    fun newGameAndPlayAgainDealAFreshCode() {
        val game = game(3)
        val first = game.field<Item>("correctItem")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        game.pressAndConfirm(R.id.newGame)
        // assertNotSame proves a new Item was made, not that its digits differ, since a fresh code
        // can repeat the old one.
        assertNotSame(first, game.field<Item>("correctItem"))
        // The 5 seconds spent before New game are dropped, so the clock restarts from its first
        // tick.
        assertEquals(1000, game.timeSpentMiliseconds) // the timer's first tick comes at once
        assertTrue(game.cells.all { it.text.isEmpty() })

        game.win()
        val won = game.field<Item>("correctItem")
        // Play again needs no confirmation; it deals a new code, hides the win panel and resumes
        // play.
        game.press(R.id.playAgain)
        assertNotSame(won, game.field<Item>("correctItem"))
        assertFalse(game.resultShown)
        assertTrue(game.isPLayingGame)
    }

    @Test
    fun backTwiceLeavesTheGame() {
        val game = game(2)
        // The first back press only warns; the second, with no time passing, finishes the game.
        game.onBackPressed()
        Host.assertToast(R.string.back_again_to_exit)
        assertFalse(game.isFinishing)
        game.onBackPressed()
        assertTrue(game.isFinishing)
    }

    @Test
    fun aHintAfterTheRewardedAdFillsTheSelectedCell() {
        val game = game(2)
        // A hint, like a digit, needs a selected cell.
        game.press(R.id.hint)
        Host.assertToast(R.string.choose_a_cell)

        game.cells[0].performClick()
        game.onRewardedVideoAdOpened()
        // Opening and closing the rewarded ad alone fills nothing; the cell is filled only by the
        // next hint press, with the code's digit for that cell.
        game.onRewardedVideoAdClosed()
        assertEquals("", game.cells[0].text.toString())
        game.press(R.id.hint)
        assertEquals(game.code[0].toString(), game.cells[0].text.toString())
        game.cells[1].performClick()
        // A hint on the last empty cell completes the code, and that counts as a win.
        game.press(R.id.hint)
        Host.waitUntil { game.resultShown }
    }

    @Test
    fun theLeaderboardNeedsAnAccount() {
        val game = game(3)
        // Without a signed-in account the leaderboard is refused with a toast.
        game.press(R.id.btnRank)
        Host.assertToast(R.string.login_game_service_first)

        GoogleSignIn.lastSignedInAccount = GoogleSignInAccount("player")
        game.press(R.id.btnRank)
        Host.idle()
        val request = shadowOf(game).nextStartedActivityForResult
        // Signed in, the leaderboard opens for a result with RC_LEADERBOARD_UI, on the board for
        // size 3.
        assertEquals(game.RC_LEADERBOARD_UI, request.requestCode)
        assertEquals("leaderboard_333", request.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID))
    }

    @Test
    fun shareSendsTheScoreAndTheStoreLink() {
        val game = game(2)
        game.win()
        game.press(R.id.btnShare)
        val chooser = shadowOf(game).nextStartedActivity
        // Share wraps a plain-text ACTION_SEND in a chooser; the text is the share message with
        // the app name and score, followed by the store link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val name = context.getString(R.string.app_name)
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT))
        val score = game.findViewById<TextView>(R.id.newScore).text.toString().toLong()
        assertEquals(
            context.getString(R.string.share_message, name, score) + " https://play.google.com/store/apps/details?id=com.beldevo.crackthecode",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun theSecondWinAsksForARatingThatOpensTheStore() {
        // With the played count stored as 2, this win shows the rating dialog and leaves the count
        // at 3.
        prefs().edit().putInt(Constant.KEY_PLAYED_GAME_COUNT, 2).apply()
        val game = game(2)
        game.win()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals(context.getString(R.string.rate_us), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        // The neutral button, labelled rate_us, opens the market URI and records that the app was
        // rated.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Host.idle()
        val store = shadowOf(game).nextStartedActivity
        assertEquals("market://details?id=com.beldevo.crackthecode", store.data.toString())
        assertTrue(prefs().getBoolean(Constant.KEY_RATED_APP, false))
        assertEquals(3, prefs().getInt(Constant.KEY_PLAYED_GAME_COUNT, 0))
    }

    @Test
    fun aWinKeepsTheBestScorePerSizeAndSubmitsItWhenSignedIn() {
        // Signed in, so the best score is also submitted to the leaderboard.
        GoogleSignIn.lastSignedInAccount = GoogleSignInAccount("player")
        val first = game(5)
        first.win()
        val best = ScoreUtil.loadScore5(context)
        assertEquals(first.findViewById<TextView>(R.id.newScore).text.toString(), best.toString())
        // Exactly one score was submitted, on the board for size 5, and the size-2 best stays 0.
        assertEquals(mapOf("leaderboard_55555" to best), LeaderboardsClient.scores)
        assertEquals(0, ScoreUtil.loadScore2(context))

        val later = game(5)
        // Thirty seconds more give this win a lower score, so neither the saved best nor the best
        // label changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        later.win()
        assertEquals(best.toString(), later.findViewById<TextView>(R.id.bestScore).text.toString())
        assertEquals(best, ScoreUtil.loadScore5(context))
    }

    @Test
    fun anInterstitialShowsWhenAdsUtilSaysSoAndAnotherIsLoaded() {
        val game = game(2)
        val ads = "com.beldevo.crackthecode.util.KEY_FULL_SCREEN_ADS_LEFT"
        prefs().edit().putInt(ads, 6).apply()
        // A stored counter of 6 makes this call show an interstitial; the next call does not,
        // since the counter is then 1 (see RulesTest), and setting 6 again shows one again.
        assertTrue(game.showFullScreenAdsAtRandomTime())
        assertFalse(game.showFullScreenAdsAtRandomTime())
        prefs().edit().putInt(ads, 6).apply()
        assertTrue(game.showFullScreenAdsAtRandomTime())
    }
}
