package com.beldevo.crackthecode

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Starts the app as Android would, with Robolectric as its host, and writes a picture of its first screen.
 * README's start command runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The host's part: the manifest's providers, and the length of the app's sounds.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        // Any data source becomes a 100 ms sound prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Fails at once if the manifest names no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, postCreate, resume and visible.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        Host.idle()
        val view = activity.window.decorView
        // createBitmap throws on zero width or height, so the decor view must be laid out by now.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/${type.simpleName}.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} is running; its screen: $file")
    }
}
