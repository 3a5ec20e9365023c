/*
 * Drives DominiClub's sign-in paths under Robolectric with a local functions server. It covers
 * email login and registration, input checks, Facebook and Google results fed back into
 * DCActivity, login with a raw id, the debug logout and account deletion. ShadowDCActivity records
 * the callbacks the club sends to the engine. Each test starts from a cleared record, an empty
 * user id, online status and no Firebase user.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.quanevo.dominiclub.auth.EmailAuthFirebaseActivity
import com.quanevo.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.engine.ShadowDCActivity
import stubs.functions.FunctionsServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * JUnit builds a new test instance, and so a new server, for every test.
     */
    private val server = FunctionsServer()
    private lateinit var club: DCActivity

    @Before
    fun openClub() {
        server.start()
        ShadowDCActivity.calls.clear()
        ShadowDCActivity.cheatsOn = false
        UserInfoHelper.saveUserId("")
        ConnectionChecker.m_isInternetAvailable = true
        club = openDominiClub()
        // Signing out waits until the club is open, because Helper builds its Firebase app lazily
        // from DCActivity.sharedInstance().
        Helper.getDominiClubFirebaseAuthInstance().signOut()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Opens the email screen the way the club button does, checks it was started with the EMAIL
     * ordinal as request code, fills the form and taps login.
     */
    private fun emailLogin(email: String, password: String, consent: Boolean = false): EmailAuthFirebaseActivity {
        club.findViewById<RelativeLayout>(R.id.loginBtnWithEmail).performClick()
        val started = shadowOf(club).nextStartedActivityForResult
        assertEquals(DCActivity.SIGN_IN_TYPE.EMAIL.ordinal, started.requestCode)
        val activity = Robolectric.buildActivity(EmailAuthFirebaseActivity::class.java, started.intent).setup().get()
        activity.findViewById<EditText>(R.id.textEmail).setText(email)
        activity.findViewById<EditText>(R.id.textPassword).setText(password)
        activity.findViewById<CheckBox>(R.id.receiveMsgCheckBox).isChecked = consent
        activity.findViewById<Button>(R.id.loginBtn).performClick()
        return activity
    }

    private fun awaitLogin() {
        idleUntil { ShadowDCActivity.calls.contains("onLoginCallback") }
        // A login counts as complete when the stored user id equals the Firebase uid and the
        // screen shows the id instead of the email button.
        assertEquals(Helper.getDominiClubFirebaseAuthInstance().currentUser!!.uid, UserInfoHelper.getUserId())
        assertTrue(club.isShown(R.id.yourIdTV) && !club.isShown(R.id.loginBtnWithEmail))
    }

    private fun awaitToast(): String {
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun emailRegistrationLogsIn() {
        val email = emailLogin("new@example.com", "secret1", consent = true)
        awaitLogin()
        // Registration is reported once, before the login callback, and the email screen finishes
        // itself.
        assertEquals(listOf("onRegistrationCallback(1, true)", "onLoginCallback"), ShadowDCActivity.calls)
        assertTrue(email.isFinishing)
    }

    @Test
    fun badEmailAndShortPasswordAreRefused() {
        // Both refusals come before any request, so the engine gets no callback.
        emailLogin("not-an-email", "secret1")
        assertEquals(club.getString(R.string.check_email), awaitToast())
        // The earlier toast was not reset, so awaitToast would return it at once; the second
        // message is read straight after the click instead.
        emailLogin("short@example.com", "12345")
        assertEquals(club.getString(R.string.check_password), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDCActivity.calls.isEmpty())
    }

    @Test
    fun wrongPasswordForAnExistingAccountFails() {
        emailLogin("known@example.com", "secret1")
        awaitLogin()
        // The reset lets awaitToast wait for the new failure toast.
        ShadowToast.reset()
        emailLogin("known@example.com", "wrong12")
        // The message joins email_sign_in_failed and the Firebase error with a newline.
        assertTrue(awaitToast().startsWith(club.getString(R.string.email_sign_in_failed) + "\nThe password is invalid"))
    }

    @Test
    fun loginWithAnIdRegistersOnlyTheFirstTime() {
        val results = mutableListOf<Boolean>()
        // Two logins with the same id both succeed, but only the first registers, and the id
        // becomes the Firebase user's email.
        repeat(2) { EmailAuthFirebaseActivity.processAuth(club, "id-login", DCActivity.SIGN_IN_TYPE.FACEBOOK) { ok, _ -> results += ok } }
        idleUntil { results.size == 2 }
        assertEquals(listOf(true, true), results)
        assertEquals(listOf("onRegistrationCallback(2, false)"), ShadowDCActivity.calls)
        assertEquals("id-login", Helper.getDominiClubFirebaseAuthInstance().currentUser!!.email)
    }

    @Test
    fun debugLogoutShowsOnlyWithCheatsAndLogsOut() {
        // With cheats on, the debug logout shows; tapping it signs out of Firebase, clears the id
        // and reports the club closed last.
        ShadowDCActivity.cheatsOn = true
        emailLogin("cheater@example.com", "secret1")
        awaitLogin()
        assertTrue(club.isShown(R.id.logoutDebug))
        club.findViewById<TextView>(R.id.logoutDebug).performClick()
        idleUntil { club.isShown(R.id.loginBtnWithEmail) }
        assertNull(Helper.getDominiClubFirebaseAuthInstance().currentUser)
        assertEquals("", UserInfoHelper.getUserId())
        assertTrue(ShadowDCActivity.calls.last() == "onDominiClubClosedCallback")
    }

    @Test
    fun deleteAccountDeletesTheSignedInUserOrAsksToReauthenticate() {
        // With nobody signed in, deleteAccount still returns true and asks the user to
        // re-authenticate.
        assertTrue(DCActivity.deleteAccount())
        assertEquals("Please re-authenticate to delete your account and try delete again.", awaitToast())

        emailLogin("staying@example.com", "secret1")
        awaitLogin()
        ShadowToast.reset()
        // Six minutes on the looper clock make this login too old for deletion, so the account
        // stays and still accepts its password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertTrue(DCActivity.deleteAccount())
        assertEquals("Please re-authenticate to delete your account and try delete again.", awaitToast())
        assertTrue(Helper.getDominiClubFirebaseAuthInstance().signInWithEmailAndPassword("staying@example.com", "secret1").isSuccessful)
        ShadowDCActivity.calls.clear()

        emailLogin("leaving@example.com", "secret1")
        awaitLogin()
        // A fresh login is deleted at once: the id is cleared synchronously, and the toast arrives
        // later.
        assertTrue(DCActivity.deleteAccount())
        assertEquals("", UserInfoHelper.getUserId())
        idleUntil { ShadowToast.getTextOfLatestToast() == "Account has been deleted!" }
        ShadowDCActivity.calls.clear()
        // Logging in with a new password for the same email registers again, which shows the
        // account is gone.
        emailLogin("leaving@example.com", "other12")
        awaitLogin()
        assertEquals("onRegistrationCallback(1, false)", ShadowDCActivity.calls.first())
    }

    @Test
    fun facebookLoginSignsInAndCancelFails() {
        club.findViewById<RelativeLayout>(R.id.loginWithFacebookContainer).performClick()
        val started = shadowOf(club).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        // The login request is taken from the intent the SDK started, so the token result built
        // from it matches that request.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")
        val token = AccessToken("token", club.getString(R.string.facebook_app_id), "fb-user-1", request!!.permissions, null, null, null, null, null, null)
        val success = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        // Delivering the result to the club is what reaches the registered Facebook callback.
        shadowOf(club).receiveResult(started.intent, Activity.RESULT_OK, success)
        awaitLogin()
        assertEquals(listOf("onRegistrationCallback(2, false)", "onLoginCallback"), ShadowDCActivity.calls)

        // A canceled Facebook result fails with facebook_sign_in_failed.
        shadowOf(club).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(club.getString(R.string.facebook_sign_in_failed), awaitToast())
    }

    @Test
    fun googleLoginSignsInAndAFailedResultFails() {
        club.findViewById<RelativeLayout>(R.id.loginWithGoogleContainer).performClick()
        val started = shadowOf(club).nextStartedActivityForResult
        assertEquals(DCActivity.SIGN_IN_TYPE.GOOGLE.ordinal, started.requestCode)
        // The email of this account is what processAuth receives as the login.
        val account = GoogleSignInAccount.fromAccount(android.accounts.Account("player@example.com", "com.google"))
        shadowOf(club).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        awaitLogin()
        assertEquals(listOf("onRegistrationCallback(3, false)", "onLoginCallback"), ShadowDCActivity.calls)

        ShadowToast.reset()
        // A canceled result with no account makes getResult throw, giving a toast that starts with
        // google_sign_in_failed.
        shadowOf(club).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(awaitToast().startsWith(club.getString(R.string.google_sign_in_failed)))
    }
}
