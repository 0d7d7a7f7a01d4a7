/*
 * Checks the main menu, the language picker, the daily reminder and the handling of the sign-in
 * result under Robolectric. Reminders are read straight from the WorkManager database that
 * Host.start installs with a synchronous executor, so enqueued work can be inspected right after
 * the call that made it. The reminder tests start the enqueued work by id and read its initial
 * delay, and one test moves the default time zone to make the local time of day known. Sign-in
 * results and language picks are fed back to MainActivity with receiveResult, and the visible
 * button, flag and stored values are checked after each.
 */
package com.beldevo.crackthecode

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.beldevo.crackthecode.activity.LanguageActivity
import com.beldevo.crackthecode.activity.MainActivity
import com.beldevo.crackthecode.model.Language
import com.beldevo.crackthecode.util.LanguageUtil
import com.beldevo.crackthecode.util.NotificationUtil
import com.beldevo.crackthecode.util.NotificationWorker
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.jwang123.flagkit.FlagKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val context get() = Host.context
    private val work get() = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
    /**
     * Ids and states of the work enqueued under the unique name equal to NotificationWorker's
     * class name.
     */
    private val reminders get() = work.getWorkSpecIdAndStatesForName(NotificationWorker::class.java.name)

    @Before
    fun start() = Host.start()

    private fun main() = Host.launch(MainActivity::class.java).get()

    private fun MainActivity.languageButton() = findViewById<AppCompatButton>(R.id.pickLanguage)

    /**
     * Flags are compared by the solid colour of their GradientDrawable; the button's flag is its
     * left compound drawable.
     */
    private fun flagColor(button: TextView) = (button.compoundDrawables[0] as GradientDrawable).color!!.defaultColor

    private fun flagColor(code: String) = (FlagKit.drawableWithFlag(context, code) as GradientDrawable).color!!.defaultColor

    @Test
    fun startShowsTheMenuWithTheSavedLanguageAndSchedulesTheReminder() {
        // Saved before launch, so the menu must read it at start.
        LanguageUtil.saveLanguage(context, Language("France", "fr", "FR"))
        val main = main()

        for (id in listOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4)) {
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adViewMain).visibility)
        assertEquals("France", main.languageButton().text.toString())
        assertEquals(flagColor("fr"), flagColor(main.languageButton()))
        // Launching the menu leaves exactly one reminder under the name, and it is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, reminders.single().state)
    }

    @Test
    fun pickingALanguageSavesItAndTheScreensFollowIt() {
        val main = main()
        // Drops the intents started during launch, so the next one read is the picker's.
        Host.started(main)
        main.languageButton().performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(LanguageActivity::class.java.name, request.intent.component!!.className)

        val picker = Host.launch(LanguageActivity::class.java, request.intent).get()
        val list = picker.findViewById<RecyclerView>(R.id.languageView)
        assertEquals(6, list.adapter!!.itemCount)
        // The rows exist as view holders because the list was laid out by setup.
        val rows = (0 until 6).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        val radios = rows.map { it.findViewById<TextView>(R.id.languageRadio) as android.widget.RadioButton }
        // Only the first row is checked before any pick here.
        assertEquals(listOf(true, false, false, false, false, false), radios.map { it.isChecked })
        // Row 3 is France; clicking it saves the language, toasts its name and closes the picker.
        rows[3].performClick()

        assertEquals("fr", LanguageUtil.loadLanguage(context).code)
        Host.assertToast(R.string.successful_change_language, "France")
        assertTrue(picker.isFinishing)
        // Even a cancelled result makes the menu show the saved language, so the menu reads it
        // again on any result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("France", main.languageButton().text.toString())
        assertEquals(flagColor("fr"), flagColor(main.languageButton()))
        val next = Host.launch(LanguageActivity::class.java).get()
        // An activity started after the pick runs with the saved language's locale.
        assertEquals("fr", next.resources.configuration.locales[0].language)
    }

    @Test
    fun theReminderPostsItsNotificationAndSchedulesTheNext() {
        main()
        val first = reminders.single().id
        // Runs the enqueued reminder directly instead of waiting out its delay.
        WorkManagerImpl.getInstance(context).startWork(first)
        Host.idle()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(context.getString(R.string.can_you_crack_the_code), shadowOf(notification).contentTitle)
        val bodies = listOf(R.string.noti_1, R.string.noti_2, R.string.noti_3, R.string.noti_4).map(context::getString)
        // The text is one of four messages, so the test accepts any of them.
        assertTrue(shadowOf(notification).contentText in bodies)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val next = reminders.single { it.state == WorkInfo.State.ENQUEUED }
        // Running the reminder enqueues the next one under the same name with a new id.
        assertTrue(next.id != first)
    }

    /** Window 10:55 to 13:05 for the default best hour; the reminder's delay as the enqueued work holds it. */
    @Test
    fun theReminderGoesAtTheWindowsStartItsEndOrTheNextDaysStart() {
        val zone = TimeZone.getDefault()
        fun delayAt(hour: Int, minute: Int): Long {
            // A zone in which it is now hour:minute:30, so that the minute does not turn during the call.
            val local = Duration.ofMinutes(hour * 60L + minute).plusSeconds(30).toMillis()
            val day = Duration.ofDays(1).toMillis()
            // Offset that makes the target the local time now, folded into [-12 h, +12 h) so it
            // stays a valid zone offset; e.g. at 08:00:00 UTC, 9:30:30 needs +1 h 30 min 30 s.
            val offset = Math.floorMod(local - System.currentTimeMillis() + day / 2, day) - day / 2
            TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
            NotificationUtil.scheduleNotification(context)
            // The delay is read from the enqueued work spec, so only WorkManager's stored value is
            // checked.
            return work.getWorkSpec(reminders.single { it.state == WorkInfo.State.ENQUEUED }.id).initialDelay
        }
        try {
            // Before the window, the reminder waits for its start: 9:30 to 10:55 is 85 minutes.
            assertEquals(Duration.ofMinutes(85).toMillis(), delayAt(9, 30))
            // Inside the window it waits for the end: 12:00 to 13:05 is 65 minutes.
            assertEquals(Duration.ofMinutes(65).toMillis(), delayAt(12, 0))
            // After the window it waits for the next day's start: 14:00 to 10:55 is 20 h 55 min.
            assertEquals(Duration.ofMinutes(20 * 60 + 55).toMillis(), delayAt(14, 0))
        } finally {
            // Restores the zone even when an assertion fails, so later tests see the real one.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun silentSignInFailsThenTheSignInScreenAnswers() {
        val main = main()
        // No account at start, so the silent sign-in fails and the menu starts the interactive
        // sign-in for a result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.action)
        assertEquals(1019, request.requestCode)

        // Feeds one sign-in result and returns the message of any dialog it shows, dismissing it;
        // null means no dialog.
        fun answer(data: Intent): String? {
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data)
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
            dialog.dismiss()
            return dialog.findViewById<TextView>(android.R.id.message).text.toString()
        }
        // A status message in the result is shown as it is; with none, a generic error string is
        // shown and no account is kept.
        assertEquals("network error", answer(Intent().putExtra(Auth.GoogleSignInApi.EXTRA_STATUS_MESSAGE, "network error")))
        assertEquals(context.getString(R.string.signin_other_error), answer(Intent()))
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
        // A result carrying an account name shows no dialog and makes that account the signed-in
        // one.
        assertNull(answer(Intent().putExtra(Auth.GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player")))
        assertEquals("player", GoogleSignIn.getLastSignedInAccount(context)!!.name)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val main = main()
        main.onBackPressed()
        Host.assertToast(R.string.back_again_to_exit)
        assertFalse(main.isFinishing)
        // After two seconds the first press has expired, so the next press only warns again; a
        // third press right after it leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theLanguageIsKeptAndDefaultsToTheDevicesLocale() {
        RuntimeEnvironment.setQualifiers("vi-rVN")
        // With nothing saved, the device locale's codes are returned under the name "Language"; a
        // saved language is then read back unchanged.
        assertEquals(Language("Language", "vi", "VN"), LanguageUtil.loadLanguage(context))
        LanguageUtil.saveLanguage(context, Language("Pakistan", "pa", "PK"))
        assertEquals(Language("Pakistan", "pa", "PK"), LanguageUtil.loadLanguage(context))
    }

    @Test
    fun aLanguageWithoutAFlagShowsTheUsFlag() {
        LanguageUtil.saveLanguage(context, Language("Esperanto", "eo", ""))
        // A language with an empty country code gets the US flag.
        assertEquals(flagColor("us"), flagColor(main().languageButton()))
    }
}
