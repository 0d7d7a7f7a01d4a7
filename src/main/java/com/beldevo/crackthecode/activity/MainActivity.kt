/*
 * Runs the home screen: it starts the ads SDK and a banner, wires four buttons to GameActivity and
 * one to LanguageActivity, tries Google Play Games sign-in and schedules a notification. Sign-in
 * first tries silently and only opens the interactive sign-in screen when that fails. That
 * screen's outcome and the language screen's closing both come back through onActivityResult, told
 * apart by RC_SIGN_IN and RC_LANGUAGE. Back presses use BaseActivity's press-twice exit.
 */
package com.beldevo.crackthecode.activity

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.jwang123.flagkit.FlagKit
import com.beldevo.crackthecode.R
import com.beldevo.crackthecode.util.Constant
import com.beldevo.crackthecode.util.LanguageUtil
import com.beldevo.crackthecode.util.NotificationUtil
import java.util.Calendar

class MainActivity : BaseActivity() {
    private val RC_SIGN_IN = 1019
    private val RC_LANGUAGE = 2021
    override fun onCreate(savedInstanceState: Bundle?) {
        hideStatusBar()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The SDK is started before loadBannerAdFor requests the banner below.
        MobileAds.initialize(this, getString(R.string.ads_id));

        enableDoubleBackExit = true
        loadBannerAdFor(findViewById(R.id.adViewMain))

        setupActions()

        signInSilently()
        setupNotification()

        initLanguageIcon()
    }

    private fun initLanguageIcon() {
        val language = LanguageUtil.loadLanguage(this)
        //set icon
        val icon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_baseline_arrow_drop_down_24,
            null
        )
        // Falls back to the "us" flag when countryCode is null or FlagKit has no drawable for it.
        try {
            // The country code is lower-cased for the FlagKit lookup, so "US" becomes "us".
            val flagDrawable = FlagKit.drawableWithFlag(this, language.countryCode.toLowerCase())
            findViewById<AppCompatButton>(R.id.pickLanguage).setCompoundDrawablesWithIntrinsicBounds(
                flagDrawable,
                null,
                icon,
                null
            )
        } catch (e: Exception) {
            val flagDrawable = FlagKit.drawableWithFlag(this, "us")
            findViewById<AppCompatButton>(R.id.pickLanguage).setCompoundDrawablesWithIntrinsicBounds(
                flagDrawable,
                null,
                icon,
                null
            )
        }
        // The label is set after either branch, so it updates even when the flag falls back.
        findViewById<AppCompatButton>(R.id.pickLanguage).text = language.text
    }

    private fun setupNotification() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val bestHour = sharedPref.getInt(Constant.KEY_BEST_HOUR, -1)

        // Only a missing value, read as -1, is filled in, so the hour chosen on first launch is
        // kept on later launches, while scheduling still runs every time.
        if (bestHour < 0) {
            var hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // For example, opening at 14:xx stores 13, and opening at 00:xx wraps the hour to 23.
            hour = if (hour > 0) hour - 1 else 23// start notification in previous hour
            sharedPref.edit()
                .putInt(Constant.KEY_BEST_HOUR, hour)
                .apply()
        }
        NotificationUtil.scheduleNotification(this)
    }

    private fun setupActions() {
        findViewById<AppCompatButton>(R.id.button1).setOnClickListener {
            // button1 to button4 pass 2, 3, 4 and 5 to GameActivity.newIntent.
            startActivity(GameActivity.newIntent(this, 2))
        }
        findViewById<AppCompatButton>(R.id.button2).setOnClickListener {
            startActivity(GameActivity.newIntent(this, 3))
        }
        findViewById<AppCompatButton>(R.id.button3).setOnClickListener {
            startActivity(GameActivity.newIntent(this, 4))
        }
        findViewById<AppCompatButton>(R.id.button4).setOnClickListener {
            startActivity(GameActivity.newIntent(this, 5))
        }
        findViewById<AppCompatButton>(R.id.pickLanguage).setOnClickListener {
            startActivityForResult(LanguageActivity.newIntent(this), RC_LANGUAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // A successful sign-in needs no action here; a failure shows its status message, or a
            // generic string when that message is null or empty.
            if (!result.isSuccess) {
                var message = result.status.statusMessage
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error)
                }
                AlertDialog.Builder(this).setMessage(message)
                    .setNeutralButton(android.R.string.ok, null).show()
            }
        } else if (requestCode == RC_LANGUAGE) {
            // The button refreshes on the request code alone, whatever the result code, so backing
            // out of LanguageActivity also redraws it.
            initLanguageIcon()
        }
    }

    private fun startSignInIntent() {
        val signInClient =
            GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        val intent = signInClient.signInIntent
        startActivityForResult(intent, RC_SIGN_IN)
    }

    private fun signInSilently() {
        val signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        val account = GoogleSignIn.getLastSignedInAccount(this)

        // hasPermissions checks the last signed-in account, which may be null, against the Games
        // sign-in scopes; when they are already granted nothing else runs.
        if (!GoogleSignIn.hasPermissions(
                account,
                *signInOptions.scopeArray
            )
        ) {
            // The listener is bound to this activity, and only a failed silent attempt opens the
            // interactive screen, whose result arrives as RC_SIGN_IN.
            GoogleSignIn.getClient(this, signInOptions).silentSignIn()
                .addOnCompleteListener(
                    this,
                    OnCompleteListener<GoogleSignInAccount?> { task ->
                        if (!task.isSuccessful) {
                            startSignInIntent()
                        }
                    })
        }
    }
}
