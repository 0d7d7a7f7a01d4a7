/*
 * Gives every screen a shared base: the saved app language is applied to the context before
 * creation, and onCreate styles the status bar and hides the action bar. updateStatusBarUi
 * rebuilds the status-bar state from three properties, and two of them re-run it on assignment.
 * Subclasses also get helpers for toasts, banner ads, navigation and an optional press-back-twice
 * exit.
 */
package com.beldevo.crackthecode.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.util.ContextWrapper
import com.beldevo.crackthecode.util.LanguageUtil
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    val ANDROID_VERSION_M_OR_ABOVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /**
     * This has no custom setter, so a change only applies at the next updateStatusBarUi call, such
     * as when one of the two properties below is assigned.
     */
    var isFullScreen = true
    var isStatusBarTextDark: Boolean = true
        set(value) {
            field = value
            updateStatusBarUi()
        }

    /**
     * -1 means unset; any other value is used as a colour resource for the status bar.
     */
    var statusBarColorResId: Int = -1
        set(value) {
            field = value
            updateStatusBarUi()
            hideToolBar()
        }

    override fun attachBaseContext(newBase: Context) {
        val language = LanguageUtil.loadLanguage(newBase)
        // This runs before onCreate, so every string and resource this activity loads follows the
        // saved language instead of the device locale.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(language.code)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.elevation = 0f
        updateStatusBarUi()
        hideToolBar()
    }

    fun showCannotLoadAdsMessage() {
        showToast(getString(R.string.cannot_load_ads_message))
    }

    fun loadBannerAdFor(adView: AdView) {
        adView.visibility = View.VISIBLE
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    private fun hideToolBar() {
        supportActionBar?.hide()
    }

    fun hideStatusBar() {
        // Remove notification bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    var enableDoubleBackExit = false
    var exitedOne = false
    fun updateStatusBarUi() {
        if (ANDROID_VERSION_M_OR_ABOVE) {
            var flags = 0
            if (isStatusBarTextDark) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            if (isFullScreen) {
                flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // This replaces every earlier visibility flag. With both properties true the value is
            // LIGHT_STATUS_BAR or LAYOUT_STABLE or LAYOUT_FULLSCREEN, and with both false it is 0.
            window.decorView.systemUiVisibility = flags
        } else {
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        }
        // This is checked after either branch, so a set resource id wins over the black default
        // used below M.
        if (statusBarColorResId != -1) {
            window.statusBarColor = ContextCompat.getColor(this, statusBarColorResId)
        }
    }

    fun gotoActivity(
        activity: Class<out Activity>,
        data: Bundle? = null,
        finishCurrent: Boolean = false
    ) {
        val intent = Intent(this, activity)
        data?.let { intent.putExtras(it) }
        startActivity(intent)
        if (finishCurrent) {
            finish()
        }
    }

    fun showCellChosen() {
        showToast(getString(R.string.choose_a_cell), Toast.LENGTH_SHORT)
    }

    fun showToast(message: String, time: Int = Toast.LENGTH_LONG) {
        val toast = Toast.makeText(this, message, time);

        // failures while showing the toast are ignored
        try {
            toast.show()
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        // With double exit on, a second press within 2000 ms finishes the activity. For example,
        // presses at 0 s and 1.5 s exit, while a press at 2.5 s only shows the hint again because
        // the flag was cleared.
        if (enableDoubleBackExit) {
            if (exitedOne) {
                finish()
            } else {
                exitedOne = true
                Toast.makeText(this, getString(R.string.back_again_to_exit), Toast.LENGTH_SHORT)
                    .show()
                Handler().postDelayed({
                    exitedOne = false
                }, 2000)
            }
        } else {
            super.onBackPressed()
        }
    }
}
