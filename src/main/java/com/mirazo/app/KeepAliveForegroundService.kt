/*
 * Runs a foreground service that keeps a low-importance ongoing notification and a partial wake
 * lock alive while a recording, transfer or upgrade task runs. Each start command reads the task
 * type and text from its intent, posts the notification through startForeground and takes the wake
 * lock. onDestroy removes the notification and releases the lock. A static instance reference, set
 * in onCreate and cleared in onDestroy, lets other code change the notification text without
 * binding. An ACTION_STOP intent stops the service instead of starting a task.
 */
package com.mirazo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * 前台服务（保活服务）
 *
 * 用于保持应用在后台运行，防止进程被清理
 * - 显示常驻通知
 * - 提供便捷的返回应用入口
 * - 通过 WakeLock 防止设备休眠
 */
class KeepAliveForegroundService : Service() {
    companion object {
        const val CHANNEL_ID = "keep_alive_channel"
        const val NOTIFICATION_ID = 1001

        const val EXTRA_TASK_TYPE = "task_type"
        const val EXTRA_TASK_INFO = "task_info"

        const val TYPE_PHONE_RECORDING = "phone_recording"
        const val TYPE_FLASH_RECORDING = "flash_recording"
        const val TYPE_OTA_UPGRADE = "ota_upgrade"

        const val ACTION_STOP = "STOP_TASK"
        const val ACTION_UPDATE = "UPDATE_NOTIFICATION"

        /**
         * Holds the live service between onCreate and onDestroy and is null otherwise, so updates
         * sent at other times are silently dropped.
         */
        private var instance: KeepAliveForegroundService? = null

        fun updateNotificationInfo(info: String) {
            instance?.updateNotification(info)
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Defaults for the notification title and text; each start command overwrites both.
     */
    private var taskType: String = TYPE_PHONE_RECORDING
    private var taskInfo: String = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.d("KeepAlive", "Service onCreate()")
        createNotificationChannel()
    }

    /**
     * 处理服务启动命令
     * 返回 START_STICKY 表示如果服务被系统 Kill，会自动重启
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("KeepAlive", "Service onStartCommand() - action: ${intent?.action}, taskType: ${intent?.getStringExtra(EXTRA_TASK_TYPE)}")
        
        // START_NOT_STICKY here keeps the system from recreating a service that was asked to stop.
        if (intent?.action == ACTION_STOP) {
            Log.d("KeepAlive", "Stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        // When the system restarts this sticky service, the intent is null, so this falls back to
        // phone recording with the text 00:00.
        taskType = intent?.getStringExtra(EXTRA_TASK_TYPE) ?: TYPE_PHONE_RECORDING
        taskInfo = intent?.getStringExtra(EXTRA_TASK_INFO) ?: when (taskType) {
            TYPE_PHONE_RECORDING -> "00:00"
            TYPE_FLASH_RECORDING -> "传输中..."
            TYPE_OTA_UPGRADE -> "升级中..."
            else -> "00:00"
        }

        Log.d("KeepAlive", "Starting foreground service - taskType: $taskType, taskInfo: $taskInfo")
        try {
            // The notification must be posted here after a startForegroundService call. A failure
            // is only logged, and the wake lock is then skipped, because acquireWakeLock follows
            // inside the same try.
            startForeground(NOTIFICATION_ID, buildNotification())
            Log.d("KeepAlive", "startForeground() called successfully")
            acquireWakeLock()
        } catch (e: Exception) {
            Log.e("KeepAlive", "Failed to start foreground service", e)
        }
        // Returned even when startForeground failed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null  // 不使用 Binding，使用 Intent 通信
    }

    override fun onDestroy() {
        Log.d("KeepAlive", "Service onDestroy()")
        // Cleared first so that updateNotificationInfo stops reaching this instance while it is
        // torn down.
        instance = null
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
            Log.d("KeepAlive", "Foreground service stopped and notification removed")
        } catch (e: Exception) {
            Log.e("KeepAlive", "Failed to stop foreground", e)
        }
        releaseWakeLock()
        super.onDestroy()
    }

    /**
     * 创建通知渠道（Android 8.0+ 必须）
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "保活服务",
                NotificationManager.IMPORTANCE_LOW  // 使用低重要性，避免通知声音/弹窗
            ).apply {
                description = "用于保持录音、传输、升级任务在后台运行"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d("KeepAlive", "Notification channel created")
        }
    }

    /**
     * Rebuilt whole on every update; the title comes from taskType and only the text comes from
     * taskInfo.
     */
    private fun buildNotification(): Notification {
        val title = when (taskType) {
            TYPE_PHONE_RECORDING -> "手机录音进行中"
            TYPE_FLASH_RECORDING -> "闪录传输中"
            TYPE_OTA_UPGRADE -> "固件升级中"
            else -> "任务进行中"
        }

        // Tapping the notification brings the app's launch activity forward and clears any
        // activities above it.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE is required on newer platform versions.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(taskInfo)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)  // 不可被关闭
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * 更新通知文本
     */
    fun updateNotification(info: String) {
        Log.d("KeepAlive", "updateNotification() called with info: $info")
        // Stored so that a later rebuild keeps this text. Calling notify with the same ID replaces
        // the shown notification rather than adding a second one.
        taskInfo = info
        val notification = buildNotification()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun acquireWakeLock() {
        // The lock object is created once and reused; each start command acquires it again. It is
        // not reference-counted, so a repeated start renews the timeout and one release frees it.
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "KeepAlive::WakeLock"
            ).apply { setReferenceCounted(false) }
        }
        // 10 h is 36,000,000 ms; the lock times out on its own if the service is never destroyed.
        wakeLock?.acquire(10 * 60 * 60 * 1000L)  // 最多 10 小时
        Log.d("KeepAlive", "WakeLock acquired")
    }

    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.d("KeepAlive", "WakeLock released")
        }
        // Nulled so that the next acquireWakeLock creates a fresh lock object.
        wakeLock = null
    }
}
