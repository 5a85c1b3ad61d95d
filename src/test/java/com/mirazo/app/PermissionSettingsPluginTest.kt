/*
 * Checks the permission-settings channel: the SDK level, the state of keep_alive_channel as
 * missing, enabled or disabled, and the notification settings screens it opens. The state follows
 * NotificationManager, so starting the keep-alive service, which creates the channel, turns
 * missing into enabled. Started screens are read back in order from ShadowApplication's queue.
 */
package com.mirazo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.mirazo.app.DartSide.Companion.KEEP_ALIVE
import com.mirazo.app.DartSide.Companion.SETTINGS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionSettingsPluginTest {
    private val dart = DartSide()
    private val application = shadowOf(dart.activity.application)

    /** The service's instance is static: a service left running would outlive the test. */
    @After
    fun stopService() {
        dart.call(KEEP_ALIVE, "stopKeepAlive")
    }

    @Test
    fun getAndroidSdkIntAnswersTheSdkLevel() {
        assertEquals(35, dart.call(SETTINGS, "getAndroidSdkInt"))
    }

    @Test
    fun channelStateIsMissingThenEnabledOnceTheServiceRuns() {
        assertEquals("missing", dart.call(SETTINGS, "getRecordingNotificationChannelState"))
        dart.call(KEEP_ALIVE, "startKeepAlive")
        assertEquals("enabled", dart.call(SETTINGS, "getRecordingNotificationChannelState"))
    }

    @Test
    fun channelStateIsDisabledWhenItsImportanceIsNone() {
        // Created directly, without the service; importance NONE is what makes the state disabled.
        dart.notifications.createNotificationChannel(
            NotificationChannel("keep_alive_channel", "off", NotificationManager.IMPORTANCE_NONE))
        assertEquals("disabled", dart.call(SETTINGS, "getRecordingNotificationChannelState"))
    }

    @Test
    fun openSettingsStartsTheAppAndChannelScreens() {
        assertEquals(true, dart.call(SETTINGS, "openAppNotificationSettings"))
        // nextStartedActivity removes what it returns, so the next read sees the channel screen.
        val app = application.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.action)
        // The app's own package is passed to the settings screen.
        assertEquals("com.mirazo.app", app.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(true, dart.call(SETTINGS, "openRecordingNotificationChannelSettings"))
        val channel = application.nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertEquals("keep_alive_channel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun channelSettingsFallBackToTheAppScreenAndAnswerFalseWithNoScreen() {
        // With checkActivities(true), Robolectric throws on startActivity when nothing resolves
        // the intent, so both screens fail here and the call answers false.
        application.checkActivities(true)
        assertEquals(false, dart.call(SETTINGS, "openRecordingNotificationChannelSettings"))
        val screen = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Notifications" }
        }
        // Only the app screen resolves now, so the channel screen still fails and the call falls
        // back to the app screen.
        shadowOf(dart.activity.packageManager)
            .addResolveInfoForIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS), screen)
        assertEquals(true, dart.call(SETTINGS, "openRecordingNotificationChannelSettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, application.nextStartedActivity.action)
    }
}
