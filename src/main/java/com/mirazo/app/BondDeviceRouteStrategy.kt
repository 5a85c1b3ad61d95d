package com.mirazo.app

internal enum class BondDeviceRouteStrategy {
    API33_PLUS,
    API31_TO32,
    API26_TO30,
    API24_TO25;

    companion object {
        /**
         * Picks the highest band not above sdkInt, e.g. 32 gives API31_TO32 and 20 gives
         * API24_TO25.
         */
        fun selectForSdk(sdkInt: Int): BondDeviceRouteStrategy {
            return when {
                sdkInt >= 33 -> API33_PLUS
                sdkInt >= 31 -> API31_TO32
                sdkInt >= 26 -> API26_TO30
                else -> API24_TO25
            }
        }
    }
}
