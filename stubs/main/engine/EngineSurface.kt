/*
 * Stand-in for the native game engine, which can't be had here: its surface is this plain view,
 * with the game's two ways out, DominiClub and the no-internet notice. Like the engine, it hands
 * DominiClub the game's local balance through Helper.m_gameInfo.
 */
package stubs.engine

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.NIActivity

class EngineSurface(activity: Activity) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        Helper.m_gameInfo = mapOf("coins" to "120", "crystals" to "5")
        addView(TextView(activity).apply { text = "Game (engine stand-in)" })
        addButton(activity, "DominiClub", DCActivity::class.java)
        addButton(activity, "No internet notice", NIActivity::class.java)
    }

    private fun addButton(activity: Activity, label: String, screen: Class<out Activity>) {
        val button = Button(activity)
        button.text = label
        button.setOnClickListener { activity.startActivity(Intent(activity, screen)) }
        addView(button)
    }
}
