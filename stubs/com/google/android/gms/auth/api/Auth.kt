// Stand-in for Google sign-in's result reader, which cannot be had here: the sign-in screen's result Intent is a
// success when it carries an account name, which is then kept as the last signed-in account, and else a failure
// with the status message it carries.
package com.google.android.gms.auth.api

import android.accounts.AccountManager
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.Status

object Auth {
    object GoogleSignInApi {
        const val EXTRA_ACCOUNT_NAME = AccountManager.KEY_ACCOUNT_NAME
        const val EXTRA_STATUS_MESSAGE = "statusMessage"

        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
            val name = data?.getStringExtra(EXTRA_ACCOUNT_NAME)
                ?: return GoogleSignInResult(null, Status(data?.getStringExtra(EXTRA_STATUS_MESSAGE)))
            GoogleSignIn.lastSignedInAccount = GoogleSignInAccount(name)
            return GoogleSignInResult(GoogleSignIn.lastSignedInAccount, Status(null))
        }
    }
}
