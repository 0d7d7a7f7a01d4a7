package com.beldevo.crackthecode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.LeaderboardsClient
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What Android does for the app and Robolectric does not, and the waits its threads need. */
object Host {
    /**
     * The application is rebuilt for each test, so this is looked up on every use.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Media players learn their sound's length, and the app gets a WorkManager of its own, as each new process does
     * through the manifest's InitializationProvider (WorkManager's singleton would outlive a test); the stand-ins
     * start with no account and no scores.
     */
    fun start() {
        // Gives every sound a 100 ms length and no preparation delay. Without a provider,
        // Robolectric's media player rejects data sources it knows nothing about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // A SynchronousExecutor runs work on the calling thread, so started work finishes within
        // the call.
        val executor = SynchronousExecutor()
        // Replaces WorkManager's singleton with one using an in-memory database (the true
        // argument), so enqueued work does not carry from one test to the next.
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(context, Configuration.Builder().setExecutor(executor).build(), WorkManagerTaskExecutor(executor), true)
        )
        GoogleSignIn.lastSignedInAccount = null
        LeaderboardsClient.scores.clear()
    }

    /**
     * setup() runs the activity through create, start, resume and visible. Tasks posted meanwhile
     * are then drained.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the clock, the animations and the app's other threads run until [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        // The 10 s limit is real time, while each round advances the looper clock by 100 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives the app's background threads time to run.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    fun assertToast(id: Int, vararg args: Any) = assertEquals(context.getString(id, *args), toast)

    /** The intents the activity started, oldest first. */
    fun started(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()
}
