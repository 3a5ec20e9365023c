/*
 * Puts the engine surface on screen, starts connection checks, then reads and bumps a launch count
 * in AsyncPreferences. Unless the process-wide flag is already set, it lays the more games
 * fragment over the content and passes it that count. runGameAfterMoreGamesIsShown sets the flag
 * and removes the fragment by its tag.
 */
package com.quanevo.bfg.placeholder

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment
import com.quanevo.dominiclub.ConnectionChecker
import stubs.engine.EngineSurface

/**
 * The game's activity: the engine's surface, with the more games page over it until the player
 * goes on to the game.
 */
class GameActivity : AppCompatActivity() {
    companion object {
        private const val START_COUNT = "startcount"
        private const val MORE_GAMES_TAG = "moregames"

        /**
         * Lives in the companion object, so it outlives any one activity: once true, every later
         * launch in the process skips the page.
         */
        var m_bIsMoregamesShown = false
        private lateinit var m_gameActivity: GameActivity

        fun getGameActivity(): GameActivity {
            return m_gameActivity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getGameActivity throws until this assignment runs, since the field is lateinit.
        m_gameActivity = this
        setContentView(EngineSurface(this))
        ConnectionChecker.startChecks()

        // Counts this launch; the more games page gets the count.
        val preferences = AsyncPreferences(this)
        preferences.getInt(START_COUNT) { count ->
            val startCount = count + 1
            preferences.putIntAndCommit(START_COUNT, startCount)
            if (!m_bIsMoregamesShown) {
                val moreGames = MoreGamesFragment()
                moreGames.arguments = bundleOf(START_COUNT to startCount)
                supportFragmentManager.beginTransaction().add(android.R.id.content, moreGames, MORE_GAMES_TAG).commit()
            }
        }
    }

    fun runGameAfterMoreGamesIsShown() {
        m_bIsMoregamesShown = true
        supportFragmentManager.findFragmentByTag(MORE_GAMES_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }
}
