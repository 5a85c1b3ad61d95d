/*
 * Launches MainActivity and checks that each of the three method channels has a handler that
 * answers notImplemented to an unknown method, and that listening on the bond events sends one
 * empty snapshot.
 */
package com.mirazo.app

import com.mirazo.app.DartSide.Companion.BOND_METHOD
import com.mirazo.app.DartSide.Companion.KEEP_ALIVE
import com.mirazo.app.DartSide.Companion.NOT_IMPLEMENTED
import com.mirazo.app.DartSide.Companion.SETTINGS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersEveryChannelAndUnknownMethodsAreNotImplemented() {
        val dart = DartSide()
        for (channel in listOf(BOND_METHOD, KEEP_ALIVE, SETTINGS)) {
            assertEquals(channel, NOT_IMPLEMENTED, dart.call(channel, "unknownMethod"))
        }
        dart.listen()
        dart.idle()
        assertEquals(listOf(emptyList<Any>()), dart.events)
    }
}
