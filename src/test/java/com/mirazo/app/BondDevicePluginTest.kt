/*
 * Drives the bond-devices plugin of MainActivity under Robolectric through DartSide, with two
 * bonded devices, one named and one nameless, and a Bluetooth A2DP route as the audio output.
 * Tests set the connected devices per profile with connect, send system broadcasts to the
 * registered receivers, and read getBondDevices back as maps of deviceId, deviceName, isConnected
 * and isActive. broadcast idles the main looper after each send, so the receiver has run before
 * the next assert.
 */
package com.mirazo.app

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.mirazo.app.DartSide.Companion.BOND_METHOD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BondDevicePluginTest {
    private lateinit var dart: DartSide
    private lateinit var adapter: BluetoothAdapter
    private val first = device("AA:BB:CC:00:00:01", "Buds")
    private val second = device("AA:BB:CC:00:00:02", null)

    @Before
    fun setUp() {
        dart = DartSide()
        // Granted before any call because getBondDevices answers an empty list without
        // BLUETOOTH_CONNECT, as the second test shows.
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter = (dart.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setBondedDevices(setOf(first, second))
        // The output route decides whether a connected device can be active: with the built-in
        // speaker as the only output, the last test expects no active device.
        output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
    }

    @Test
    fun getBondDevicesDescribesEachBondedDevice() {
        connect(a2dp = listOf(first))
        // Only first is connected, on A2DP, so it alone is connected and active; second's null
        // name comes back as Unknown.
        assertEquals(
            setOf(
                mapOf("deviceId" to "AA:BB:CC:00:00:01", "deviceName" to "Buds", "isConnected" to true, "isActive" to true),
                mapOf("deviceId" to "AA:BB:CC:00:00:02", "deviceName" to "Unknown", "isConnected" to false, "isActive" to false),
            ),
            (dart.call(BOND_METHOD, "getBondDevices") as List<*>).toSet(),
        )
    }

    @Test
    fun getBondDevicesIsEmptyWithoutPermissionOrBonds() {
        connect(a2dp = listOf(first))
        // Denied permission gives an empty list even with a connected device; the second half
        // restores the permission and empties the bonds instead.
        shadowOf(dart.activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(emptyList<Any>(), dart.call(BOND_METHOD, "getBondDevices"))
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setBondedDevices(emptySet())
        assertEquals(emptyList<Any>(), dart.call(BOND_METHOD, "getBondDevices"))
    }

    @Test
    fun eventsSendSnapshotOnListenThenOneDebouncedSnapshotUntilCancel() {
        connect()
        dart.listen()
        dart.idle()
        assertEquals(1, dart.events.size)
        dart.idle(1000)
        val settled = dart.events.size
        // Broadcasts at 0, 100 and 200 ms on the looper clock leave it at 300 ms, and none has
        // produced an event by then.
        repeat(3) {
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, first)
            dart.idle(100)
        }
        assertEquals(settled, dart.events.size)
        // At 450 ms, 250 ms after the last broadcast, the three broadcasts have produced exactly
        // one snapshot.
        dart.idle(150)
        assertEquals(settled + 1, dart.events.size)
        // An output device change with callbacks notified also leads to one snapshot within 250
        // ms.
        shadowOf(dart.activity.getSystemService(AudioManager::class.java)).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true)
        dart.idle(250)
        assertEquals(settled + 2, dart.events.size)
        // After cancel, neither a broadcast nor a second of looper time adds an event.
        dart.cancel()
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, first)
        dart.idle(1000)
        assertEquals(settled + 2, dart.events.size)
    }

    @Test
    fun broadcastsMoveAndClearTheActiveDevice() {
        dart.listen()
        // Every activeIds call reconnects first on A2DP and second on the headset profile, so only
        // the broadcasts decide which of them is active.
        broadcast("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED", second)
        assertEquals(listOf(second.address), activeIds())
        // Disconnecting the device that is not active leaves the active one in place.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, first)
        assertEquals(listOf(second.address), activeIds())
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, second)
        assertEquals(emptyList<String>(), activeIds())

        broadcast(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, first, BluetoothHeadset.STATE_AUDIO_CONNECTED)
        broadcast(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, second, BluetoothA2dp.STATE_PLAYING)
        assertEquals("the headset's device comes first", listOf(first.address), activeIds())
        // When the headset device drops, the device reported playing on A2DP becomes active.
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, first, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(second.address), activeIds())
        // The adapter's own state uses BluetoothAdapter.EXTRA_STATE, hence the stateKey argument;
        // Bluetooth turned off clears the active device.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.STATE_OFF, BluetoothAdapter.EXTRA_STATE)
        assertEquals(emptyList<String>(), activeIds())

        broadcast(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, first, BluetoothHeadset.STATE_AUDIO_CONNECTED)
        // Switching the output to the built-in speaker leaves no device active, even right after
        // headset audio connected.
        output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        assertEquals("a known non-Bluetooth output", emptyList<String>(), activeIds())
    }

    @Test
    fun heuristicsPickTheActiveAddress() {
        val connected = setOf("A", "B")
        with(BondDeviceHeuristics) {
            // By position: with the first argument true, the second, B, wins when it is in the
            // connected set, while C, not in it, falls back to the fourth, A.
            assertEquals("B", resolveLikelyActiveBluetoothAddress(true, "B", connected, "A", true))
            assertEquals("A", resolveLikelyActiveBluetoothAddress(true, "C", connected, "A", true))
            // With neither a second nor a fourth argument, the only connected address, A, is
            // picked; with the first argument false, a last argument of true gives null and false
            // gives the fourth.
            assertEquals("A", resolveLikelyActiveBluetoothAddress(true, null, setOf("A"), null, true))
            assertNull(resolveLikelyActiveBluetoothAddress(false, null, connected, "A", true))
            assertEquals("A", resolveLikelyActiveBluetoothAddress(false, null, connected, "A", false))
            // Addresses are upper-cased, so aa:0b becomes AA:0B.
            assertEquals("AA:0B", normalizeBluetoothAddress("aa:0b"))
            assertNull(normalizeAudioDeviceAddress("00:00:00:00:00:00"))
        }
    }

    /** Connects [first] on A2DP and [second] on HEADSET, then lists the active device ids. */
    private fun activeIds(): List<Any?> {
        connect(a2dp = listOf(first), headset = listOf(second))
        return (dart.call(BOND_METHOD, "getBondDevices") as List<*>)
            .map { it as Map<*, *> }.filter { it["isActive"] == true }.map { it["deviceId"] }
    }

    private fun connect(a2dp: List<BluetoothDevice> = emptyList(), headset: List<BluetoothDevice> = emptyList()) {
        // Each call builds fresh proxies and installs them on the adapter, so devices from an
        // earlier call are no longer connected.
        val a2dpProxy = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        a2dp.forEach { shadowOf(a2dpProxy).addDevice(it, BluetoothProfile.STATE_CONNECTED) }
        val headsetProxy = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        headset.forEach { shadowOf(headsetProxy).addConnectedDevice(it) }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dpProxy)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProxy)
    }

    private fun output(type: Int) = shadowOf(dart.activity.getSystemService(AudioManager::class.java))
        .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(type).build()))

    private fun broadcast(
        action: String,
        device: BluetoothDevice?,
        state: Int? = null,
        stateKey: String = BluetoothProfile.EXTRA_STATE,
    ) {
        val intent = Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        state?.let { intent.putExtra(stateKey, it) }
        dart.activity.sendBroadcast(intent)
        dart.idle()
    }

    private fun device(address: String, name: String?) =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
}
