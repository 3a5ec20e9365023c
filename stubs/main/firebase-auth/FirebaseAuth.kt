/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry here serves:
 * only the members the app calls. Email and password accounts are kept in memory, one FirebaseAuth
 * per FirebaseApp; results are real Tasks of play-services-tasks, and a failure carries an
 * exception with a message. As in Firebase, deleting an account needs a sign-in or
 * reauthentication in the last five minutes.
 */
package com.google.firebase.auth

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser) {
        var signedInAt = SystemClock.elapsedRealtime()
    }

    private val m_accounts = HashMap<String, Account>()

    /**
     * Starts null in each process; Firebase restores the signed-in user after a restart.
     */
    var currentUser: FirebaseUser? = null
        private set

    /** Like Firebase, a new account is signed in at once. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        // Firebase also rejects an empty email or password and any password under six characters,
        // with typed exceptions; this stub checks only for a duplicate, failing with a plain
        // Exception.
        if (m_accounts.containsKey(email)) {
            return Tasks.forException(Exception("The email address is already in use by another account."))
        }
        val user = FirebaseUser(this, UUID.randomUUID().toString(), email)
        m_accounts[email] = Account(password, user)
        currentUser = user
        // Already complete on return; Firebase completes it after its server answers.
        return Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = m_accounts[email]
        if (account == null || account.password != password) {
            return Tasks.forException(Exception("The password is invalid or the user does not have a password."))
        }
        account.signedInAt = SystemClock.elapsedRealtime()
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    internal fun reauthenticate(user: FirebaseUser, credential: AuthCredential): Task<Void> = synchronized(this) {
        val account = m_accounts[user.email]
        if (account?.user != user || credential.email != user.email || credential.password != account.password) {
            return Tasks.forException(Exception("The supplied auth credential is incorrect."))
        }
        account.signedInAt = SystemClock.elapsedRealtime()
        return Tasks.forResult(null)
    }

    internal fun delete(user: FirebaseUser): Task<Void> = synchronized(this) {
        val account = m_accounts[user.email]
        if (account?.user != user) {
            return Tasks.forException(Exception("There is no user record corresponding to this identifier."))
        }
        if (SystemClock.elapsedRealtime() - account.signedInAt > RECENT_LOGIN_MS) {
            return Tasks.forException(Exception("This operation is sensitive and requires recent authentication."))
        }
        m_accounts.remove(user.email)
        if (currentUser == user) {
            currentUser = null
        }
        return Tasks.forResult(null)
    }

    companion object {
        private const val RECENT_LOGIN_MS = 5 * 60 * 1000L
        private val m_instances = HashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(m_instances) {
            m_instances.getOrPut(app) { FirebaseAuth() }
        }
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {
    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(this, credential)

    fun delete(): Task<Void> = auth.delete(this)
}

open class AuthCredential internal constructor(internal val email: String, internal val password: String)

class AuthResult internal constructor(val user: FirebaseUser)

class EmailAuthProvider private constructor() {
    companion object {
        @JvmStatic
        fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
    }
}
