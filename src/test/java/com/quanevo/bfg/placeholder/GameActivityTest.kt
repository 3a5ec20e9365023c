/*
 * Exercises GameActivity under Robolectric: launch counting and the URL the more games page loads,
 * and closing the page by its button or by being offline. It also covers the engine surface's
 * buttons, the no internet notice, and the AsyncPreferences reads and writes the activity depends
 * on. Every launch waits until the fragment shows or the flag reports it closed.
 */
package com.quanevo.bfg.placeholder

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import com.quanevo.cc5.R
import com.quanevo.dominiclub.ConnectionChecker
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.NIActivity
import com.quanevo.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.engine.EngineSurface

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    @Before
    fun resetMoreGames() {
        // The flag is static, so without this reset an earlier test could keep the page from ever
        // showing.
        GameActivity.m_bIsMoregamesShown = false
    }

    private fun launch(): GameActivity {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Either outcome ends the wait: the page fragment was added, or it was already closed and
        // the flag set.
        idleUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) != null || GameActivity.m_bIsMoregamesShown }
        return activity
    }

    private fun loadedUrl(activity: GameActivity): String? {
        val webView = activity.findViewById<WebView>(R.id.web_more)
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun startCountsLaunchesShowsMoreGamesAndStartsConnectionChecks() {
        val first = launch()
        assertEquals(first, GameActivity.getGameActivity())
        // The page gets moregames_url with the launch info as a json query parameter, and these
        // checks read fields of that JSON.
        assertTrue(loadedUrl(first)!!.startsWith(first.getString(R.string.moregames_url) + "?json="))
        assertTrue(loadedUrl(first)!!.contains("\"launch_count\":\"1\""))
        assertTrue(loadedUrl(first)!!.contains("\"platform\":\"android\""))
        assertFalse(loadedUrl(first)!!.contains("\"screen_width\":\"0\""))
        // The test expects the engine to have handed over this balance by the time the activity
        // has launched.
        assertEquals(mapOf("coins" to "120", "crystals" to "5"), Helper.m_gameInfo)
        // Connection checks started in onCreate are expected to report online soon after.
        idleUntil { ConnectionChecker.isInternetAvailable() }

        // Preferences persist within the test, so the second launch reads 1 and sends 2.
        val second = launch()
        assertTrue(loadedUrl(second)!!.contains("\"launch_count\":\"2\""))
    }

    @Test
    fun toGameClosesMoreGamesAndLeavesTheGameSurface() {
        val activity = launch()
        assertFalse(GameActivity.m_bIsMoregamesShown)
        activity.findViewById<ImageView>(R.id.to_game).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) == null }
        assertTrue(GameActivity.m_bIsMoregamesShown)
        assertNull(activity.findViewById<WebView>(R.id.web_more))
        // With the fragment gone, the first child of the content view is the engine surface again.
        assertTrue(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) is EngineSurface)
    }

    @Test
    fun offlineTheGameRunsAtOnce() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the page is expected to close without a tap.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        idleUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) == null }
        assertTrue(GameActivity.m_bIsMoregamesShown)
    }

    @Test
    fun engineSurfaceOpensDominiClubAndTheNoInternetNoticeWhoseButtonsCloseIt() {
        // Setting the flag first skips the page, so launch returns at once and the surface is the
        // content's first child.
        GameActivity.m_bIsMoregamesShown = true
        val game = launch()
        // The surface's second child opens DCActivity and its third opens NIActivity; only the
        // started intents are checked.
        val surface = game.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as EngineSurface
        (surface.getChildAt(1) as Button).performClick()
        assertEquals(DCActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        (surface.getChildAt(2) as Button).performClick()
        assertEquals(NIActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)

        // Each of the notice's two buttons finishes it.
        val byClose = Robolectric.buildActivity(NIActivity::class.java).setup().get()
        byClose.findViewById<Button>(com.quanevo.dominiclub.R.id.closeBtn).performClick()
        assertTrue(byClose.isFinishing)
        val byOk = Robolectric.buildActivity(NIActivity::class.java).setup().get()
        byOk.findViewById<ImageButton>(com.quanevo.dominiclub.R.id.okBtn).performClick()
        assertTrue(byOk.isFinishing)
    }

    @Test
    fun asyncPreferencesReadsBackWhatIsPutAndStopsAfterClear() {
        val preferences = AsyncPreferences(RuntimeEnvironment.getApplication(), "test")
        var done = false
        // Only the last put takes a callback, so waiting on it relies on puts being applied in
        // order.
        preferences.putInt("int", 7)
        preferences.putBoolean("bool", true)
        preferences.putString("a", "x")
        preferences.putString("b", "y") { done = true }
        idleUntil { done }
        var int: Int? = null
        var strings: Map<String, String>? = null
        preferences.getInt("int") { int = it }
        preferences.getStrings(listOf("a", "b", "missing")) { strings = it }
        idleUntil { int != null && strings != null }
        assertEquals(7, int)
        // A missing key reads as the empty string.
        assertEquals(mapOf("a" to "x", "b" to "y", "missing" to ""), strings)

        var committed = false
        preferences.putIntAndCommit("count", 3) { committed = true }
        idleUntil { committed }
        // The suspend getters run blocking on a separate thread while the main looper is idled. An
        // assertion failing there would otherwise be lost, so the handler keeps it for the check
        // below.
        val reader = Thread {
            runBlocking {
                assertEquals(3, preferences.getIntSuspend("count"))
                assertTrue(preferences.getBooleanSuspend("bool"))
                assertEquals("", preferences.getStringSuspend("missing"))
            }
        }
        var failure: Throwable? = null
        reader.setUncaughtExceptionHandler { _, e -> failure = e }
        reader.start()
        idleUntil { !reader.isAlive }
        assertNull(failure)

        // After clear, a read is expected never to answer; ten short idle rounds find no callback.
        preferences.clear()
        var afterClear: Boolean? = null
        preferences.getBoolean("bool") { afterClear = it }
        repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(afterClear)
    }
}
