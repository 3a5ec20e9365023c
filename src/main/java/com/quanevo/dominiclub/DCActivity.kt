/*
 * Runs the club screen. It loads club info, shows either the sign-in options or the signed-in
 * bonus view, and reports login, registration and closing to native engine code through external
 * callbacks. onCreate stores the instance in a static slot, sets up a full-screen landscape window
 * and the Facebook callback manager, then brackets the first Helper.updateDominiClubInfo call with
 * startLoading and stopLoading. setupGui rebuilds the widgets after each state change (load,
 * resume, login, logout) and chooses them by UserInfoHelper.isLoggedIn. Sign-in outcomes arrive
 * through onActivityResult and through the public onLogin, onRegistration and signInFailed.
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.quanevo.dominiclub.auth.EmailAuthFirebaseActivity
import com.quanevo.dominiclub.auth.FacebookAuth
import com.quanevo.dominiclub.auth.GoogleAuth
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

class DCActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = this::class.simpleName
    /**
     * Created along with the activity and handed to FacebookAuth.init. onActivityResult passes
     * every result to it before its own dispatch, so the Facebook SDK can finish its login flow.
     */
    private val m_facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Entry ordinals serve as request codes (APPLE 0, EMAIL 1, FACEBOOK 2, GOOGLE 3) for
     * startActivityForResult and onActivityResult, so reordering the entries changes the codes.
     */
    enum class SIGN_IN_TYPE {
        APPLE,
        EMAIL,
        FACEBOOK,
        GOOGLE
    }

    companion object {
        /**
         * Set in onCreate and not reset in this class. deleteAccount uses it as the Toast context,
         * so it is null if no activity has been created yet.
         */
        var mInstance: DCActivity? = null

        fun sharedInstance(): DCActivity? {
            return mInstance
        }

        /**
         * Static for Java and native callers. It signs out first, yet the captured user object
         * still drives the async reauthenticate and delete. The saved user id is cleared and true
         * is returned at once, before either task finishes, so the return value says nothing about
         * whether deletion succeeded.
         */
        @JvmStatic
        public fun deleteAccount(): Boolean {
            val firebaseAuth = Helper.getDominiClubFirebaseAuthInstance()
            val user = firebaseAuth.currentUser
            firebaseAuth.signOut()

            if (user != null) {
                var credential: AuthCredential? = null
                val email = user.email
                if (email != null) {
                    credential =
                        EmailAuthProvider.getCredential(email, "PASSWORD_PLACEHOLDER")
                }

                // A user without an email gets no credential, so the reauthenticate and delete
                // steps are skipped. The delete is tried even when reauthentication fails, and
                // reports for itself whether a recent sign-in is needed.
                credential?.let {
                    user.reauthenticate(it)
                        .addOnCompleteListener { task ->
                            user.delete()
                                .addOnCompleteListener { deleteTask ->
                                    val text = if (deleteTask.isSuccessful) "Account has been deleted!"
                                        else "Please re-authenticate to delete your account and try delete again."
                                    Toast.makeText(sharedInstance(), text, Toast.LENGTH_LONG).show()
                                }
                        }
                }
            } else {
                 Toast.makeText(sharedInstance(), "Please re-authenticate to delete your account and try delete again.", Toast.LENGTH_LONG).show()
            }
            UserInfoHelper.saveUserId("")

            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInstance = this
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(application)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.dominiclub_activity_main)

        // Lets content draw behind the system bars. When the decor view provides an insets
        // controller, the bars stay hidden until the user swipes them in.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.getWindowInsetsController(window.decorView)?.let { windowInsetsController: WindowInsetsControllerCompat ->
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

            // Cutout mode exists from API 28 (P). Short edges lets the landscape layout extend
            // into a notch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            // FacebookAuth.init and the first load run only when an insets controller was
            // returned, because they sit inside this let.
            FacebookAuth.init(m_facebookCallbackManager)
            startLoading()
            continueLoading()
        }
    }

    /**
     * The callback runs once the club info request ends. On failure it still builds the GUI, after
     * an error Toast. The input lock set by startLoading in onCreate is released only here.
     */
    private fun continueLoading() {
        Helper.updateDominiClubInfo(this, {
            if (Helper.isLastUpdateDominiClubInfoFailed()) {
                Toast.makeText(this, R.string.dc_request_error, Toast.LENGTH_LONG).show()
            }
            setupGui()
            stopLoading()
        })
    }

    /**
     * Shows the shared progress bar and blocks input. Calls are not counted, so the first
     * stopLoading after any number of startLoading calls unlocks input.
     */
    fun startLoading() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        Helper.enableUserInput(this, false)
        progressBar.visibility = VISIBLE
    }

    fun stopLoading() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        Helper.enableUserInput(this, true)
        progressBar.visibility = GONE
    }

    override fun onResume() {
        super.onResume()
        // On first start, onResume runs right after onCreate. setupGui therefore runs before club
        // info arrives and again in continueLoading's callback, and returning from the email or
        // sign-in screens refreshes the view.
        setupGui()
    }

    //+ Callbacks for engine

    private external fun onDominiClubClosedCallback()

    /**
     * Native methods, each bound to a JNI implementation. Calling one before its library is loaded
     * throws UnsatisfiedLinkError.
     */
    private external fun onLoginCallback()

    private external fun onRegistrationCallback(_signInType: Int, _hasEmailConsent : Boolean)

    /**
     * setupGui asks this to decide whether the debug logout label is shown to a logged-in user.
     */
    public external fun isCheatsOn(): Boolean

    //- Callbacks for engine end

    fun onLogin() {
        startLoading()
        // Throws when no Firebase user is current, after the progress bar is already showing.
        val currentUser = UserInfoHelper.getCrtFirebaseUser() ?: throw Exception("Error while calling UserInfoHelper.getCrtFirebaseUser()!")
        val userId = currentUser.uid
        UserInfoHelper.saveUserId(userId)
        // The order matters. The local balance is sent first, then club info is refreshed for the
        // new user, and only then are the GUI rebuilt, the engine told of the login and input
        // unlocked.
        Helper.sendLocalBallance(this, Helper.m_gameInfo,{
            Helper.updateDominiClubInfo(this, {
                setupGui()
                onLoginCallback()
                stopLoading()
            })
        })
    }

    /**
     * Fully synchronous: input is blocked only while the native callback runs.
     */
    fun onRegistration(_signInType: Int, _hasEmailConsent : Boolean) {
        startLoading()
        onRegistrationCallback(_signInType, _hasEmailConsent)
        stopLoading()
    }

    /**
     * Reached only from the debug logout label. It signs out of the club's Firebase app, clears
     * the user through onLogout, then tells the engine the club was closed. The activity itself is
     * not finished here.
     */
    private fun logout() {
        val dominiClubFirebaseInstance = Helper.getDominiClubFirebaseInstance()
        startLoading()
        FirebaseAuth.getInstance(dominiClubFirebaseInstance).signOut()
        onLogout()
        stopLoading()
        onDominiClubClosedCallback()
    }

    /**
     * The view switches back to sign-in mode only in the callback, after the stored user id has
     * been deleted.
     */
    private fun onLogout() {
        startLoading()
        UserInfoHelper.deleteUserId(this, {
            Helper.onLogout()
            setupGui()
            stopLoading()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //+ Facebook Auth
        m_facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        //- Facebook Auth end

        when (requestCode) {
            // Google results match the GOOGLE ordinal (3). The email result, requested with EMAIL
            // (1), and any other code only log a warning.
            SIGN_IN_TYPE.GOOGLE.ordinal -> {
                GoogleAuth.processAuth(this, resultCode, data)
            }
            else -> {
                Log.w(TAG,"Check flag")
            }
        }
    }

    /**
     * No connection takes priority over the sign-in type. GOOGLE and FACEBOOK get their own text,
     * while APPLE and EMAIL keep the email text. Example: a Facebook failure while offline shows
     * the no-connection text, plus the exception message on a second line when one is given.
     */
    fun signInFailed(_signInType: SIGN_IN_TYPE, _exceptionMsg: String? = null)
    {
        stopLoading()

        var stringResultId : Int = R.string.email_sign_in_failed
        if (!Helper.isInternetAvailable(this)) {
            stringResultId = R.string.token_no_connection
        }
        else when (_signInType) {
            SIGN_IN_TYPE.GOOGLE -> stringResultId = R.string.google_sign_in_failed
            SIGN_IN_TYPE.FACEBOOK -> stringResultId = R.string.facebook_sign_in_failed
            else -> null
        }

        var signInResultText = getString(stringResultId)
        _exceptionMsg?.let {
            signInResultText += "\n$it"
        }
        Toast.makeText(this, signInResultText, Toast.LENGTH_LONG).show()
    }

    //+ GUI setup
    private fun checkServiceAvailable() {
        // When Helper reports the service as down, only email login is hidden and the status
        // message shown. Facebook and Google visibility is left to setupGui.
        val loginWithEmailContainer: RelativeLayout = findViewById<RelativeLayout>(R.id.loginBtnWithEmail)
        val statusMessage: TextView = findViewById<TextView>(R.id.statusMessage)
        if (Helper.isServiceDown(this)) {
            loginWithEmailContainer.visibility = GONE
            statusMessage.visibility = VISIBLE
        } else {
            loginWithEmailContainer.visibility = VISIBLE
            statusMessage.visibility = GONE
        }
    }

    /**
     * Re-registers the listeners and rewrites the labels on each call, so it can follow any state
     * change. Both branches rely on checkServiceAvailable running first.
     */
    private fun setupGui() {
        checkServiceAvailable()

        findViewById<Button>(R.id.closeBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.logoutDebug).setOnClickListener(this)
        findViewById<TextView>(R.id.privacyPoliciyTV).setOnClickListener(this)
        val loginWithEmailContainer: RelativeLayout = findViewById<RelativeLayout>(R.id.loginBtnWithEmail)
        loginWithEmailContainer.setOnClickListener(this)
        val loginWithFacebookContainer: RelativeLayout = findViewById<RelativeLayout>(R.id.loginWithFacebookContainer)
        loginWithFacebookContainer.setOnClickListener(this)
        val loginWithGoogleContainer: RelativeLayout = findViewById<RelativeLayout>(R.id.loginWithGoogleContainer)
        loginWithGoogleContainer.setOnClickListener(this)

        val isLoggedIn = UserInfoHelper.isLoggedIn()
        val tvConnectionsTitle: TextView = findViewById<TextView>(R.id.connections_title)
        val tvBonus1: TextView = findViewById<TextView>(R.id.pos1TV)
        val tvBonus2: TextView = findViewById<TextView>(R.id.pos2TV)
        val tvBonus3: TextView = findViewById<TextView>(R.id.pos3TV)
        findViewById<TextView>(R.id.privacyPoliciyTV).setText(R.string.privacy_policy)
        val tvShowId: TextView = findViewById<TextView>(R.id.yourIdTV)
        if (!isLoggedIn) {
            findViewById<LinearLayout>(R.id.features_block).visibility = VISIBLE
            findViewById<TextView>(R.id.connections_subtitle).visibility = VISIBLE
            tvConnectionsTitle.setText(R.string.token_dominiclub_connections)
            val registrationBonus = Helper.getRegistrationBonusInfo()
            // %coins% is replaced case-sensitively. For example, a bonus of 100 turns "%coins%" in
            // the template into "100".
            tvBonus1.text = getString(R.string.token_get_coins_for_registration).replace("%coins%", registrationBonus.toString(), false)
            tvBonus2.setText(R.string.token_use_coins_and_crystals)
            tvBonus3.setText(R.string.token_available_on_any_device)

            val logoutDebug = findViewById<TextView>(R.id.logoutDebug)
            logoutDebug.visibility = GONE

            // Set while logged out but kept hidden. The logged-in branch shows yourIdTV without
            // rewriting it, so it keeps whatever text it last held.
            tvShowId.text = getString(R.string.congrats_on_registration).replace("%coins%", registrationBonus.toString(), false)
            tvShowId.visibility = GONE
            // Email login keeps the visibility that checkServiceAvailable gave it.
            loginWithFacebookContainer.visibility = VISIBLE
            loginWithGoogleContainer.visibility = VISIBLE
        }
        else {
            findViewById<LinearLayout>(R.id.features_block).visibility = GONE
            findViewById<TextView>(R.id.connections_subtitle).visibility = GONE
            tvConnectionsTitle.setText(R.string.token_dominiclub)
            val invite4MoreCoinsBonus = Helper.getInviteBonusInfo()
            tvBonus1.text = getString(R.string.token_get_friend_for_game).replace("%coins%", invite4MoreCoinsBonus.toString(), false)
            tvBonus2.text = getString(R.string.token_friend_get_coins).replace("%coins%", 15.toString(), false)
            tvBonus3.setText(R.string.token_more_friend_more_coins)
            // The debug logout label is shown only to a logged-in user when the engine reports
            // cheats on.
            if (isCheatsOn()) {
                val logoutDebug = findViewById<TextView>(R.id.logoutDebug)
                logoutDebug.visibility = VISIBLE
            }
            tvShowId.visibility = VISIBLE

            // Logged-in users see no login buttons, which overrides checkServiceAvailable's choice
            // for email.
            loginWithEmailContainer.visibility = GONE
            loginWithFacebookContainer.visibility = GONE
            loginWithGoogleContainer.visibility = GONE
        }
    }

    //- GUI setup end

    override fun onClick(v: View) {
        when (v.id) {
            // The engine is told about the close before the activity finishes. View ids without a
            // branch are ignored.
            R.id.closeBtn -> {
                onDominiClubClosedCallback()
                finish()
            }
            R.id.logoutDebug ->
                logout()

            R.id.privacyPoliciyTV ->
                Helper.openUrl(this, getString(R.string.token_privacy_url))

            R.id.loginBtnWithEmail -> {
                // The EMAIL ordinal (1) is the request code.
                startActivityForResult(Intent(this, EmailAuthFirebaseActivity::class.java), SIGN_IN_TYPE.EMAIL.ordinal)
            }
            R.id.loginWithFacebookContainer -> {
                // Facebook and Google flows start in their helpers. Outcomes come back through
                // onActivityResult and the public callbacks.
                FacebookAuth.auth(this)
            }
            R.id.loginWithGoogleContainer -> {
                GoogleAuth.auth(this)
            }
            else -> null
        }
    }
}
