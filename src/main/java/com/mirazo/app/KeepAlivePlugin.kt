/*
 * Bridges the keep_alive/method Flutter channel to KeepAliveForegroundService. Start and stop
 * calls send intents to the service, text updates go through its static companion hook, and status
 * calls query the activity manager or the SDK level. Each call answers success(true) even when the
 * start or stop attempt behind it failed and the failure was only logged.
 */
package com.mirazo.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class KeepAlivePlugin(
    private val context: Context,
    messenger: BinaryMessenger
) : MethodCallHandler {

    private val methodChannel = MethodChannel(messenger, "keep_alive/method")

    init {
        // Registered in the constructor, so creating the plugin is enough for it to start
        // receiving calls.
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d("KeepAlive", "Plugin method called: ${call.method}")
        when (call.method) {
            "startKeepAlive" -> {
                // A missing type argument means phone recording, which matches the service's own
                // default.
                val type = call.argument<String>("type") ?: KeepAliveForegroundService.TYPE_PHONE_RECORDING
                Log.d("KeepAlive", "Starting keep-alive with type: $type")
                startForegroundService(type)
                result.success(true)
            }

            "stopKeepAlive" -> {
                Log.d("KeepAlive", "Stopping keep-alive")
                stopForegroundService()
                result.success(true)
            }

            "updateNotification" -> {
                // Null info becomes an empty string. The update is ignored if the service has no
                // live instance.
                val info = call.argument<String>("info") ?: ""
                Log.d("KeepAlive", "Updating notification with info: $info")
                updateNotification(info)
                result.success(true)
            }

            "isActive" -> {
                // Reports whether the service is listed as running, not whether its notification
                // is showing.
                val active = isServiceRunning()
                Log.d("KeepAlive", "Service active: $active")
                result.success(active)
            }

            "getAndroidVersion" -> {
                val version = AndroidPlatformInfo.sdkInt
                Log.d("KeepAlive", "Android SDK version: $version")
                result.success(version)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 启动前台服务
     */
    private fun startForegroundService(type: String) {
        try {
            // Only the type extra is sent, so the service picks the default text for that type.
            val intent = Intent(context, KeepAliveForegroundService::class.java).apply {
                putExtra(KeepAliveForegroundService.EXTRA_TASK_TYPE, type)
            }

            // From API 26 the service must call startForeground soon after this call, which its
            // onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+ 使用 startForegroundService()
                context.startForegroundService(intent)
                Log.d("KeepAlive", "startForegroundService() called for Android O+")
            } else {
                // API 26 以下使用 startService()
                context.startService(intent)
                Log.d("KeepAlive", "startService() called for pre-O")
            }
        } catch (e: Exception) {
            Log.e("KeepAlive", "Failed to start service", e)
        }
    }

    /**
     * 停止前台服务
     */
    private fun stopForegroundService() {
        try {
            val intent = Intent(context, KeepAliveForegroundService::class.java)
            // Stops the service no matter how many start commands it received. Its onDestroy then
            // removes the notification and releases the wake lock.
            context.stopService(intent)
            Log.d("KeepAlive", "stopService() called")
        } catch (e: Exception) {
            Log.e("KeepAlive", "Failed to stop service", e)
        }
    }

    /**
     * 更新通知内容
     */
    private fun updateNotification(info: String) {
        KeepAliveForegroundService.updateNotificationInfo(info)
    }

    /**
     * Int.MAX_VALUE means the list is not capped. From API 26 this call reports only the
     * caller's own services, which covers this lookup.
     */
    private fun isServiceRunning(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by fully qualified class name.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (KeepAliveForegroundService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
