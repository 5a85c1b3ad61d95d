/*
 * Answers the permission_settings/method channel with the SDK level and the state of the
 * keep-alive notification channel, and opens the system notification settings screens. Each open
 * call returns true once an activity starts, and falls back to a broader screen when a narrower
 * one cannot open.
 */
package com.mirazo.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PermissionSettingsPlugin(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodCallHandler {

    private val methodChannel = MethodChannel(messenger, "permission_settings/method")

    init {
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getAndroidSdkInt" -> result.success(AndroidPlatformInfo.sdkInt)
            "getRecordingNotificationChannelState" -> result.success(getRecordingNotificationChannelState())
            "openAppNotificationSettings" -> result.success(openAppNotificationSettings())
            "openRecordingNotificationChannelSettings" -> result.success(openRecordingNotificationChannelSettings())
            else -> result.notImplemented()
        }
    }

    /**
     * Returns one of enabled, disabled or missing for the channel the keep-alive service creates.
     * The result is missing until the service's onCreate has created the channel.
     */
    private fun getRecordingNotificationChannelState(): String {
        // Before API 26 there are no channels, so the answer here is always enabled.
        if (AndroidPlatformInfo.sdkInt < Build.VERSION_CODES.O) {
            return "enabled"
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = notificationManager.getNotificationChannel(KeepAliveForegroundService.CHANNEL_ID)
        return when {
            channel == null -> "missing"
            // Only IMPORTANCE_NONE counts as disabled; a lowered but nonzero importance still
            // reads as enabled.
            channel.importance == NotificationManager.IMPORTANCE_NONE -> "disabled"
            else -> "enabled"
        }
    }

    private fun openAppNotificationSettings(): Boolean {
        val intent = Intent().apply {
            // API 26 and up opens the app's notification page; older versions open the app details
            // page through a package URI.
            if (AndroidPlatformInfo.sdkInt >= Build.VERSION_CODES.O) {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
            }
            // Lets startActivity work from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Any exception, such as no activity handling the intent, yields false.
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    private fun openRecordingNotificationChannelSettings(): Boolean {
        if (AndroidPlatformInfo.sdkInt < Build.VERSION_CODES.O) {
            return openAppNotificationSettings()
        }

        // Targets the keep-alive channel's own settings page by its channel ID.
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, KeepAliveForegroundService.CHANNEL_ID)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return runCatching {
            context.startActivity(intent)
            true
        }.getOrElse {
            openAppNotificationSettings()
        }
    }
}
