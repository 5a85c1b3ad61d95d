/*
 * Drives one launched MainActivity through the stub BinaryMessenger its engine owns: call and
 * listen pass plain values straight to the registered handlers and record what they send back.
 * call runs idle before reading the reply, so work the handler posts to the main looper is done
 * first. idle also replays the service starts and stops that Robolectric only records, keeping one
 * ServiceController between calls, and reports that service to ActivityManager.
 */
package com.mirazo.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import java.time.Duration
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the host's part under Robolectric: launches MainActivity as Android does, calls its
 * channels as the Dart side does, and runs the keep-alive service from the recorded intents, as
 * Android does and Robolectric leaves out.
 */
class DartSide {
    /**
     * setup() takes the activity through create and resume, so configureFlutterEngine has
     * registered every channel before the first call.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val application = shadowOf(activity.application)
    private var service: ServiceController<KeepAliveForegroundService>? = null
    val events = mutableListOf<Any?>()
    val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The title and text of each notification shown. */
    fun shown(): List<List<String?>> = notifications.activeNotifications.map {
        listOf(it.notification.extras.getString(Notification.EXTRA_TITLE), it.notification.extras.getString(Notification.EXTRA_TEXT))
    }

    /** The reply to [method] on [channel], or [NOT_IMPLEMENTED]. */
    fun call(channel: String, method: String, arguments: Map<String, Any>? = null): Any? {
        // Stays null both for success(null) and for a handler that has not answered once idle
        // returns.
        var reply: Any? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        idle()
        return reply
    }

    fun listen() = messenger.listen(BOND_EVENTS, null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
    })

    fun cancel() = messenger.cancel(BOND_EVENTS, null)

    /** Runs what falls due on the main looper within [millis], then starts and stops the service. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        while (true) {
            // Drains every recorded start: the first creates the service, and later ones reuse the
            // same controller and deliver onStartCommand with their own intent.
            val start = application.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(KeepAliveForegroundService::class.java, start).create()
            service = controller.withIntent(start).startCommand(0, 0)
        }
        // A recorded stopService or a stopSelf destroys the service and drops the controller, so
        // the next start creates a new instance.
        if (application.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
        val running = service?.let {
            // Inside apply, service is the RunningServiceInfo field, since apply's receiver is
            // searched before DartSide's.
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(activity, it.get().javaClass) }
        }
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Lists the service exactly while a controller is held, and an empty list otherwise.
        shadowOf(activityManager).setServices(listOfNotNull(running))
    }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
        const val BOND_METHOD = "bond_devices/method"
        const val BOND_EVENTS = "bond_devices/events"
        const val KEEP_ALIVE = "keep_alive/method"
        const val SETTINGS = "permission_settings/method"
    }
}
