/*
 * Runs the whole start path once under Robolectric. It starts a local functions server, launches
 * GameActivity, waits for the more games page, then taps through to the game. Next it taps the
 * engine surface's club button and builds DCActivity from the intent the game started. The shown
 * texts are printed at each step.
 */
package com.quanevo

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R
import com.quanevo.dominiclub.DCActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.functions.FunctionsServer

/**
 * The start example (`mvn test -Dtest=StartExample`): launches the game under Robolectric against
 * the cloud functions' stand-in and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Walks the view tree depth first and skips any subtree that is not visible. A Button is a
     * TextView, so it is caught by the same branch and wrapped in brackets, giving for example
     * listOf("Coins", "[Play]").
     */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(if (view is Button) "[${view.text}]" else view.text.toString())
        else -> listOf()
    }

    @Test
    fun start() {
        val server = FunctionsServer().start()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The page's web view exists only while the more games fragment is attached, so its
        // appearance and disappearance mark the page opening and closing.
        idleUntil { game.findViewById<WebView>(R.id.web_more) != null }
        println("More games page loads: " + shadowOf(game.findViewById<WebView>(R.id.web_more)).lastLoadedUrl)

        game.findViewById<ImageView>(R.id.to_game).performClick()
        idleUntil { game.findViewById<WebView>(R.id.web_more) == null }
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        println("Game screen: " + shownTexts(content))

        val surface = content.getChildAt(0) as ViewGroup
        (surface.getChildAt(1) as Button).performClick()
        // Robolectric only records started activities, so the club screen is built here from the
        // recorded intent.
        val club = Robolectric.buildActivity(DCActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The club screen counts as ready once its progress bar is gone.
        idleUntil { club.findViewById<View>(com.quanevo.dominiclub.R.id.progressBar).visibility == View.GONE }
        println("DominiClub screen: " + shownTexts(club.window.decorView))
        server.stop()
    }
}
