/*
 * Checks DominiClub's main screen under Robolectric: its texts and visibility when logged out and
 * logged in, and the error toast when the server is unreachable. It also covers the service down
 * config, the privacy link, closing, and the offline sign-in message. openDominiClub and the
 * DCActivity extensions here are shared with AuthTest. The server starts inside each test so that
 * one test can run against a changed config.
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quanevo.dominiclub.auth.EmailAuthFirebaseActivity
import com.quanevo.idleUntil
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Opens DominiClub the way the engine does, against the cloud functions' stand-in. */
fun openDominiClub(): DCActivity {
    val activity = Robolectric.buildActivity(DCActivity::class.java).setup().get()
    // Waiting for the progress bar to hide covers both a successful and a failed load, as the
    // failed request test shows.
    idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    return activity
}

fun DCActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
 */
fun DCActivity.isShown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class DominiClubTest {
    private var server = FunctionsServer()

    @Before
    fun setUp() {
        ShadowDCActivity.calls.clear()
        // Clearing the in-memory id keeps a login from an earlier test from carrying over.
        UserInfoHelper.saveUserId("")
        ConnectionChecker.m_isInternetAvailable = true
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun opensLoggedOutWithTheRegistrationBonusFromTheServer() {
        server.start()
        val activity = openDominiClub()
        assertEquals("Get 50 coins for registration", activity.text(R.id.pos1TV))
        assertTrue(activity.isShown(R.id.loginBtnWithEmail) && activity.isShown(R.id.features_block))
        assertTrue(!activity.isShown(R.id.statusMessage) && !activity.isShown(R.id.yourIdTV) && !activity.isShown(R.id.logoutDebug))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedRequestShowsTheErrorAndStillSetsUpTheScreen() {
        // Starting and then stopping the server leaves nothing listening, so every request fails.
        server.start().stop()
        val activity = openDominiClub()
        assertEquals(activity.getString(R.string.dc_request_error), ShadowToast.getTextOfLatestToast())
        assertTrue(Helper.isLastUpdateDominiClubInfoFailed())
        // The connections title still gets its text after the failure.
        assertEquals(activity.getString(R.string.token_dominiclub_connections), activity.text(R.id.connections_title))
    }

    @Test
    fun whenTheServiceIsDownEmailLoginIsHidden() {
        val config = File.createTempFile("functions-config", ".json")
        // Writes the same config with service_down true, which Helper.isServiceDown reads; the
        // screen should then hide email login and show the status message.
        config.writeText(JSONObject(File("stubs/test/functions/functions-config.json").readText()).put("service_down", true).toString())
        server = FunctionsServer(config).start()
        val activity = openDominiClub()
        assertTrue(!activity.isShown(R.id.loginBtnWithEmail) && activity.isShown(R.id.statusMessage))
    }

    @Test
    fun loggedInShowsTheInviteBonusAndTheServerKeepsTheLocalBalance() {
        server.start()
        val activity = openDominiClub()
        // The balance is set before login, and the server is expected to keep the 300 coins for
        // the new user.
        Helper.m_gameInfo = mapOf("coins" to "300")
        ShadowDCActivity.cheatsOn = false
        // The callback ignores the outcome and calls onLogin directly.
        EmailAuthFirebaseActivity.processAuth(activity, "balance@example.com", DCActivity.SIGN_IN_TYPE.EMAIL) { _, _ -> activity.onLogin() }
        idleUntil { ShadowDCActivity.calls.contains("onLoginCallback") }
        assertEquals("Get 25 coins for each friend you bring to the game", activity.text(R.id.pos1TV))
        assertEquals("Your friend gets 15 coins", activity.text(R.id.pos2TV))
        assertTrue(activity.isShown(R.id.yourIdTV) && !activity.isShown(R.id.loginWithGoogleContainer))
        assertTrue(!activity.isShown(R.id.logoutDebug))

        var userInfo: String? = null
        val uid = mapOf(ServerHelper.EventParam.USER_ID.fieldName to UserInfoHelper.getUserId())
        // The error callback also sets userInfo, so the wait ends either way and a failure shows
        // up when the JSON is parsed.
        ServerHelper.getRequest(activity, ServerHelper.Func.GET_USER_INFO.funcName, uid, { userInfo = it }, { userInfo = it.toString() })
        idleUntil { userInfo != null }
        assertEquals("300", JSONObject(userInfo!!).getString("coins"))
    }

    @Test
    fun privacyLinkOpensTheBrowserAndCloseTellsTheEngine() {
        server.start()
        val activity = openDominiClub()
        activity.findViewById<TextView>(R.id.privacyPoliciyTV).performClick()
        // The privacy link goes out as an ACTION_VIEW intent with token_privacy_url as its data.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.token_privacy_url), intent.dataString)

        activity.findViewById<Button>(R.id.closeBtn).performClick()
        assertEquals(listOf("onDominiClubClosedCallback"), ShadowDCActivity.calls)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInFailedOfflineShowsNoConnection() {
        server.start()
        val activity = openDominiClub()
        // Going offline after opening turns the failure toast into token_no_connection with the
        // given message on a new line.
        ConnectionChecker.m_isInternetAvailable = false
        activity.signInFailed(DCActivity.SIGN_IN_TYPE.GOOGLE, "timeout")
        assertEquals(activity.getString(R.string.token_no_connection) + "\ntimeout", ShadowToast.getTextOfLatestToast())
    }
}
