/*
 * Checks the keep-alive channel: startKeepAlive runs KeepAliveForegroundService through
 * DartSide.idle, which shows one ongoing notification on keep_alive_channel and holds a wake lock,
 * updateNotification rewrites the text, and stopKeepAlive or a STOP_TASK intent ends both. Each
 * test reads the notification's title and text and the latest wake lock from ShadowPowerManager.
 */
package com.mirazo.app

import android.app.Notification
import android.content.Intent
import com.mirazo.app.DartSide.Companion.KEEP_ALIVE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own launched activity.
     */
    private val dart = DartSide()
    private val notifications = dart.notifications

    /** The service's instance is static: a service left running would outlive the test. */
    @After
    fun stopService() {
        dart.call(KEEP_ALIVE, "stopKeepAlive")
    }

    @Test
    fun startShowsOngoingNotificationThatOpensTheAppAndHoldsWakeLock() {
        assertEquals(true, dart.call(KEEP_ALIVE, "startKeepAlive", mapOf("type" to "ota_upgrade")))
        val notification = notifications.activeNotifications.single().notification
        assertEquals("keep_alive_channel", notification.channelId)
        assertEquals(listOf("固件升级中", "升级中..."), shown())
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification starts MainActivity, as the saved intent of its contentIntent
        // shows.
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className,
        )
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun titleAndDefaultTextFollowTheType() {
        // With no type the recording title shows, while an unknown type gets a generic one; both
        // start with the text 00:00.
        dart.call(KEEP_ALIVE, "startKeepAlive")
        assertEquals(listOf("手机录音进行中", "00:00"), shown())
        // Stopped between the two starts so that shown() finds a single notification.
        dart.call(KEEP_ALIVE, "stopKeepAlive")
        dart.call(KEEP_ALIVE, "startKeepAlive", mapOf("type" to "other"))
        assertEquals(listOf("任务进行中", "00:00"), shown())
    }

    @Test
    fun updateNotificationChangesTheTextOfTheRunningService() {
        // Answers true with no service running and posts nothing.
        assertEquals(true, dart.call(KEEP_ALIVE, "updateNotification", mapOf("info" to "01:00")))
        assertEquals("nothing runs yet", 0, notifications.activeNotifications.size)
        dart.call(KEEP_ALIVE, "startKeepAlive", mapOf("type" to "flash_recording"))
        dart.call(KEEP_ALIVE, "updateNotification", mapOf("info" to "42%"))
        assertEquals(listOf("闪录传输中", "42%"), shown())
    }

    @Test
    fun stopRemovesNotificationReleasesWakeLockAndEndsIsActive() {
        assertEquals(false, dart.call(KEEP_ALIVE, "isActive"))
        dart.call(KEEP_ALIVE, "startKeepAlive")
        assertEquals(true, dart.call(KEEP_ALIVE, "isActive"))
        assertEquals(true, dart.call(KEEP_ALIVE, "stopKeepAlive"))
        assertEquals(0, notifications.activeNotifications.size)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(false, dart.call(KEEP_ALIVE, "isActive"))
    }

    @Test
    fun stopAfterSwitchingTheTypeReleasesTheWakeLock() {
        dart.call(KEEP_ALIVE, "startKeepAlive")
        // A second start with another type reaches the running service; stop must still leave the
        // latest wake lock released.
        dart.call(KEEP_ALIVE, "startKeepAlive", mapOf("type" to "ota_upgrade"))
        dart.call(KEEP_ALIVE, "stopKeepAlive")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun stopTaskIntentStopsTheService() {
        dart.call(KEEP_ALIVE, "startKeepAlive")
        // Sent straight to the service rather than through the channel; idle delivers it and
        // handles the stop that follows.
        dart.activity.startService(
            Intent(dart.activity, KeepAliveForegroundService::class.java).setAction("STOP_TASK"))
        dart.idle()
        assertEquals(0, notifications.activeNotifications.size)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(false, dart.call(KEEP_ALIVE, "isActive"))
    }

    @Test
    fun getAndroidVersionAnswersTheSdkLevel() {
        assertEquals(35, dart.call(KEEP_ALIVE, "getAndroidVersion"))
    }

    /**
     * single() fails unless exactly one notification is showing.
     */
    private fun shown() = dart.shown().single()
}
