/*
 * Normalizes Bluetooth addresses and picks the connected device most likely to be the active audio
 * output, using fixed-priority rules.
 */
package com.mirazo.app

internal object BondDeviceHeuristics {
    const val INVALID_AUDIO_DEVICE_ADDRESS = "00:00:00:00:00:00"

    fun normalizeBluetoothAddress(address: String?): String? =
        address?.takeIf { it.isNotBlank() }?.uppercase()

    /**
     * Null or blank input gives null; other input is uppercased, and an address equal to
     * INVALID_AUDIO_DEVICE_ADDRESS also becomes null.
     */
    fun normalizeAudioDeviceAddress(address: String?): String? =
        normalizeBluetoothAddress(address)?.takeUnless { it == INVALID_AUDIO_DEVICE_ADDRESS }

    fun resolveLikelyActiveBluetoothAddress(
        currentOutputIsBluetooth: Boolean,
        currentOutputAddress: String?,
        connectedMacs: Set<String>,
        cachedActiveAddress: String?,
        hasCurrentOutput: Boolean,
    ): String? {
        // The first matching case wins, and matching is exact, so pass normalized addresses.
        // Example: an output address A, a connected set {B}, a non-Bluetooth output and
        // hasCurrentOutput true give null.
        return when {
            currentOutputAddress != null && connectedMacs.contains(currentOutputAddress) ->
                currentOutputAddress
            currentOutputIsBluetooth && cachedActiveAddress != null -> cachedActiveAddress
            currentOutputIsBluetooth && connectedMacs.size == 1 -> connectedMacs.first()
            hasCurrentOutput -> null
            else -> cachedActiveAddress
        }
    }
}
