/*
 * Keeps a shared flag that tracks whether a host-name lookup succeeds. After startChecks, a
 * background Timer thread refreshes it right away and then once per second, and callers read it
 * through isInternetAvailable.
 */
package com.quanevo.dominiclub

import java.net.InetAddress
import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate

class ConnectionChecker {
    companion object {
        /**
         * Volatile so that writes from the Timer thread are seen by reader threads without
         * locking.
         */
        @Volatile
        var m_isInternetAvailable = false

        fun startChecks() {
            val timer = Timer()
            timer.scheduleAtFixedRate(0, 1000) {
                checkConnection()
            }
        }

        internal fun checkConnection() {
            try {
                val address: InetAddress = InetAddress.getByName("google.com")
                m_isInternetAvailable = !address.equals("")
            }
            catch (e: Exception) {
                // A failed lookup or any other exception marks the connection as unavailable until
                // the next tick.
                m_isInternetAvailable = false
            }
        }

        fun isInternetAvailable(): Boolean {
            return m_isInternetAvailable
        }
    }
}
