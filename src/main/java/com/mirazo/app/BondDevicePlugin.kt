/*
 * Bridges Flutter to Android's Bluetooth and audio services by reporting every bonded Bluetooth
 * device with flags for connected and likely active. A method call answers once, and an event
 * stream re-sends the list whenever observed Bluetooth or audio-device events arrive. Each answer
 * is built in several steps: read the bonded devices, ask the A2DP and HEADSET profile proxies for
 * connected addresses (bounded by a 1.5 s timeout), then pick one active address from the current
 * audio route and from addresses cached from profile broadcasts. Broadcasts and audio-device
 * callbacks feed a 250 ms debounce on the main handler. Observation starts on listen and stops on
 * cancel.
 */
package com.mirazo.app

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Acts as the handler for both channels it creates in init. Setting a handler for a channel name
 * replaces any earlier handler on the same messenger, so one instance serves one messenger.
 */
class BondDevicePlugin(
    private val context: Context,
    binaryMessenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        private const val TAG = "BondDevicePlugin"
        /**
         * Upper bound on waiting for both profile proxies. When it elapses, any profile that has
         * not answered counts as having whatever addresses it already holds, normally none.
         */
        private const val PROFILE_QUERY_TIMEOUT_MS = 1500L
        /**
         * Quiet period for the event stream. Each new trigger restarts the wait, so a burst of
         * broadcasts produces one query.
         */
        private const val EMIT_DEBOUNCE_MS = 250L
        /**
         * Raw action strings for the active-device broadcasts. They are matched when registering
         * the receiver and again when dispatching in onReceive and updateBluetoothStateCache.
         */
        private const val ACTION_HEADSET_ACTIVE_DEVICE_CHANGED =
            "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"
        private const val ACTION_A2DP_ACTIVE_DEVICE_CHANGED =
            "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"
    }

    /**
     * Null when the device has no Bluetooth service or adapter; queryBondDevices then answers with
     * an empty list.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Method replies, stream events, debounce timers and the profile timeout all run through this
     * main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val methodChannel =
        MethodChannel(binaryMessenger, "bond_devices/method")
        
    private val eventChannel =
        EventChannel(binaryMessenger, "bond_devices/events")

    /**
     * True only for debuggable builds; it gates both debugLog overloads.
     */
    private val isDebugLoggingEnabled: Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Non-null only between onListen and onCancel. The emit methods drop results while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Guards startObserve and stopObserve, so registration happens at most once and unregistration
     * only follows a registration.
     */
    private var observing = false
    /**
     * The pending debounced emit, kept so that the next trigger or stopObserve can cancel it.
     */
    private var emitDebounceRunnable: Runnable? = null

    // Last active device addresses reported by Bluetooth profile broadcasts.
    private var lastHeadsetActiveDeviceAddress: String? = null
    private var lastA2dpActiveDeviceAddress: String? = null

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Only getBondDevices is handled. The reply is posted to the main handler because
     * queryBondDevices may call back from whichever callback finishes the query.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBondDevices" -> {
                queryBondDevices { devices ->
                    mainHandler.post {
                        result.success(devices)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Observation starts before the first emit, so changes during the initial query still schedule
     * a later debounced emit.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        startObserve()
        emitBondDevicesNow()
    }

    /**
     * Stops the observers first, which also cancels any pending debounced emit, then drops the
     * sink.
     */
    override fun onCancel(arguments: Any?) {
        stopObserve()
        eventSink = null
    }

    /**
     * Reads the sink when the query finishes, so if the stream was cancelled by then the result is
     * discarded.
     */
    private fun emitBondDevicesNow() {
        queryBondDevices { payload ->
            val sink = eventSink ?: return@queryBondDevices
            mainHandler.post {
                sink.success(payload)
            }
        }
    }

    /**
     * Trailing-edge debounce. With the default 250 ms, triggers at 0, 100 and 200 ms each remove
     * the previous runnable, so a single query runs at about 450 ms. Does nothing while no
     * listener is attached.
     */
    private fun emitBondDevicesDebounced(delayMs: Long = EMIT_DEBOUNCE_MS) {
        if (eventSink == null) return

        emitDebounceRunnable?.let { mainHandler.removeCallbacks(it) }

        val runnable = Runnable {
            // Cleared before emitting, so a later trigger does not try to remove a runnable that
            // has already run.
            emitDebounceRunnable = null
            emitBondDevicesNow()
        }
        emitDebounceRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Audio devices being added or removed, such as a wired or Bluetooth output appearing, also
     * schedule a debounced emit.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            emitBondDevicesDebounced()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            emitBondDevicesDebounced()
        }
    }

    /**
     * The active-address cache is updated for every received intent before anything else, so the
     * debounced query that follows reads the new cache. Each listed action, matching the
     * registered filter, then schedules an emit.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            updateBluetoothStateCache(intent)
            when (intent.action) {
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED,
                BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED,
                ACTION_HEADSET_ACTIVE_DEVICE_CHANGED,
                ACTION_A2DP_ACTIVE_DEVICE_CHANGED,
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                Intent.ACTION_HEADSET_PLUG -> {
                    emitBondDevicesDebounced()
                }
            }
        }
    }

    /**
     * Keeps the two cached active addresses in line with broadcasts. Active-device changes
     * overwrite the cache, even with null when the intent names no device. Playing and
     * audio-connected states set the cache only when a device is named. Disconnects, unbonding and
     * Bluetooth leaving STATE_ON clear it.
     */
    private fun updateBluetoothStateCache(intent: Intent) {
        val action = intent.action ?: return
        val device = intent.getParcelableExtraCompat<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Null when the intent carries no device or the address cannot be normalized; the clear
        // helpers treat null as clear-regardless.
        val deviceAddress = normalizeBluetoothAddress(device?.address)

        when (action) {
            ACTION_HEADSET_ACTIVE_DEVICE_CHANGED -> {
                lastHeadsetActiveDeviceAddress = deviceAddress
            }
            ACTION_A2DP_ACTIVE_DEVICE_CHANGED -> {
                lastA2dpActiveDeviceAddress = deviceAddress
            }
            BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED -> {
                val playingState = intent.getIntExtra(
                    BluetoothProfile.EXTRA_STATE,
                    BluetoothA2dp.STATE_NOT_PLAYING
                )
                // Playback starting on a named device marks it as the A2DP active one; stopping
                // leaves the cache unchanged.
                if (playingState == BluetoothA2dp.STATE_PLAYING && deviceAddress != null) {
                    lastA2dpActiveDeviceAddress = deviceAddress
                }
            }
            BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED -> {
                val audioState = intent.getIntExtra(
                    BluetoothProfile.EXTRA_STATE,
                    BluetoothHeadset.STATE_AUDIO_DISCONNECTED
                )
                when (audioState) {
                    BluetoothHeadset.STATE_AUDIO_CONNECTED -> {
                        if (deviceAddress != null) {
                            lastHeadsetActiveDeviceAddress = deviceAddress
                        }
                    }
                    // Audio disconnection clears the headset cache only if the intent names the
                    // cached device or names no device.
                    BluetoothHeadset.STATE_AUDIO_DISCONNECTED -> {
                        clearHeadsetCachedAddress(deviceAddress)
                    }
                }
            }
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val currentState = intent.getIntExtra(
                    BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED
                )
                // Only a full disconnect clears the cache; intermediate states such as connecting
                // are ignored.
                if (currentState == BluetoothProfile.STATE_DISCONNECTED) {
                    clearA2dpCachedAddress(deviceAddress)
                }
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val currentState = intent.getIntExtra(
                    BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED
                )
                if (currentState == BluetoothProfile.STATE_DISCONNECTED) {
                    clearHeadsetCachedAddress(deviceAddress)
                }
            }
            // Losing the low-level link clears this address from both caches.
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                clearCachedAddress(deviceAddress)
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val bondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR
                )
                // A missing bond state defaults to ERROR, so only an explicit BOND_NONE clears the
                // cache.
                if (bondState == BluetoothDevice.BOND_NONE) {
                    clearCachedAddress(deviceAddress)
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val bluetoothState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                // Any state other than STATE_ON, including turning on or turning off, drops both
                // cached addresses.
                if (bluetoothState != BluetoothAdapter.STATE_ON) {
                    lastHeadsetActiveDeviceAddress = null
                    lastA2dpActiveDeviceAddress = null
                }
            }
        }
    }

    /**
     * Example: with headset cache X and A2DP cache Y, clearCachedAddress(X) clears only the
     * headset cache, while clearCachedAddress(null) clears both.
     */
    private fun clearCachedAddress(address: String?) {
        clearHeadsetCachedAddress(address)
        clearA2dpCachedAddress(address)
    }

    private fun clearHeadsetCachedAddress(address: String?) {
        if (address == null || lastHeadsetActiveDeviceAddress == address) {
            lastHeadsetActiveDeviceAddress = null
        }
    }

    private fun clearA2dpCachedAddress(address: String?) {
        if (address == null || lastA2dpActiveDeviceAddress == address) {
            lastA2dpActiveDeviceAddress = null
        }
    }

    /**
     * Registers the audio-device callback and the Bluetooth/plug receiver. The filter must list
     * every action onReceive dispatches on, or those events never arrive.
     */
    private fun startObserve() {
        if (observing) return
        observing = true

        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            addAction(ACTION_A2DP_ACTIVE_DEVICE_CHANGED)
            addAction(ACTION_HEADSET_ACTIVE_DEVICE_CHANGED)
            addAction(Intent.ACTION_HEADSET_PLUG)
        }

        // From API 33 the overload with an export flag is used. The broadcasts are sent by the
        // system, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                bluetoothReceiver,
                filter,
                Context.RECEIVER_EXPORTED,
            )
        } else {
            context.registerReceiver(bluetoothReceiver, filter)
        }
    }

    /**
     * Reverses startObserve and cancels the pending debounced emit, so nothing is scheduled to
     * send after cancellation.
     */
    private fun stopObserve() {
        if (!observing) return
        observing = false

        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)

        emitDebounceRunnable?.let { mainHandler.removeCallbacks(it) }
        emitDebounceRunnable = null

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is swallowed.
        try {
            context.unregisterReceiver(bluetoothReceiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered.
        }
    }

    /**
     * Calls callback once, with one map per bonded device. The early exits (no adapter, no
     * permission, SecurityException, no bonded devices) answer synchronously with an empty list.
     * Otherwise the answer comes once both profile queries finish or the timeout fires, from
     * whichever of those callbacks completes last.
     */
    private fun queryBondDevices(callback: (List<Map<String, Any>>) -> Unit) {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            callback(emptyList())
            return
        }

        // Checked before touching bonded devices. Without the permission an empty list is still
        // delivered, so callers never wait.
        if (!hasBluetoothConnectPermission()) {
            Log.w(TAG, "Missing BLUETOOTH_CONNECT permission, returning empty bond device list")
            callback(emptyList())
            return
        }

        // Reading bonded devices is still wrapped for SecurityException, and a failure is treated
        // like an empty answer.
        val bondedDevicesSet = try {
            adapter.bondedDevices ?: emptySet()
        } catch (e: SecurityException) {
            Log.w(TAG, "Failed to read bonded devices", e)
            callback(emptyList())
            return
        }

        if (bondedDevicesSet.isEmpty()) {
            callback(emptyList())
            return
        }

        // One result per profile; the list is built only when both are marked completed.
        val a2dpConnected = ProfileQueryResult()
        val headsetConnected = ProfileQueryResult()
        // Flag shared by the timeout and both profile listeners. It ensures the callback runs at
        // most once, however many of them reach maybeFinish.
        var completed = false
        // A unique token tagging the timeout message, so that maybeFinish cancels exactly that
        // message.
        val token = Any()

        // Route information is read when the list is built rather than when the query started, so
        // it reflects the output at the moment the last profile answered.
        fun buildBondDeviceList(
            bondedList: List<BluetoothDevice>,
            connectedMacs: Set<String>,
        ): List<Map<String, Any>> {
            val routeSnapshot = collectAudioRouteSnapshot()
            val currentOutputAddress = routeSnapshot.normalizedOutputAddress
            val likelyActiveMac = resolveLikelyActiveBluetoothAddress(
                routeSnapshot = routeSnapshot,
                connectedMacs = connectedMacs,
            )
            
            debugLog("=== buildBondDeviceList Debug ===")
            debugLog("Android SDK: ${Build.VERSION.SDK_INT}")
            debugLog("routeStrategy: ${BondDeviceRouteStrategy.selectForSdk(Build.VERSION.SDK_INT)}")
            debugLog(
                TAG,
                "currentOutput: ${
                    routeSnapshot.currentOutput?.let { "type=${it.type}, address=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.address else "N/A"}" } ?: "null"
                }"
            )
            debugLog("currentOutputAddress: $currentOutputAddress")
            debugLog("isBluetoothOutput: ${routeSnapshot.isBluetoothOutput}")
            debugLog("hasExactRouteInfo: ${routeSnapshot.hasExactRouteInfo}")
            debugLog("connectedMacs: $connectedMacs")
            debugLog("cachedActiveAddress: ${getCachedActiveBluetoothAddress(connectedMacs)}")
            debugLog("likelyActiveBluetoothAddress: $likelyActiveMac")
            
            // Devices whose address cannot be normalized are left out, and a missing name becomes
            // Unknown.
            return bondedList.mapNotNull { device ->
                val mac = normalizeBluetoothAddress(device.address) ?: return@mapNotNull null
                val name = device.name ?: "Unknown"
                val isConnected = connectedMacs.contains(mac)
                // A device counts as active only if it is connected and its address equals
                // likelyActiveMac; a null likelyActiveMac leaves every device inactive.
                val isActive = isConnected && mac == likelyActiveMac
                
                debugLog(
                    "Device $mac ($name): isConnected=$isConnected, isActive=$isActive"
                )

                mapOf(
                    "deviceId" to mac,
                    "deviceName" to name,
                    "isConnected" to isConnected,
                    "isActive" to isActive,
                )
            }
        }

        // Builds the list once. It returns while either profile is pending, then sets completed
        // and cancels the timeout before calling back.
        fun maybeFinish() {
            if (completed) return
            if (!a2dpConnected.completed || !headsetConnected.completed) return
            completed = true
            mainHandler.removeCallbacksAndMessages(token)

            // Union of both profiles. Example: A2DP {X} and HEADSET {X, Y} give {X, Y}, so a
            // device connected on either profile is reported as connected.
            val connectedMacs = (a2dpConnected.connectedAddresses + headsetConnected.connectedAddresses)
                .toSet()
            callback(buildBondDeviceList(bondedDevicesSet.toList(), connectedMacs))
        }

        // Completion is idempotent per profile, so a second completion is ignored, such as
        // onServiceDisconnected after onServiceConnected or an answer that arrives after the
        // timeout.
        fun completeProfileQuery(
            profileName: String,
            result: ProfileQueryResult,
        ) {
            if (result.completed) return
            result.completed = true
            debugLog("$profileName connected devices=${result.connectedAddresses}")
            maybeFinish()
        }

        // Timeout path. It marks each unanswered profile completed with whatever addresses it has,
        // then tries to finish. If maybeFinish already ran, its removeCallbacksAndMessages(token)
        // has cancelled this message.
        mainHandler.postAtTime(
            {
                if (!a2dpConnected.completed) {
                    Log.w(TAG, "A2DP profile query timed out")
                    a2dpConnected.completed = true
                }
                if (!headsetConnected.completed) {
                    Log.w(TAG, "HEADSET profile query timed out")
                    headsetConnected.completed = true
                }
                maybeFinish()
            },
            token,
            SystemClock.uptimeMillis() + PROFILE_QUERY_TIMEOUT_MS,
        )

        // getProfileProxy returns at once and the listener fires later. The Boolean result only
        // says whether the request was accepted.
        val requestedA2dp = adapter.getProfileProxy(
            context,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    // Ignores callbacks for other profiles.
                    if (profile != BluetoothProfile.A2DP) return

                    try {
                        a2dpConnected.connectedAddresses.addAll(
                            collectConnectedDevices(proxy),
                        )
                    } finally {
                        // Placed in finally so the proxy is released and the profile marked done
                        // even if reading connected devices throws.
                        safeCloseProfileProxy(adapter, BluetoothProfile.A2DP, proxy)
                        completeProfileQuery("A2DP", a2dpConnected)
                    }
                }

                // A service disconnecting still completes the profile, so the query does not wait
                // for the timeout.
                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.A2DP) {
                        completeProfileQuery("A2DP(disconnected)", a2dpConnected)
                    }
                }
            },
            BluetoothProfile.A2DP,
        )
        // A refused request completes the profile at once with no addresses instead of waiting out
        // the timeout.
        if (!requestedA2dp) {
            Log.w(TAG, "Failed to request A2DP profile proxy")
            completeProfileQuery("A2DP(request-failed)", a2dpConnected)
        }

        val requestedHeadset = adapter.getProfileProxy(
            context,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile != BluetoothProfile.HEADSET) return

                    try {
                        headsetConnected.connectedAddresses.addAll(
                            collectConnectedDevices(proxy),
                        )
                    } finally {
                        safeCloseProfileProxy(adapter, BluetoothProfile.HEADSET, proxy)
                        completeProfileQuery("HEADSET", headsetConnected)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    if (profile == BluetoothProfile.HEADSET) {
                        completeProfileQuery("HEADSET(disconnected)", headsetConnected)
                    }
                }
            },
            BluetoothProfile.HEADSET,
        )
        if (!requestedHeadset) {
            Log.w(TAG, "Failed to request HEADSET profile proxy")
            completeProfileQuery("HEADSET(request-failed)", headsetConnected)
        }
    }

    /**
     * Uses the typed getParcelableExtra on API 33+ and the deprecated untyped call below that.
     */
    private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(name, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(name)
        }
    }

    /**
     * Returns the normalized addresses of devices the proxy reports as connected, dropping any
     * address that fails normalization. Any exception yields an empty set, so the profile still
     * completes.
     */
    private fun collectConnectedDevices(proxy: BluetoothProfile): Set<String> {
        return try {
            proxy.connectedDevices
                ?.mapNotNull { device -> normalizeBluetoothAddress(device.address) }
                ?.toSet()
                ?: emptySet()
        } catch (e: SecurityException) {
            Log.w(TAG, "Failed to read connected devices from profile proxy", e)
            emptySet()
        } catch (e: Exception) {
            Log.w(TAG, "Unexpected error while reading connected devices", e)
            emptySet()
        }
    }

    /**
     * Chooses how to read the route by SDK through BondDeviceRouteStrategy; the when covers all
     * four of its values used here.
     */
    private fun collectAudioRouteSnapshot(): AudioRouteSnapshot {
        return when (BondDeviceRouteStrategy.selectForSdk(Build.VERSION.SDK_INT)) {
            BondDeviceRouteStrategy.API33_PLUS -> collectRouteOnApi33Plus()
            BondDeviceRouteStrategy.API31_TO32 -> collectRouteOnApi31To32()
            BondDeviceRouteStrategy.API26_TO30 -> collectRouteOnApi26To30()
            BondDeviceRouteStrategy.API24_TO25 -> collectRouteOnApi24To25()
        }
    }

    /**
     * Uses the devices of active playback configurations. When none exposes a device, it falls
     * back to the legacy guess.
     */
    private fun collectRouteOnApi31To32(): AudioRouteSnapshot {
        val playbackConfigs = audioManager.activePlaybackConfigurations
        selectPlaybackOutputDeviceOnApi31Plus(playbackConfigs)?.let { output ->
            return buildSnapshotForOutput(output).also {
                debugLog("collectRouteOnApi31To32: playback config output=$it")
            }
        }

        return collectLegacyRouteSnapshot("api31-32 fallback")
    }

    /**
     * Asks which devices media playback would be routed to and takes the first. An empty answer
     * falls back to the legacy guess.
     */
    private fun collectRouteOnApi33Plus(): AudioRouteSnapshot {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

        val preferredOutput = audioManager
            .getAudioDevicesForAttributes(audioAttributes)
            .firstOrNull()

        if (preferredOutput != null) {
            return buildSnapshotForOutput(preferredOutput).also {
                debugLog("collectRouteOnApi33Plus: direct output=$it")
            }
        }

        return collectLegacyRouteSnapshot("api33+ fallback")
    }

    /**
     * API 26 to 30 and API 24 to 25 both use the legacy snapshot and differ only in the log label.
     */
    private fun collectRouteOnApi26To30(): AudioRouteSnapshot {
        return collectLegacyRouteSnapshot("api26-30")
    }

    private fun collectRouteOnApi24To25(): AudioRouteSnapshot {
        return collectLegacyRouteSnapshot("api24-25")
    }

    /**
     * Picks an output by type priority. If none matches, the snapshot carries only the deprecated
     * AudioManager Bluetooth flags, with no device or address and hasExactRouteInfo false.
     */
    private fun collectLegacyRouteSnapshot(stage: String): AudioRouteSnapshot {
        val output = selectPreferredOutputDevice()
        val snapshot = output?.let(::buildSnapshotForOutput)
            ?: AudioRouteSnapshot(
                currentOutput = null,
                isBluetoothOutput = isLegacyBluetoothAudioOn(),
                normalizedOutputAddress = null,
                hasExactRouteInfo = false,
            )
        debugLog("collectLegacyRouteSnapshot[$stage]: $snapshot")
        return snapshot
    }

    /**
     * The first pass takes the first configuration with a known device and media-like usage; the
     * second takes the first configuration with any device. The result is null only when no
     * configuration exposes a device. Example: a call on SCO listed before media on A2DP yields
     * the A2DP device.
     */
    private fun selectPlaybackOutputDeviceOnApi31Plus(
        configurations: List<AudioPlaybackConfiguration>,
    ): AudioDeviceInfo? {
        return configurations
            .firstNotNullOfOrNull { config ->
                val device = config.audioDeviceInfo ?: return@firstNotNullOfOrNull null
                if (isMediaUsage(config.audioAttributes.usage)) device else null
            }
            ?: configurations.firstNotNullOfOrNull { config ->
                config.audioDeviceInfo
            }
    }

    /**
     * USAGE_UNKNOWN counts as media, so playback with unset usage is preferred over other usages
     * such as calls or alarms.
     */
    private fun isMediaUsage(usage: Int): Boolean {
        return usage == AudioAttributes.USAGE_UNKNOWN ||
            usage == AudioAttributes.USAGE_MEDIA ||
            usage == AudioAttributes.USAGE_GAME
    }

    /**
     * Example: an A2DP output on API 28+ gives isBluetoothOutput true, its normalized address and
     * hasExactRouteInfo true, while a wired headset gives false, null and false. Below API 28 the
     * address is never read, so hasExactRouteInfo stays false there.
     */
    private fun buildSnapshotForOutput(output: AudioDeviceInfo): AudioRouteSnapshot {
        val bluetoothOutput = isBluetoothAudioType(output.type)
        val normalizedAddress = if (
            bluetoothOutput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            normalizeAudioDeviceAddress(output.address)
        } else {
            null
        }

        return AudioRouteSnapshot(
            currentOutput = output,
            isBluetoothOutput = bluetoothOutput,
            normalizedOutputAddress = normalizedAddress,
            hasExactRouteInfo = normalizedAddress != null,
        )
    }

    /**
     * Used only when no output device could be picked; true if either A2DP or SCO routing is
     * reported on.
     */
    private fun isLegacyBluetoothAudioOn(): Boolean {
        @Suppress("DEPRECATION")
        return audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn
    }

    /**
     * Chooses among all attached outputs by type rather than by the live route. Any Bluetooth type
     * wins, then wired or aux line, then the built-in speaker, and within a tier the first in
     * getDevices order wins. Returns null if only other types, such as the earpiece, are present.
     */
    private fun selectPreferredOutputDevice(): AudioDeviceInfo? {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        debugLog("selectPreferredOutputDevice: outputs.size=${outputs.size}")
        
        // Priority 1: Bluetooth audio devices
        val bluetooth = outputs.firstOrNull { isBluetoothAudioType(it.type) }
        if (bluetooth != null) {
            return bluetooth
        }

        // Priority 2: Wired outputs (headphones, headset, aux line)
        val wired = outputs.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_AUX_LINE
        }
        if (wired != null) {
            return wired
        }
        
        // Priority 3: Built-in speaker
        return outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    }

    /**
     * Headset cache first, then A2DP, with nulls dropped and duplicates removed.
     */
    private fun buildCachedActiveCandidates(): List<String> {
        return listOfNotNull(
            normalizeBluetoothAddress(lastHeadsetActiveDeviceAddress),
            normalizeBluetoothAddress(lastA2dpActiveDeviceAddress),
        ).distinct()
    }

    /**
     * Example: if headset cache X is not connected but A2DP cache Y is, the result is Y; if
     * neither is in connectedMacs, the result is null.
     */
    private fun getCachedActiveBluetoothAddress(connectedMacs: Set<String>): String? {
        return buildCachedActiveCandidates()
            .firstOrNull { connectedMacs.contains(it) }
    }

    private fun normalizeBluetoothAddress(address: String?): String? {
        return BondDeviceHeuristics.normalizeBluetoothAddress(address)
    }

    private fun normalizeAudioDeviceAddress(address: String?): String? {
        return BondDeviceHeuristics.normalizeAudioDeviceAddress(address)
    }

    /**
     * Combines the route snapshot with the cached broadcast address.
     * BondDeviceHeuristics.resolveLikelyActiveBluetoothAddress makes the decision and receives, as
     * its last argument, whether any output device was found.
     */
    private fun resolveLikelyActiveBluetoothAddress(
        routeSnapshot: AudioRouteSnapshot,
        connectedMacs: Set<String>,
    ): String? {
        val cachedActiveBluetoothAddress = getCachedActiveBluetoothAddress(connectedMacs)

        return BondDeviceHeuristics.resolveLikelyActiveBluetoothAddress(
            routeSnapshot.isBluetoothOutput,
            routeSnapshot.normalizedOutputAddress,
            connectedMacs,
            cachedActiveBluetoothAddress,
            routeSnapshot.currentOutput != null,
        )
    }

    private fun debugLog(message: String) {
        if (isDebugLoggingEnabled) {
            Log.d(TAG, message)
        }
    }

    /**
     * Overload with an explicit tag, used for the current-output line.
     */
    private fun debugLog(tag: String, message: String) {
        if (isDebugLoggingEnabled) {
            Log.d(tag, message)
        }
    }

    /**
     * Classic SCO and A2DP, hearing aids, and LE audio headset and speaker types all count as
     * Bluetooth outputs.
     */
    private fun isBluetoothAudioType(type: Int): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_HEARING_AID ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions always pass.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Closing failures are logged and swallowed, so the finally blocks in the listeners still
     * reach completeProfileQuery.
     */
    private fun safeCloseProfileProxy(
        adapter: BluetoothAdapter,
        profile: Int,
        proxy: BluetoothProfile,
    ) {
        try {
            adapter.closeProfileProxy(profile, proxy)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to close profile proxy: $profile", e)
        }
    }

    /**
     * Route view used to resolve the active device. currentOutput is the chosen device or null,
     * normalizedOutputAddress is set only for Bluetooth outputs on API 28+, and hasExactRouteInfo
     * is true exactly when that address is set.
     */
    private data class AudioRouteSnapshot(
        val currentOutput: AudioDeviceInfo?,
        val isBluetoothOutput: Boolean,
        val normalizedOutputAddress: String?,
        val hasExactRouteInfo: Boolean,
    )

    /**
     * Per-profile accumulator. It is filled by the profile listener and marked completed by the
     * listener, by a refused request or by the timeout.
     */
    private data class ProfileQueryResult(
        val connectedAddresses: MutableSet<String> = mutableSetOf(),
        var completed: Boolean = false,
    )
}
