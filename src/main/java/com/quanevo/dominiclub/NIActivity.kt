/*
 * Shows the no_internet_connection_activity layout full screen in landscape. It has no other
 * logic: the close button and the OK image button both just finish the activity, which returns to
 * the screen that launched it.
 */
package com.quanevo.dominiclub

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class NIActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags and orientation are set before setContentView inflates the layout.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.no_internet_connection_activity)


        val closeBtn = findViewById<Button>(R.id.closeBtn)
        closeBtn.setOnClickListener() {
            finish()
        }

        val okBtn = findViewById<ImageButton>(R.id.okBtn)
        okBtn.setOnClickListener() {
            finish()
        }
    }
}
