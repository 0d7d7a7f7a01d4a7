/*
 * Shows the app's dialogs: a borderless result popup that plays a Lottie animation with a sound, a
 * Play Store rating prompt, and plain OK/Cancel confirmations. The result popup plays a clipped
 * part of the animation, then its end listener dismisses the dialog, releases the player and runs
 * the caller's action, either at once or after a shake and a 200 ms timer. The rating flow reads a
 * rated flag and a played-game count from default shared preferences and uses them to decide when
 * to show the three-button prompt. Each dialog's show call swallows any exception.
 */
package com.beldevo.crackthecode.util

import android.animation.Animator
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.activity.BaseActivity
import java.util.Timer
import kotlin.concurrent.schedule

object DialogUtil {

    /**
     * The caller's action runs only after the popup has been dismissed and the sound released, so
     * it can safely open the next screen or dialog.
     */
    fun showAnimatedPopup(context: Context, correct: Boolean = false, action: (() -> Unit) = { }) {
        val dialog = Dialog(context, R.style.AlertDialogCustom)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_animated)
        val imageView = dialog.findViewById<LottieAnimationView>(R.id.dialogAimation)

        // The failure sound is always created first; when correct is true it is released and
        // replaced.
        var sound = MediaPlayer.create(context, R.raw.s_failed)
        if (correct) {
            // Only the first 60 percent of the Lottie timeline plays on success, against 40
            // percent on failure, so one animation file serves both outcomes with different clip
            // lengths.
            imageView.setMinAndMaxProgress(0f, 0.6f)
            sound.release()
            sound = MediaPlayer.create(context, R.raw.s_correct)
        } else {
            imageView.setMinAndMaxProgress(0f, 0.4f)
        }
        imageView.playAnimation()
        sound.start()
        imageView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            // All cleanup lives here, because the dialog cannot be cancelled and has no other way
            // to close.
            override fun onAnimationEnd(animation: Animator) {
                if (correct) {
                    // On success the dialog closes, its sound player is released and the action
                    // runs at once.
                    dialog.dismiss()
                    sound.release()
                    action.invoke()
                } else {
                    // The shake runs on the view while the timer below waits 200 ms, so the
                    // failure shake is visible before the dialog closes.
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    imageView.startAnimation(animShake)
                    // Timer tasks run on the timer's own background thread, so on failure the
                    // dismiss, release and action calls happen off the UI thread.
                    Timer("dialog.dismiss", false).schedule(200) {
                        dialog.dismiss()
                        sound.release()
                        action.invoke()
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        // Cancelling is disabled so that back presses or outside touches cannot close the popup
        // and skip the release and action in the end listener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        try {
            dialog.show()
        }catch (ex: Exception) {}
    }

    fun rateUs(context: Context) {
        // Tries the store app first through the market scheme; if no activity handles it, the web
        // store URL below is opened instead.
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.flags =
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                )
            )
        }
    }

    /**
     * Does nothing once the rated flag is true; this method only reads the played count and never
     * changes it.
     */
    fun showRateUsIfNeeded(activity: BaseActivity) {
        val rated = PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(Constant.KEY_RATED_APP, false)
        if (!rated) {
            val playedCount = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(Constant.KEY_PLAYED_GAME_COUNT, 0)
            // The prompt shows only when the count equals one of these milestones exactly, e.g. 10
            // shows it while 11 or 29 do not.
            when(playedCount) {
                // The first lambda is the rate action and the second the decline action; both set
                // the rated flag. Later keeps the default no-op, so the prompt can return at the
                // next milestone.
                2, 10, 30, 50, 70, 100 -> show3ActionsDialog(activity, {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean(Constant.KEY_RATED_APP, true)
                        .apply()
                    rateUs(activity)
                }, {
                    PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean(Constant.KEY_RATED_APP, true)
                        .apply()
                    activity.showToast(activity.getString(R.string.thank_feedback))
                })
            }
        }
    }

    private fun show3ActionsDialog(
        activity: BaseActivity,
        yesAction: () -> Unit = { },
        noAction: () -> Unit = { },
        laterAction: () -> Unit = { }
    ) {
        val title = activity.getString(R.string.rate_us_title)
        val message = activity.getString(R.string.rate_us_message)
        val positiveText = activity.getString(R.string.rate_us)
        val negativeText = activity.getString(R.string.no_thank)
        val positiveButtonLater = activity.getString(R.string.later)
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // The positive slot carries the later label and the neutral slot the rate
                    // label, so positive maps to laterAction and neutral to yesAction.
                    DialogInterface.BUTTON_POSITIVE -> {
                        laterAction.invoke()
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        noAction.invoke()
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        yesAction.invoke()
                        dialog.dismiss()
                    }
                }
            }

        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(
                positiveButtonLater, dialogClickListener
            )
            .setNegativeButton(negativeText, dialogClickListener)
            .setNeutralButton(positiveText, dialogClickListener)
            .setTitle(title)

        try {
            builder.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Dismissing by back press runs neither action, because no cancel listener is set.
     */
    fun show2ActionsDialog(
        activity: BaseActivity,
        title: String,
        message: String,
        yesAction: () -> Unit = { },
        noAction: () -> Unit = { }
    ) {
        val positiveText = activity.getString(android.R.string.ok)
        val negativeText = activity.getString(android.R.string.cancel)
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Each action runs before the dialog is dismissed.
                        yesAction.invoke()
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        noAction.invoke()
                        dialog.dismiss()
                    }
                }
            }

        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(
                positiveText, dialogClickListener
            )
            .setNegativeButton(negativeText, dialogClickListener)
            .setTitle(title)
        try{
            builder.show()
        } catch (ex: Exception) {

        }
    }



}
