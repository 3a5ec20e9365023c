/*
 * Wraps an Android SharedPreferences file so that loading, reads and writes run on background
 * coroutines, with results delivered through callbacks or suspend functions. The file is opened
 * once on Dispatchers.IO at construction and published through a deferred that every operation
 * awaits, so calls made before loading finishes just wait. Public overloads turn a callbackOnMain
 * flag into Main or IO and forward to private methods that take a dispatcher. Those methods lock a
 * per-key mutex around the preferences access, then switch to that dispatcher for the callback.
 * clear() cancels the shared scope, after which nothing launched through it runs.
 */
package com.quanevo.bfg.placeholder

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AsyncPreferences(
    context: Context,
    private val prefsName: String? = null,
    private val prefsMode: Int = Context.MODE_PRIVATE
) {

    companion object {
        private const val TAG = "AsyncPreferences"
    }

    /**
     * SupervisorJob keeps one failing operation from cancelling the others or the scope; all work,
     * loading included, runs here, so cancelling it stops everything.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Completed only by the init coroutine; until then every awaitReady caller suspends.
     */
    private val initDeferred = CompletableDeferred<SharedPreferences>()
    /**
     * One mutex per key, created on first use and kept until clear(); operations on different keys
     * never block each other.
     */
    private val mutexMap = ConcurrentHashMap<String, Mutex>()

    init {
        // Opening the file can read from disk, so it runs on the scope's IO dispatcher rather than
        // on the constructing thread.
        scope.launch {
            Log.d(TAG, "getSharedPreference start: $prefsName $prefsMode")
            // Without a name, fall back to the activity's own preferences or a shared default file
            val preferences = prefsName?.let {
                context.getSharedPreferences(it, prefsMode)
            } ?: if (context is Activity) {
                context.getPreferences(prefsMode)
            } else {
                context.getSharedPreferences("default_preferences", prefsMode)
            }
            initDeferred.complete(preferences)
            Log.d(TAG, "getSharedPreference finished: $prefsName $prefsMode")
        }
    }

    private suspend fun awaitReady(): SharedPreferences {
        return initDeferred.await()
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so two callers racing on a new key
     * end up with the same mutex even if both build one.
     */
    private fun getMutexForKey(key: String): Mutex = mutexMap.getOrPut(key) { Mutex() }

    /**
     * Every operation goes through here so that it belongs to scope; once clear() has cancelled
     * the scope, the returned job is already cancelled and its block does not run.
     */
    private fun safeLaunch(
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        block: suspend CoroutineScope.() -> Unit
    ): Job = scope.launch(dispatcher, block = block)

    /**
     * The callbackOnMain overloads only choose the callback dispatcher: true gives
     * Dispatchers.Main, false gives Dispatchers.IO, and the private overload taking that
     * dispatcher does the work.
     */
    fun getInt(
        key: String,
        defaultValue: Int = 0,
        callbackOnMain: Boolean = true,
        callback: (Int) -> Unit
    ) {
        getInt(key, defaultValue, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    fun putInt(
        key: String,
        value: Int,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putInt(key, value, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    fun getBoolean(
        key: String,
        defaultValue: Boolean = false,
        callbackOnMain: Boolean = true,
        callback: (Boolean) -> Unit
    ) {
        getBoolean(key, defaultValue, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    fun putBoolean(
        key: String,
        value: Boolean,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putBoolean(key, value, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    fun getString(
        key: String,
        defaultValue: String? = null,
        callbackOnMain: Boolean = true,
        callback: (String?) -> Unit
    ) {
        getString(key, defaultValue, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    fun putString(
        key: String,
        value: String,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putString(key, value, if (callbackOnMain) Dispatchers.Main else Dispatchers.IO, callback)
    }

    /**
     * Reads each key in its own coroutine and delivers one map once all have finished; an empty
     * list yields an empty map at once, and a key listed twice ends up as a single entry.
     */
    fun getStrings(
        keys: List<String>,
        defaultValue: String = "",
        callbackOnMain: Boolean = true,
        callback: (Map<String, String>) -> Unit
    ) {
        val dispatcher = if (callbackOnMain) Dispatchers.Main else Dispatchers.IO
        val results = mutableMapOf<String, String>()
        val jobs = keys.map { key ->
            safeLaunch {
                // getStringSuspend hops through Dispatchers.Main before resuming, so each read
                // waits for the main thread; a null result is stored as an empty string.
                val value = getStringSuspend(key, defaultValue) ?: ""
                // Jobs run in parallel on IO threads
                synchronized(results) { results[key] = value }
            }
        }
        // Launched on the callback dispatcher itself, so after joinAll the callback already runs
        // there; results is handed over as is, without a copy.
        safeLaunch(dispatcher) {
            jobs.joinAll()
            callback(results)
        }
    }

    /**
     * Each suspend getter bridges the callback form: the callback arrives on Dispatchers.Main and
     * resumes the continuation, which then carries on in the caller's own context.
     */
    suspend fun getIntSuspend(key: String, defaultValue: Int = 0): Int =
        suspendCoroutine { cont -> getInt(key, defaultValue, Dispatchers.Main) { cont.resume(it) } }

    suspend fun getBooleanSuspend(key: String, defaultValue: Boolean = false): Boolean =
        suspendCoroutine { cont -> getBoolean(key, defaultValue, Dispatchers.Main) { cont.resume(it) } }

    suspend fun getStringSuspend(key: String, defaultValue: String? = ""): String? =
        suspendCoroutine { cont -> getString(key, defaultValue, Dispatchers.Main) { cont.resume(it) } }

    /**
     * These overloads fill in omitted arguments: defaults of false, 0, null or an empty string,
     * callbacks on Main, and no completion callback for puts.
     */
    fun getBoolean(key: String, callback: (Boolean) -> Unit) {
        getBoolean(key, defaultValue = false, callbackOnMain = true, callback)
    }

    fun getBoolean(key: String, defaultValue: Boolean, callback: (Boolean) -> Unit) {
        getBoolean(key, defaultValue, callbackOnMain = true, callback)
    }

    fun getInt(key: String, defaultValue: Int, callback: (Int) -> Unit) {
        getInt(key, defaultValue, callbackOnMain = true, callback)
    }

    fun getInt(key: String, callback: (Int) -> Unit) {
        getInt(key, defaultValue = 0, callbackOnMain = true, callback)
    }

    fun getString(key: String, defaultValue: String?, callback: (String?) -> Unit) {
        getString(key, defaultValue, callbackOnMain = true, callback)
    }

    fun getString(key: String, callback: (String?) -> Unit) {
        getString(key, defaultValue = null, callbackOnMain = true, callback)
    }

    fun getStrings(
        keys: List<String>,
        defaultValue: String,
        callback: (Map<String, String>) -> Unit
    ) {
        getStrings(keys, defaultValue, callbackOnMain = true, callback)
    }

    fun getStrings(
        keys: List<String>,
        callback: (Map<String, String>) -> Unit
    ) {
        getStrings(keys, defaultValue = "", callbackOnMain = true, callback)
    }

    fun putBoolean(key: String, value: Boolean) {
        putBoolean(key, value, callbackOnMain = true, null)
    }

    fun putBoolean(key: String, value: Boolean, callbackOnMain: Boolean) {
        putBoolean(key, value, callbackOnMain, null)
    }

    fun putInt(key: String, value: Int) {
        putInt(key, value, callbackOnMain = true, null)
    }

    fun putInt(key: String, value: Int, callbackOnMain: Boolean) {
        putInt(key, value, callbackOnMain, null)
    }

    fun putIntAndCommit(key: String, value: Int) {
        putIntAndCommit(key, value, callbackOnMain = true, null)
    }

    fun putIntAndCommit(key: String, value: Int, callbackOnMain: Boolean) {
        putIntAndCommit(key, value, callbackOnMain, null)
    }

    fun putString(key: String, value: String) {
        putString(key, value, callbackOnMain = true, null)
    }

    fun putString(key: String, value: String, callbackOnMain: Boolean) {
        putString(key, value, callbackOnMain, null)
    }

    /**
     * Cancels pending and future operations; running ones stop at their next suspension point,
     * except the commit in putIntAndCommit, which runs under NonCancellable. The scope is never
     * recreated, so the instance cannot be reused afterwards.
     */
    fun clear() {
        scope.cancel()
        mutexMap.clear()
    }

    /**
     * Waits for loading, reads under the key's mutex, then switches to dispatcher to log and call
     * back. The mutex keeps reads and writes of one key from overlapping, but separately launched
     * calls are not ordered, so a read issued right after a put may still run first.
     */
    private fun getInt(key: String, defaultValue: Int = 0, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (Int) -> Unit) {
        Log.d(TAG, "getInt start ($prefsName $prefsMode) : $key")
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            val result = mutex.withLock { prefs.getInt(key, defaultValue) }
            withContext(dispatcher) {
                Log.d(TAG, "getInt finished ($prefsName $prefsMode) : $key $result")
                callback(result)
            }
        }
    }

    private fun putInt(key: String, value: Int, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (() -> Unit)? = null) {
        Log.d(TAG, "putInt start ($prefsName $prefsMode) : $key $value")
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            // apply() updates the in-memory map at once and writes to disk later, so a read that
            // takes the lock afterwards sees the value even before it is saved.
            mutex.withLock { prefs.edit().putInt(key, value).apply() }
            Log.d(TAG, "putInt finished ($prefsName $prefsMode) : $key $value")
            // The callback runs only when given, after the write has been applied.
            callback?.let { withContext(dispatcher) { it() } }
        }
    }

    /**
     * Like putInt but with commit(), which writes to disk synchronously on this IO thread before
     * the callback runs; its Boolean result is ignored.
     */
    fun putIntAndCommit(key: String, value: Int, callbackOnMain: Boolean = true, callback: (() -> Unit)? = null) {
        Log.d(TAG, "putInt start ($prefsName $prefsMode) : $key $value")
        val dispatcher = if (callbackOnMain) Dispatchers.Main else Dispatchers.IO
        safeLaunch {
            // NonCancellable lets the wait, lock and commit finish even if clear() cancels the
            // scope meanwhile; the later withContext checks cancellation, so in that case the
            // callback is skipped.
            withContext(NonCancellable) {
                val mutex = getMutexForKey(key)
                val prefs = awaitReady()
                mutex.withLock { prefs.edit().putInt(key, value).commit() }
            }
            Log.d(TAG, "putInt finished ($prefsName $prefsMode) : $key $value")
            callback?.let {
                withContext(dispatcher) {
                    it()
                }
            }
        }
    }

    private fun getBoolean(key: String, defaultValue: Boolean = false, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (Boolean) -> Unit) {
        Log.d(TAG, "getBoolean start ($prefsName $prefsMode) : $key")
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            val result = mutex.withLock { prefs.getBoolean(key, defaultValue) }
            withContext(dispatcher) {
                Log.d(TAG, "getBoolean finished ($prefsName $prefsMode) : $key $result")
                callback(result)
            }
        }
    }

    private fun putBoolean(key: String, value: Boolean, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (() -> Unit)? = null) {
        Log.d(TAG, "putBoolean start ($prefsName $prefsMode) : $key $value")
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            mutex.withLock { prefs.edit().putBoolean(key, value).apply() }
            Log.d(TAG, "putBoolean finished ($prefsName $prefsMode) : $key $value")
            callback?.let { withContext(dispatcher) { it() } }
        }
    }

    private fun getString(key: String, defaultValue: String? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (String?) -> Unit) {
        Log.d(TAG, "getString start ($prefsName $prefsMode) : $key")
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            val result = mutex.withLock { prefs.getString(key, defaultValue) }
            withContext(dispatcher) {
                Log.d(TAG, "getString finished ($prefsName $prefsMode) : $key $result")
                callback(result)
            }
        }
    }

    /**
     * Same flow as putBoolean, without logging.
     */
    private fun putString(key: String, value: String, dispatcher: CoroutineDispatcher = Dispatchers.Main, callback: (() -> Unit)? = null) {
        safeLaunch {
            val mutex = getMutexForKey(key)
            val prefs = awaitReady()
            mutex.withLock { prefs.edit().putString(key, value).apply() }
            callback?.let { withContext(dispatcher) { it() } }
        }
    }
}
