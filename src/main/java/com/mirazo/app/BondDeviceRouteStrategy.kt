/*
 * Maps an SDK level to one of four route strategies by API range, checking from the newest range
 * down.
 */
package com.mirazo.app

import android.os.Build

internal enum class BondDeviceRouteStrategy {
    API33_PLUS,
    API31_TO32,
    API26_TO30,
    API24_TO25;

    companion object {
        fun selectForSdk(sdkInt: Int): BondDeviceRouteStrategy {
            return when {
                sdkInt >= Build.VERSION_CODES.TIRAMISU -> API33_PLUS
                sdkInt >= Build.VERSION_CODES.S -> API31_TO32
                // Any level below API 26, including levels under 24, falls through to API24_TO25.
                sdkInt >= Build.VERSION_CODES.O -> API26_TO30
                else -> API24_TO25
            }
        }
    }
}
