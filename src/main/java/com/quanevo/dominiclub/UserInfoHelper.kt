/*
 * Keeps the user id in memory and persists it through AsyncPreferences. loadUserId reads storage
 * once per process, and Helper.updateDominiClubInfo calls it before asking isLoggedIn.
 */
package com.quanevo.dominiclub

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import com.quanevo.bfg.placeholder.AsyncPreferences

/**
 * The logged-in user's id, kept in memory and stored with AsyncPreferences so that it lasts across
 * launches. It is read from storage once, on the first loadUserId.
 */
class UserInfoHelper {
    companion object {
        private const val PREFS_NAME = "dominiclub"
        private const val USER_ID = "user_id"

        private var m_preferences: AsyncPreferences? = null
        private var m_userId = ""

        private fun getPreferences(context: Context): AsyncPreferences {
            // The application context keeps the cached preferences from holding on to an activity.
            return m_preferences ?: AsyncPreferences(context.applicationContext, PREFS_NAME).also { m_preferences = it }
        }

        fun loadUserId(context: Context, onLoaded: () -> Unit) {
            // Existing preferences mean storage was already read or written in this process, so
            // the in-memory id is current.
            if (m_preferences != null) {
                onLoaded()
                return
            }
            getPreferences(context).getString(USER_ID, "") { userId ->
                m_userId = userId ?: ""
                onLoaded()
            }
        }

        fun saveUserId(userId: String) {
            m_userId = userId
            // Before the first load there are no preferences yet, so the id is kept only in
            // memory.
            m_preferences?.putString(USER_ID, userId)
        }

        fun deleteUserId(context: Context, callback: () -> Unit) {
            m_userId = ""
            getPreferences(context).putString(USER_ID, "", callback = callback)
        }

        fun getUserId(): String {
            return m_userId
        }

        fun isLoggedIn(): Boolean {
            return m_userId.isNotEmpty()
        }

        fun getCrtFirebaseUser(): FirebaseUser? {
            return Helper.getDominiClubFirebaseAuthInstance().currentUser
        }
    }
}
