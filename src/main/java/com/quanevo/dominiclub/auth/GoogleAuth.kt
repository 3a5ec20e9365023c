/*
 * Starts Google's sign-in screen for a result. When the result comes back, it passes the account's
 * email to EmailAuthFirebaseActivity.processAuth and reports success or failure to the given
 * DCActivity.
 */
package com.quanevo.dominiclub.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.quanevo.dominiclub.DCActivity

/**
 * Google sign-in. The signed-in Google account is signed in to the club's Firebase with its email
 * as the login.
 */
class GoogleAuth {
    companion object {
        fun auth(_activity: Activity) {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            val signInIntent = GoogleSignIn.getClient(_activity, options).signInIntent
            // The GOOGLE ordinal is the request code, so the returned result can be matched to
            // this sign-in.
            _activity.startActivityForResult(signInIntent, DCActivity.SIGN_IN_TYPE.GOOGLE.ordinal)
        }

        fun processAuth(_activity: DCActivity, _resultCode: Int, _data: Intent?) {
            try {
                // getResult throws ApiException for a failed or canceled sign-in, which ends in
                // signInFailed with that exception's message.
                val account = GoogleSignIn.getSignedInAccountFromIntent(_data).getResult(ApiException::class.java)
                // An account without an email is passed on as an empty login.
                EmailAuthFirebaseActivity.processAuth(_activity, account.email ?: "", DCActivity.SIGN_IN_TYPE.GOOGLE)
                { isSignedIn, errorMsg ->
                    if (isSignedIn) {
                        _activity.onLogin()
                    } else {
                        _activity.signInFailed(DCActivity.SIGN_IN_TYPE.GOOGLE, errorMsg)
                    }
                }
            } catch (e: ApiException) {
                _activity.signInFailed(DCActivity.SIGN_IN_TYPE.GOOGLE, e.localizedMessage)
            }
        }
    }
}
