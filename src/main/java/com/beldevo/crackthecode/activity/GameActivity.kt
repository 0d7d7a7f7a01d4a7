/*
 * Runs one round of a code-guessing puzzle in which the player fills a row of digit cells until
 * every generated hint accepts the guess. newGame builds a random secret Item and its hint Items,
 * then renders the question row, a hint icon and a grid of hint blocks into the container, each
 * constrained below the one before it. Digit, clear and hint taps write into the selected cell,
 * and every change goes through checkResult and checkHintBlock, which test the guess against the
 * hints. A count-up timer and wrong-guess penalties feed the score shown in wonGame, while
 * interstitial and rewarded ads run beside the game, a finished rewarded video unlocking one
 * revealed digit.
 */
package com.beldevo.crackthecode.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.model.Item
import com.beldevo.crackthecode.util.AdsUtil
import com.beldevo.crackthecode.util.AppUtil
import com.beldevo.crackthecode.util.DateTimeUtil
import com.beldevo.crackthecode.util.DialogUtil
import com.beldevo.crackthecode.util.DigitUtil
import com.beldevo.crackthecode.util.GuiUtil
import com.beldevo.crackthecode.util.ScoreUtil
import kotlinx.android.synthetic.main.activity_game.*

class GameActivity : BaseActivity(), RewardedVideoAdListener {

    // Request code handed to ScoreUtil.showRankings when the rank button opens the leaderboard.
    val RC_LEADERBOARD_UI = 1032
    private var codeCount = 3
    private var buttons: ArrayList<TextView> = arrayListOf()
    // Index into buttons of the question cell that digit, clear and hint actions write to; null
    // when no cell is selected, which makes those actions call showCellChosen instead.
    private var selectedIndex: Int? = null
    // The secret code for the current round; showHint reads its numbers at selectedIndex.
    private var correctItem: Item? = null
    // Hint items in shuffled order; index i here must match index i in hintBlocks, because
    // checkHintBlock pairs them by position.
    private var hintItems: ArrayList<Item> = arrayListOf()
    // Hint block views, added by createBlocks in the same order renderHints walks hintItems.
    private val hintBlocks: ArrayList<View> = arrayListOf()
    private var questionView: View? = null
    private var hintIconView: View? = null
    private var hintsView: View? = null
    // Gates the digit, clear and hint handlers; wonGame sets it false so the finished board no
    // longer takes input.
    var isPLayingGame: Boolean = true
    private var timer: CountDownTimer? = null
    // Elapsed time in ms, grown by the timer and by wrong-guess penalties; e.g. 90 ticks give
    // 90000, and one wrong guess raises it to 150000.
    var timeSpentMiliseconds = 0L
    private var currentScore = 0L
    // Penalty in ms per wrong full guess; the toast shows it as timeFailed / 1000 = 60 seconds.
    val timeFailed = 60000
    private var fullScreenAds: InterstitialAd? = null
    private var rewardedVideoAd: RewardedVideoAd? = null
    // Set by the rewarded-ad callbacks; onRewardedVideoAdClosed reveals a digit only if it is
    // true.
    private var canHint = false
    lateinit var buttonClick: MediaPlayer
    private lateinit var chooseCell: MediaPlayer

    companion object {

        /**
         * Intent extra key carrying the code length read back by loadData.
         */
        const val KEY_DATA = "com.beldevo.crackyourbrain.activity.GameActivity.KEY_DATA"

        /**
         * Builds the launch intent; codeCount decides how many cells each row has and which best
         * score wonGame loads.
         */
        fun newIntent(context: Context, codeCount: Int): Intent {
            val intent = Intent(context, GameActivity::class.java)
            intent.putExtra(KEY_DATA, codeCount)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads codeCount from the intent before any view is built, since setContentView and
        // newGame both depend on it.
        loadData()
        hideStatusBar()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        isFullScreen = true
        isStatusBarTextDark = true
        enableDoubleBackExit = true
        // Both players load the same click sound, one for control buttons and one for cell taps;
        // onDestroy releases both.
        buttonClick = MediaPlayer.create(this, R.raw.s_button_click)
        chooseCell = MediaPlayer.create(this, R.raw.s_button_click)

        setupColor()
        setupTexts()
        loadBannerAdFor(adView)
        initFullScreenAds()
        initRewardedAds()
        newGame(false)
    }

    private fun initRewardedAds() {

        // Registers this activity as listener so the reward callbacks below can set canHint.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedVideoAd?.rewardedVideoAdListener = this
        loadRewardedAds()

    }

    private fun loadRewardedAds() {

        // Loaded with the rewarded ad unit from string resources; called again after each shown or
        // failed hint ad so the next one is ready.
        rewardedVideoAd?.loadAd(getString(R.string.ads_rewarded), AdRequest.Builder().build())

    }

    private fun showRewardedAds() {

        // When no ad is loaded yet, the player gets a message and a new load starts, so a later
        // tap can succeed.
        runOnUiThread {
            if (rewardedVideoAd?.isLoaded == true) {
                rewardedVideoAd?.show()
            } else {
                showCannotLoadAdsMessage()
                loadRewardedAds()
            }
        }

    }

    private fun setupTexts() {
        gameTitle.text = getString(R.string.crack_the_code)
    }

    private fun setupColor() {
        gameContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.bg1))
    }

    private fun loadData() {
        intent?.run {
            // Falls back to 3 cells when the extra is absent.
            codeCount = getIntExtra(KEY_DATA, 3)
        }
    }

    private fun startTimer() {
        // A countdown of Long.MAX_VALUE ms with a one-second interval acts as a count-up
        // stopwatch: each tick adds 1000 to timeSpentMiliseconds instead of reading
        // millisUntilFinished.
        timer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onFinish() {
                onResume()
            }

            override fun onTick(millisUntilFinished: Long) {
                timeSpentMiliseconds += 1000
                // After 65 ticks the label is built from 65000 ms by DateTimeUtil.
                time.text = DateTimeUtil.convertTimeToCustomTimerText(timeSpentMiliseconds)
            }
        }
        timer?.start()
    }

    // Every shown caller passes false for allowDupplicated. resetData runs first so views and
    // lists from the previous round are gone before new ones are appended.
    fun newGame(allowDupplicated: Boolean) {
        resetData()
        correctItem = Item(
            Item.ItemType.QUESTION,
            DigitUtil.getRandomNumbers(codeCount, allowDupplicated = allowDupplicated)
        )
        correctItem?.run {
            // Hints are generated from the secret and then shuffled, so their order on screen does
            // not follow generation order.
            hintItems = DigitUtil.generateHintItems(codeCount, this)
            hintItems.shuffle()
            // renderViews fills buttons and hintBlocks, so it must run before setupButtons and
            // before any check reads them.
            renderViews()
            setupButtons()
        }
        resultContainer.visibility = View.GONE
        isPLayingGame = true
        // resetData cancelled the old timer, so each round starts a fresh stopwatch from zero.
        startTimer()
    }

    // Stops the timer and detaches the ad listener before releasing both players, so no tick or ad
    // callback touches this activity after destruction.
    override fun onDestroy() {
        timer?.cancel()
        timer = null
        rewardedVideoAd?.rewardedVideoAdListener = null
        buttonClick.release()
        chooseCell.release()
        super.onDestroy()
    }

    private fun resetData() {
        // The three dynamic views are removed by reference; without this each new round would
        // stack another question, icon and hint grid in the container.
        container.removeView(questionView)
        container.removeView(hintIconView)
        container.removeView(hintsView)
        // Cleared because createBlocks appends to buttons and hintBlocks rather than replacing
        // them.
        buttons.clear()
        selectedIndex = null
        correctItem = null
        hintItems.clear()
        hintBlocks.clear()
        timeSpentMiliseconds = 0L
        timer?.cancel()
    }

    // Colors each digit key with its digit's color, then attaches listeners; every digit listener
    // plays the click sound and, only while playing, passes its own digit to chooseNumber.
    private fun setupButtons() {
        setLabelTextColor(n0, 0)
        setLabelTextColor(n1, 1)
        setLabelTextColor(n2, 2)
        setLabelTextColor(n3, 3)
        setLabelTextColor(n4, 4)
        setLabelTextColor(n5, 5)
        setLabelTextColor(n6, 6)
        setLabelTextColor(n7, 7)
        setLabelTextColor(n8, 8)
        setLabelTextColor(n9, 9)

        n0.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(0)
                GuiUtil.playClickAnimationFor(this, n0)
            }
        }
        n1.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(1)
                GuiUtil.playClickAnimationFor(this, n1)
            }
        }
        n2.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(2)
                GuiUtil.playClickAnimationFor(this, n2)
            }
        }
        n3.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(3)
                GuiUtil.playClickAnimationFor(this, n3)
            }
        }
        n4.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(4)
                GuiUtil.playClickAnimationFor(this, n4)
            }
        }
        n5.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(5)
                GuiUtil.playClickAnimationFor(this, n5)
            }
        }
        n6.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(6)
                GuiUtil.playClickAnimationFor(this, n6)
            }
        }
        n7.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(7)
                GuiUtil.playClickAnimationFor(this, n7)
            }
        }
        n8.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(8)
                GuiUtil.playClickAnimationFor(this, n8)
            }
        }
        n9.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                chooseNumber(9)
                GuiUtil.playClickAnimationFor(this, n9)
            }
        }

        // Clear empties only the selected cell and animates it only if it held text; with no
        // selection the player is told to choose a cell.
        clear.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                GuiUtil.playClickAnimationFor(this, clear)
                selectedIndex?.run {
                    buttons[this].run {
                        val text = this.text
                        if (!text.isNullOrBlank()) {
                            this.text = null
                            GuiUtil.playClickAnimationFor(this@GameActivity, this)
                        }
                    }
                } ?: showCellChosen()
            }
            // Runs even when play has ended, re-coloring hint blocks after the change.
            checkHintBlock()
        }

        // The hint ad is offered only once a cell is selected, because showHint later reads
        // selectedIndex with !! when the ad closes.
        hint.setOnClickListener {
            buttonClick.start()
            if (isPLayingGame) {
                GuiUtil.playClickAnimationFor(this, hint)
                selectedIndex?.run {
                    showRewardedAds()
                } ?: showCellChosen()
            }
        }

        // A confirmed new game may show an interstitial first; the round is restarted only while
        // isPLayingGame is true.
        newGame.setOnClickListener {
            DialogUtil.show2ActionsDialog(
                this,
                getString(R.string.new_game),
                getString(R.string.want_new_game),
                yesAction = {
                    showFullScreenAdsAtRandomTime()
                    buttonClick.start()
                    if (isPLayingGame) {
                        newGame(false)
                        GuiUtil.playClickAnimationFor(this, newGame)
                    }
                })
        }

        // Restarts without confirmation from the result panel, regardless of isPLayingGame.
        playAgain.setOnClickListener {
            buttonClick.start()
            newGame(false)
            GuiUtil.playClickAnimationFor(this, playAgain)
        }

        // Confirming hides the result panel, turns input back on and re-colors the hint blocks
        // against the current guess.
        btnCheck.setOnClickListener {
            DialogUtil.show2ActionsDialog(
                this,
                getString(R.string.check_result),
                getString(R.string.check_result_message),
                yesAction = {
                    buttonClick.start()
                    GuiUtil.playClickAnimationFor(this, btnCheck)
                    resultContainer.visibility = View.GONE
                    isPLayingGame = true

                    checkHintBlock()
                })
        }

        btnRank.setOnClickListener {
            buttonClick.start()
            GuiUtil.playClickAnimationFor(this, btnRank)
            ScoreUtil.showRankings(this, codeCount, RC_LEADERBOARD_UI)
        }

        btnShare.setOnClickListener {
            buttonClick.start()
            GuiUtil.playClickAnimationFor(this, btnShare)
            AppUtil.shareApp(this@GameActivity, currentScore)
        }
    }

    // Writes the secret digit at selectedIndex into that cell with its color, then runs
    // checkResult, since the revealed digit may complete the guess.
    private fun showHint() {
        correctItem?.run {
            val selectedIndex = selectedIndex!!
            val digit = this.numbers[selectedIndex]
            digit.run {
                val btnResult = buttons[selectedIndex]
                btnResult.text = this.toString()
                setLabelTextColor(btnResult, this)
                GuiUtil.playClickAnimationFor(this@GameActivity, btnResult)
                checkResult()
            }
        }

        // The reward is spent once, so canHint is cleared and another rewarded ad starts loading.
        canHint = false
        loadRewardedAds()
    }

    // Sets the selected cell to the digit, colors it and fades it in; the guess is checked after
    // every entry so filling the last cell ends the round at once.
    private fun chooseNumber(number: Int) {
        selectedIndex?.run {
            buttons[this].run {
                text = number.toString()
                setLabelTextColor(this, number)

                startAnimation(
                    AnimationUtils.loadAnimation(this@GameActivity, android.R.anim.fade_in)
                )
            }

            checkResult()
        } ?: showCellChosen()
    }


    // Checks the guess only once the filled cells reach codeCount; with 3 cells and 2 filled
    // nothing happens.
    private fun checkResult() {
        val result = buttons.filter { !it.text.isNullOrBlank() }
        if (result.size >= codeCount) {
            // Every cell is non-blank here, so each text parses to an Int in cell order.
            val buttonValues = buttons.map { it.text.toString().toInt() }.toCollection(arrayListOf())
            // The guess fails as soon as any one hint rejects it; it passes only when every hint
            // accepts it.
            val wrongItem = hintItems.find { !it.isValid(buttonValues) }
            if (wrongItem != null) {
                // A wrong guess plays the image animation from 0 to 0.4 of its progress, a correct
                // one from 0 to 0.6.
                image.setMinAndMaxProgress(0f, 0.4f)
                DialogUtil.showAnimatedPopup(this, false, action = {
                    // a wrong guess costs a time penalty
                    timeSpentMiliseconds += timeFailed
                    runOnUiThread {
                        showToast(getString(R.string.wrong_key, timeFailed / 1000), Toast.LENGTH_SHORT)
                        checkHintBlock()
                    }

                })
            } else {
                image.setMinAndMaxProgress(0f, 0.6f)
                DialogUtil.showAnimatedPopup(this, true, action = {
                    wonGame()
                })
            }
            image.playAnimation()
        }
    }

    // Shows either an interstitial or, when none was shown, the rate-us prompt, then stops input
    // and the timer before scoring.
    private fun wonGame() {

        if (!showFullScreenAdsAtRandomTime()) {
            DialogUtil.showRateUsIfNeeded(this)
        }

        AppUtil.increasePlayedGameCount(this)

        isPLayingGame = false
        timer?.cancel()
        // Score comes from ScoreUtil using the code length and the elapsed time, penalties
        // included.
        currentScore = ScoreUtil.calculateScore(this, codeCount, timeSpentMiliseconds)
        var bestScoreValue = 0L
        // Best score is read per code length 2 to 5; any other length leaves it at 0.
        when (codeCount) {
            2 -> {
                bestScoreValue = ScoreUtil.loadScore2(this)

            }
            3 -> {
                bestScoreValue = ScoreUtil.loadScore3(this)

            }
            4 -> {
                bestScoreValue = ScoreUtil.loadScore4(this)

            }
            5 -> {
                bestScoreValue = ScoreUtil.loadScore5(this)

            }
        }
        bestScoreValue.run {
            bestScore.text = this.toString()
        }
        newScore.text = currentScore.toString()
        resultContainer.visibility = View.VISIBLE

    }

    // Resets the image animation, then lays out the chain image, question row, hint icon, hint
    // grid; each step needs the id of the view above it for its constraint.
    private fun renderViews() {
        image.progress = 0f

        renderQuestion()
        questionView?.run {
            val hintIconViewId = renderHintIcon(this.id)
            renderHints(hintIconViewId)
        }
    }

    override fun onBackPressed() {

        if (exitedOne) {
            showFullScreenAdsAtRandomTime()
        }
        super.onBackPressed()
    }

    // Centers the icon 8dp below the question row and returns its generated id so renderHints can
    // sit under it.
    private fun renderHintIcon(questionId: Int): Int {
        val layoutParams: ConstraintLayout.LayoutParams =
            ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParams.topMargin = dpToPx(8f).toInt()
        layoutParams.startToStart = container.id
        layoutParams.topToBottom = questionId
        layoutParams.endToEnd = container.id
        val result = ImageView(this)
        result.layoutParams = layoutParams
        result.id = ViewCompat.generateViewId()
        result.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hint_below))
        container.addView(result)
        hintIconView = result
        return result.id
    }

    // Question row, centered under the image; TextAppearance_Medium marks it for createBlocks as
    // the choosable row.
    private fun renderQuestion() {
        val layoutParams: ConstraintLayout.LayoutParams =
            ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParams.startToStart = container.id
        layoutParams.topToBottom = image.id
        layoutParams.endToEnd = container.id

        // Passing an empty list leaves every cell blank for the player to fill.
        questionView = createBlocks(
            container, layoutParams, getString(R.string.game_desc, codeCount), arrayListOf(),
            android.R.style.TextAppearance_Medium
        )
    }

    // Builds a GridLayout of hint blocks, each with the hint's numbers and its type's text, and
    // adds it under the hint icon.
    private fun renderHints(hintIconViewId: Int) {
        val layout = GridLayout(this)
        layout.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
        // Two columns for up to 4 digits, one column for 5 or more.
        if (is2Columns()) {
            layout.setColumnCount(2)
        } else {
            layout.setColumnCount(1)
        }
        val layoutParams: ConstraintLayout.LayoutParams =
            ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParams.apply {
            startToStart = container.id
            topToBottom = hintIconViewId
            endToEnd = container.id
        }
        layout.layoutParams = layoutParams
        layout.requestLayout()



        hintItems.forEach {
            // Two columns give each block half the screen minus 16dp, one column the full width
            // minus 8dp; at 1080 px wide and density 2 that is 540 − 32 = 508 px or 1080 − 16 =
            // 1064 px.
            val viewWidthPixel = if (is2Columns()) {
                (resources.displayMetrics.widthPixels / 2 - dpToPx(16f)).toInt()
            } else {
                (resources.displayMetrics.widthPixels - dpToPx(8f)).toInt()
            }

            createBlocks(
                layout,
                ConstraintLayout.LayoutParams(viewWidthPixel, WRAP_CONTENT).apply {
                    topMargin = dpToPx(8f).toInt()
                    marginStart = dpToPx(4f).toInt()
                    marginEnd = dpToPx(4f).toInt()
                },
                getString(it.type.textId),
                it.numbers.toCollection(arrayListOf()),
                android.R.style.TextAppearance_Small
            )
        }

        // Stored in hintsView so resetData can remove the grid at the next round.
        container.addView(layout)
        hintsView = layout
        container.requestLayout()
    }

    private fun initFullScreenAds() {
        fullScreenAds = InterstitialAd(this)
        fullScreenAds?.adUnitId = getString(R.string.ads_full_screen)
        loadFullScreenAds()
    }

    private fun loadFullScreenAds() {
        fullScreenAds?.loadAd(AdRequest.Builder().build())
    }

    // Returns true only when AdsUtil allows an ad now and one is already loaded; otherwise it
    // starts a new load and returns false, which wonGame uses to fall back to the rate-us prompt.
    fun showFullScreenAdsAtRandomTime(): Boolean {

        if (AdsUtil.willShowFullScreenAds(this)) {
            if (fullScreenAds?.isLoaded == true) {
                fullScreenAds?.show()
                return true
            }
        }

        loadFullScreenAds()
        return false

    }

    private fun is2Columns(): Boolean {
        // With codeCount 4 this is true, with 5 it is false.
        return codeCount <= 4
    }

    // Builds one block, a row of codeCount cells above a caption, adds it to parentView and
    // returns it. The size argument also picks the role: Medium makes 48dp choosable cells with
    // 2px borders collected in buttons, anything else makes 30dp hint cells with 1px borders whose
    // block joins hintBlocks.
    private fun createBlocks(
        parentView: ViewGroup, layoutParams: ViewGroup.LayoutParams, text: String,
         values: ArrayList<Int?> = arrayListOf(), size: Int = android.R.style.TextAppearance_Small
    ): View {
        val layout = LinearLayout(this)
        var isChoosable = false
        var width = 30f
        var borderSize = 2
        if (size == android.R.style.TextAppearance_Medium) {
            isChoosable = true
            width = 48f
        } else {
            borderSize = 1
            // Appended here, so hintBlocks follows the order in which renderHints creates blocks.
            hintBlocks.add(layout)
            resetHintBlockColor(layout)
        }
        layout.id = ViewCompat.generateViewId()
        layout.setHorizontalGravity(Gravity.CENTER)
        layout.setOrientation(LinearLayout.VERTICAL)
        layout.layoutParams = layoutParams

        val paddingSize = dpToPx(4f).toInt()
        layout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        layout.requestLayout()

        val blocks = LinearLayout(this)
        blocks.setHorizontalGravity(Gravity.CENTER)
        for (i in 0 until codeCount) {
            val tv = TextView(this)

            if (size == android.R.style.TextAppearance_Medium) {
                setBackgroundAndBorderColor(
                    tv, ContextCompat.getColor(
                        this, R.color.colorWhite70
                    ), Color.BLACK, borderSize
                )
            } else {
                setBackgroundAndBorderColor(
                    tv,
                    ContextCompat.getColor(this, R.color.colorWhite80),
                    Color.BLACK,
                    borderSize
                )
            }

            setTextSize(tv, size)

            // Cells beyond the end of values or holding null stay blank.
            if (values.size > i && values[i] != null) {
                values[i]?.run {
                    tv.text = this.toString()
                    setLabelTextColor(tv, this)
                }
            }
            // Cell side is given in dp and converted to pixels, so cells keep the same physical
            // size across densities.
            val param = LinearLayout.LayoutParams(dpToPx(width).toInt(), dpToPx(width).toInt())

            param.apply {
                marginStart = 4
                marginEnd = 4
            }
            tv.layoutParams = param
            tv.gravity = Gravity.CENTER
            // Tag 0 means unselected and 1 selected; the click listener toggles on it.
            tv.setTag(0)

            if (isChoosable) {
                buttons.add(tv)
                tv.setOnClickListener {
                    chooseCell.start()
                    // Tapping a cell selects it if unselected and deselects it if selected, and
                    // unselects every other cell, so at most one cell is selected at a time.
                    for (index in buttons.indices) {
                        with(buttons[index]) {
                            if (i == index) {
                                if (tag == 0) {
                                    selectedIndex = i
                                    selectButton(this, borderSize)
                                } else {
                                    selectedIndex = null
                                    unselectedButton(this, borderSize)
                                }
                            } else {
                                unselectedButton(this, borderSize)
                            }
                        }
                    }
                }

            }

            blocks.addView(tv)
        }

        val textView = TextView(this)
        textView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        textView.typeface = ResourcesCompat.getFont(this, R.font.roboto_regular)
        textView.gravity = Gravity.CENTER
        textView.text = text
        setTextSize(textView, size)
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite90))

        layout.addView(blocks)
        layout.addView(textView)

        parentView.addView(layout)
        return layout
    }

    // Re-colors hint blocks: neutral while any cell is blank, otherwise green-or-red style per
    // hint from hintItems[i].isValid on the current guess.
    fun checkHintBlock() {
        val buttonValues = buttons.map {
            it.text
        }

        // A partly filled guess is not judged, so all blocks go back to the neutral color.
        if (buttonValues.any { it.isNullOrBlank() }) {

            hintBlocks.run {
                for (block in this) {
                    resetHintBlockColor(block)
                }
            }
            return
        }

        val buttonValuesInt = buttons.map {
            val value = it.text.toString()
            value.takeIf { v -> !TextUtils.isEmpty(v) }?.toInt() ?: -1
        }.toCollection(arrayListOf())

        // Relies on hintBlocks and hintItems having the same length and order, which renderHints
        // guarantees by creating one block per item in list order.
        for (i in hintBlocks.indices) {
            val block = hintBlocks[i]
            val valid = hintItems[i].isValid(buttonValuesInt)
            if (valid) {
                setHintBlockBackground(block, ContextCompat.getColor(this, R.color.colorRight))
            } else {
                setHintBlockBackground(block, ContextCompat.getColor(this, R.color.colorWrong))
            }
        }
    }

    // Neutral background used before the guess is complete; also applied to each hint block as
    // createBlocks builds it.
    private fun resetHintBlockColor(block: View) {
        setHintBlockBackground(block, ContextCompat.getColor(this, R.color.colorBlack20))
    }

    // A fresh GradientDrawable with 10dp corners replaces the block background each time.
    private fun setHintBlockBackground(block: View, color: Int) {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = dpToPx(10f)
        block.background = drawable
    }


    // Text color comes from GuiUtil.getColorBy using the digit value.
    private fun setLabelTextColor(button: TextView, value: Int) {
        button.setTextColor(GuiUtil.getColorBy(this, "color", value))
    }

    // Selection is shown by a white fill and white border and recorded in the tag the cell click
    // listener reads.
    private fun selectButton(button: TextView, borderSize: Int = 2) {
        button.setTag(1)
        setBackgroundAndBorderColor(button, Color.WHITE, Color.WHITE, borderSize)
    }

    // Restores the question cell look from createBlocks and sets the tag back to 0.
    private fun unselectedButton(button: TextView, borderSize: Int = 2) {
        button.setTag(0)
        setBackgroundAndBorderColor(
            button,
            ContextCompat.getColor(this, R.color.colorWhite70),
            Color.BLACK,
            borderSize
        )
    }

    // Converts dp to pixels with the screen density; at density 2, 8dp gives 16f.
    private fun dpToPx(cellSizeInDp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, cellSizeInDp,
            resources.displayMetrics
        )
    }

    // The stroke width is in pixels, not dp, and the corners are 8dp.
    private fun setBackgroundAndBorderColor(
        button: TextView, backgroundColor: Int = Color.WHITE,
        borderColor: Int = Color.BLACK, size: Int = 1
    ) {
        val drawable = GradientDrawable()
        drawable.setColor(backgroundColor)
        drawable.setStroke(size, borderColor)
        drawable.cornerRadius = dpToPx(8f)
        button.background = drawable
    }

    // Below API 23 only the overload that takes a Context exists, so the call is split by SDK
    // level.
    private fun setTextSize(textView: TextView, size: Int = android.R.style.TextAppearance_Medium) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(this, size)
        } else {
            textView.setTextAppearance(size)
        }
    }

    // Closing the ad reveals a digit only when a reward callback has set canHint; otherwise
    // another ad is loaded for the next try.
    override fun onRewardedVideoAdClosed() {
        if (canHint) {
            showHint()
        } else {
            loadRewardedAds()
        }
    }

    override fun onRewardedVideoAdFailedToLoad(p0: Int) {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdLoaded() {

    }

    // Opening or starting the video clears canHint, so only a reward in this showing can unlock
    // the hint.
    override fun onRewardedVideoAdOpened() {
        canHint = false
    }

    override fun onRewardedVideoCompleted() {
        // Completing the video or receiving the reward both mark the hint as earned.
        canHint = true
    }

    override fun onRewarded(p0: RewardItem?) {
        canHint = true
    }

    override fun onRewardedVideoStarted() {
        canHint = false
    }

}
