/*
 * Exposes the running device's SDK level for the channel plugins.
 */
package com.mirazo.app

import android.os.Build

internal object AndroidPlatformInfo {
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT
}
