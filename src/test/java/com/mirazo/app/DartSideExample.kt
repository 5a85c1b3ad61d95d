/*
 * Goes once over the bond, keep-alive and settings channels on a single DartSide, printing each
 * reply, with the notifications printed after the start, update and stop of the keep-alive.
 */
package com.mirazo.app

import com.mirazo.app.DartSide.Companion.BOND_METHOD
import com.mirazo.app.DartSide.Companion.KEEP_ALIVE
import com.mirazo.app.DartSide.Companion.SETTINGS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric, plays the Dart side on each channel and
 * prints what comes back. An example, not a test: it asserts nothing. Run it with
 * `mvn -B test -Dtest=DartSideExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val dart = DartSide()
        // Prints channel, method, the arguments or nothing when they are null, and the reply.
        fun call(channel: String, method: String, arguments: Map<String, Any>? = null) =
            println("$channel $method ${arguments ?: ""} -> ${dart.call(channel, method, arguments)}")
        fun printNotifications() =
            println("notifications shown: ${dart.shown().map { it.joinToString(" / ") }}")

        call(BOND_METHOD, "getBondDevices")
        dart.listen()
        // Idles so the snapshot sent on listen is in events before it is printed.
        dart.idle()
        println("bond_devices/events listen -> ${dart.events}")
        dart.cancel()
        println("bond_devices/events cancelled")

        call(KEEP_ALIVE, "startKeepAlive", mapOf("type" to KeepAliveForegroundService.TYPE_FLASH_RECORDING))
        printNotifications()
        call(KEEP_ALIVE, "updateNotification", mapOf("info" to "42%"))
        printNotifications()
        call(KEEP_ALIVE, "isActive")
        call(KEEP_ALIVE, "getAndroidVersion")
        // Stopped before the second isActive and the last notification print, so both show the
        // state after stop.
        call(KEEP_ALIVE, "stopKeepAlive")
        call(KEEP_ALIVE, "isActive")
        printNotifications()

        call(SETTINGS, "getAndroidSdkInt")
        call(SETTINGS, "getRecordingNotificationChannelState")
        call(SETTINGS, "openAppNotificationSettings")
        call(SETTINGS, "openRecordingNotificationChannelSettings")
    }
}
