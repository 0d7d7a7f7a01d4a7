// Stand-in for Google sign-in, which cannot be had here: no account until a sign-in result says so (see Auth), so
// silent sign-in fails while none is kept, and the sign-in screen is only an Intent for the host to answer.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val name: String)

class Status(val statusMessage: String?)

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess get() = signInAccount != null
}

class GoogleSignInOptions private constructor(val scopeArray: Array<String>) {
    companion object {
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(arrayOf("games"))
    }
}

class GoogleSignInClient {
    val signInIntent get() = Intent(ACTION_SIGN_IN)

    fun silentSignIn(): Task<GoogleSignInAccount?> = GoogleSignIn.lastSignedInAccount?.let { Tasks.forResult(it) }
        ?: Tasks.forException(IllegalStateException("no account is signed in"))

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

object GoogleSignIn {
    /** What the last successful sign-in result kept; every sign-in here is the games sign-in. */
    var lastSignedInAccount: GoogleSignInAccount? = null

    fun getLastSignedInAccount(context: Context) = lastSignedInAccount

    /**
     * Scopes are ignored: any account passes, while the real check needs each scope granted.
     */
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: String) = account != null

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()
}
