/*
 * Stand-in for the native game engine's side of DominiClub: under Robolectric it answers
 * DCActivity's external callbacks, records each call, and answers isCheatsOn() from a flag that a
 * run sets.
 */
package stubs.engine

import com.quanevo.dominiclub.DCActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(DCActivity::class)
class ShadowDCActivity : ShadowActivity() {
    companion object {
        val calls = mutableListOf<String>()
        var cheatsOn = false
    }

    @Implementation
    protected fun onDominiClubClosedCallback() {
        calls += "onDominiClubClosedCallback"
    }

    @Implementation
    protected fun onLoginCallback() {
        calls += "onLoginCallback"
    }

    @Implementation
    protected fun onRegistrationCallback(signInType: Int, hasEmailConsent: Boolean) {
        calls += "onRegistrationCallback($signInType, $hasEmailConsent)"
    }

    @Implementation
    protected fun isCheatsOn(): Boolean {
        return cheatsOn
    }
}
