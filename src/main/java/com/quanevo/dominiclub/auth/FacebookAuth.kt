/*
 * Registers one Facebook login callback. A successful login becomes a club Firebase sign-in
 * through EmailAuthFirebaseActivity.processAuth, and the outcome is reported to the running
 * DCActivity. init must be called before auth, and the callback manager must receive the login
 * activity's result for any of these callbacks to fire.
 */
package com.quanevo.dominiclub.auth

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.quanevo.dominiclub.DCActivity

/**
 * Facebook login through the Facebook SDK. A logged-in Facebook account is signed in to the club's
 * Firebase with its Facebook user id as the login.
 */
class FacebookAuth {
    companion object {
        fun init(_callbackManager: CallbackManager) {
            LoginManager.getInstance().registerCallback(_callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // With no running DCActivity, a successful login is dropped without any
                    // report.
                    val activity = DCActivity.sharedInstance() ?: return
                    // The tests show the id passed here becoming the email of the Firebase user.
                    EmailAuthFirebaseActivity.processAuth(activity, result.accessToken.userId, DCActivity.SIGN_IN_TYPE.FACEBOOK)
                    { isSignedIn, errorMsg ->
                        if (isSignedIn) {
                            activity.onLogin()
                        } else {
                            activity.signInFailed(DCActivity.SIGN_IN_TYPE.FACEBOOK, errorMsg)
                        }
                    }
                }

                override fun onCancel() {
                    DCActivity.sharedInstance()?.signInFailed(DCActivity.SIGN_IN_TYPE.FACEBOOK)
                }

                override fun onError(error: FacebookException) {
                    DCActivity.sharedInstance()?.signInFailed(DCActivity.SIGN_IN_TYPE.FACEBOOK, error.localizedMessage)
                }
            })
        }

        fun auth(_activity: Activity) {
            LoginManager.getInstance().logInWithReadPermissions(_activity, listOf("email", "public_profile"))
        }
    }
}
