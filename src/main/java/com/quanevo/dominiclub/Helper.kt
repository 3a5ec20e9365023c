/*
 * Holds DominiClub's process-wide state in a companion object. updateDominiClubInfo chains three
 * asynchronous steps: the stored user id, the club config, then user info for a logged-in user.
 * Every path ends in onUpdateFinished, which records success or failure before running the
 * caller's callback. The bonus and service getters read whatever config the last successful load
 * left, and the Firebase app is built lazily from the running DCActivity. The remaining methods
 * are small helpers for the game balance, window touch input, links and connectivity.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

/**
 * DominiClub's shared state: the club info loaded from the server, the local game balance that the
 * engine hands over, and the club's own Firebase app.
 */
class Helper {
    companion object {
        private const val FIREBASE_APP_NAME = "DominiClub"
        private const val REGISTRATION_BONUS = "registration_bonus"
        private const val INVITE_BONUS = "invite_bonus"
        private const val SERVICE_DOWN = "service_down"

        /** The local game balance (resource name to amount); the engine sets it. */
        var m_gameInfo: Map<String, String> = mapOf()

        /**
         * Both start as empty objects, so the opt getters return 0 or false until a load succeeds;
         * a failed request leaves the previous values in place.
         */
        private var m_clubConfig = JSONObject()
        private var m_userInfo = JSONObject()
        private var m_isLastUpdateFailed = false

        /** Initialized on first use, with the context of the running DominiClub screen. */
        private val m_firebaseApp: FirebaseApp by lazy {
            // DCActivity.sharedInstance() must be non-null on first access or the !! throws;
            // initializing under its own name keeps this app apart from the default Firebase app.
            val options = FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000")
                .setApiKey("API_KEY_PLACEHOLDER")
                .setProjectId("dominiclub-placeholder")
                .build()
            FirebaseApp.initializeApp(DCActivity.sharedInstance()!!, options, FIREBASE_APP_NAME)
        }

        fun getDominiClubFirebaseInstance(): FirebaseApp {
            return m_firebaseApp
        }

        fun getDominiClubFirebaseAuthInstance(): FirebaseAuth {
            return FirebaseAuth.getInstance(getDominiClubFirebaseInstance())
        }

        /**
         * Loads the stored user id, then the club config and, for a logged-in user, the user's info.
         * The callback runs once in every case; isLastUpdateDominiClubInfoFailed tells how it went.
         */
        fun updateDominiClubInfo(context: Context, callback: () -> Unit) {
            // The user id is loaded first because isLoggedIn, checked once the config arrives,
            // depends on it.
            UserInfoHelper.loadUserId(context) {
                // If the config request fails, user info is never requested and the failed flag
                // ends true.
                ServerHelper.getRequest(context, ServerHelper.Func.GET_DOMINI_CLUB_CONFIG.funcName, mapOf(),
                    { response ->
                        m_clubConfig = JSONObject(response)
                        // A logged-out user gets no second request, so the update ends successful
                        // with the config alone.
                        if (UserInfoHelper.isLoggedIn()) {
                            updateUserInfo(context, callback)
                        } else {
                            onUpdateFinished(false, callback)
                        }
                    },
                    { onUpdateFinished(true, callback) })
            }
        }

        private fun updateUserInfo(context: Context, callback: () -> Unit) {
            val params = mapOf(ServerHelper.EventParam.USER_ID.fieldName to UserInfoHelper.getUserId())
            ServerHelper.getRequest(context, ServerHelper.Func.GET_USER_INFO.funcName, params,
                { response ->
                    m_userInfo = JSONObject(response)
                    onUpdateFinished(false, callback)
                },
                { onUpdateFinished(true, callback) })
        }

        /**
         * Setting the flag before the callback lets the callback read the outcome through
         * isLastUpdateDominiClubInfoFailed.
         */
        private fun onUpdateFinished(failed: Boolean, callback: () -> Unit) {
            m_isLastUpdateFailed = failed
            callback()
        }

        fun isLastUpdateDominiClubInfoFailed(): Boolean {
            return m_isLastUpdateFailed
        }

        /**
         * optInt gives 0 when the key is absent or no config has loaded yet.
         */
        fun getRegistrationBonusInfo(): Int {
            return m_clubConfig.optInt(REGISTRATION_BONUS)
        }

        fun getInviteBonusInfo(): Int {
            return m_clubConfig.optInt(INVITE_BONUS)
        }

        fun isServiceDown(context: Context): Boolean {
            return m_clubConfig.optBoolean(SERVICE_DOWN)
        }

        /** Posts the local balance as the user's start resources; the callback runs either way. */
        fun sendLocalBallance(context: Context, gameInfo: Map<String, String>, callback: () -> Unit) {
            // The user id pair is added last, so it replaces any game entry with the same key; for
            // example coins 300 is sent together with the id.
            val params = gameInfo + (ServerHelper.EventParam.USER_ID.fieldName to UserInfoHelper.getUserId())
            ServerHelper.postRequest(context, ServerHelper.Func.SET_START_RES.funcName, params,
                { callback() }, { callback() })
        }

        /**
         * Only the user info is cleared; the club config and the stored id stay as they are.
         */
        fun onLogout() {
            m_userInfo = JSONObject()
        }

        fun enableUserInput(activity: Activity, enabled: Boolean) {
            if (enabled) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                // setFlags with the same value and mask sets just the not-touchable bit, so the
                // window ignores touches until it is cleared.
                activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        fun openUrl(activity: Activity, url: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        fun isInternetAvailable(context: Context): Boolean {
            return ConnectionChecker.isInternetAvailable()
        }
    }
}
