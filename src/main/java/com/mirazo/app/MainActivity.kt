/*
 * Registers the app's three method-channel plugins on the engine's messenger when Flutter
 * configures the engine.
 */
package com.mirazo.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The created instances are not stored.
        BondDevicePlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        KeepAlivePlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        PermissionSettingsPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
    }
}
