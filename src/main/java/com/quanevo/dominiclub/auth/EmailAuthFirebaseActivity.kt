/*
 * Signs users in with Firebase email and password, either from a landscape fullscreen form or,
 * through processAuth, from a login alone. Both paths first try to create the account and then
 * sign in whatever the creation result was, so a login that already has an account still ends
 * signed in. A newly created account reports its sign-in type and email consent to DCActivity's
 * shared instance. processAuth derives the password from the login, while the form uses what the
 * user typed after checking the email pattern and the length.
 */
package com.quanevo.dominiclub.auth

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import java.math.BigInteger
import java.security.MessageDigest

class EmailAuthFirebaseActivity: AppCompatActivity(), View.OnClickListener
{
    private val TAG = "EmailAuthFirebaseActivity"

    companion object
    {
        // Calls _onComplete with the creation result, after onRegistration has been sent for a new
        // account; the listener is bound to _activity and so follows that activity's lifecycle.
        fun createAccount(_activity: AppCompatActivity,
                          _email: String,
                          _password: String,
                          _signInType: DCActivity.SIGN_IN_TYPE,
                          _hasEmailConsent: Boolean,
                          _onComplete: (Boolean) -> Unit)
        {
            val auth = Helper.getDominiClubFirebaseAuthInstance()

            auth.createUserWithEmailAndPassword(_email, _password)
                .addOnCompleteListener(_activity) { task ->
                    if (task.isSuccessful)
                    {
                        DCActivity.sharedInstance()?.onRegistration(_signInType.ordinal, _hasEmailConsent)
                    }

                    _onComplete(task.isSuccessful)
                }
        }

        // The second callback argument is the Firebase error text, or null when the task has no
        // exception.
        fun signIn(_activity: Activity,
                   _email: String,
                   _password: String,
                   _onComplete: (Boolean, String?) -> Unit)
        {
            val auth = Helper.getDominiClubFirebaseAuthInstance()

            auth.signInWithEmailAndPassword(_email, _password)
                .addOnCompleteListener(_activity)
                { task ->
                    _onComplete(task.isSuccessful, task.exception?.localizedMessage)
                }
        }

        fun processAuth(_activity: AppCompatActivity,
                        _login: String,
                        _signInType: DCActivity.SIGN_IN_TYPE,
                        _hasEmailConsent: Boolean = false,
                        _onComplete: (Boolean, String?) -> Unit)
        {
            DCActivity.sharedInstance()?.startLoading()

            val reversedLogin = _login.reversed()
            val password = md5(reversedLogin)

            createAccount(_activity, _login, password, _signInType, _hasEmailConsent)
            { isRegistered ->
                signIn(_activity, _login, password)
                { isSignedIn, errorMsg ->
                    _onComplete(isSignedIn, errorMsg)
                }
            }
        }

        fun md5(_inputString: String): String
        {
            val bytes = MessageDigest.getInstance("MD5").digest(_inputString.toByteArray())
            // BigInteger drops leading zero digits, so padStart restores a fixed 32-character
            // result; a digest whose first byte is 0x0a prints as 31 characters starting with a
            // and is padded to start with 0a.
            return BigInteger(1, bytes).toString(16).padStart(32, '0')
        }

        private fun isValidEmail(_email: String): Boolean
        {
            return Patterns.EMAIL_ADDRESS.matcher(_email).matches()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.auth_with_email)

        findViewById<Button>(R.id.closeEmailBtn).setOnClickListener(this)

        findViewById<Button>(R.id.loginBtn).setOnClickListener(this)

        val passwordView = findViewById<EditText>(R.id.textPassword)
        passwordView.inputType =
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        // Rejects a whole insertion if any of its characters is not a letter or digit: returning
        // empty drops the typed or pasted text, while null keeps it unchanged; pasting ab#c adds
        // nothing.
        passwordView.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                for (i in start until end)
                {
                    if (!Character.isLetterOrDigit(source[i]))
                    {
                        return@InputFilter ""
                    }
                }
                null
            }
        )
    }

    override fun onClick(_view: View)
    {
        when (_view.id)
        {
            R.id.loginBtn ->
            {
                // Both fields are trimmed before validation, so surrounding spaces never count
                // toward the length check.
                signInInternal(findViewById<EditText>(R.id.textEmail).text.toString().trim(),
                    findViewById<EditText>(R.id.textPassword).text.toString().trim())
            }

            R.id.closeEmailBtn ->
            {
                finish()
            }

        }
    }

    private fun signInInternal(_email: String, _password: String)
    {
        if (!isValidEmail(_email))
        {
            val text = getString(R.string.check_email)
            Log.d(TAG, text)

            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            return
        }

        if (!isValidPassword(_password))
        {
            val text = getString(R.string.check_password)
            Log.d(TAG, text)

            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            return
        }

        val hasEmailConsent = findViewById<CheckBox>(R.id.receiveMsgCheckBox).isChecked

        // Sign-in is attempted even when creation fails, which covers an email already registered;
        // the consent box only matters when an account is actually created.
        createAccount(this, _email, _password, DCActivity.SIGN_IN_TYPE.EMAIL, hasEmailConsent)
        { success ->
            signIn(this, _email, _password)
            { isSignedIn, errorMsg ->
                if (isSignedIn)
                {
                    DCActivity.sharedInstance()?.onLogin()
                    finish()
                }
                else
                {
                    DCActivity.sharedInstance()?.signInFailed(DCActivity.SIGN_IN_TYPE.EMAIL, errorMsg)
                }
            }
        }
    }

    private fun isValidPassword(_password: String): Boolean
    {
        val length = _password.length
        // Accepts only lengths of six or more: abc12 fails and abc123 passes.
        if (length > 0)
        {
            if (length > 5)
            {
                return true
            }
        }

        return false
    }
}
