/*
 * Drains the main looper in up to 400 rounds 25 ms apart, so a waiting test fails after about ten
 * seconds.
 */
package com.quanevo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds: Volley, Tasks and AsyncPreferences answer there. */
fun idleUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}
