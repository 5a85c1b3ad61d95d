// Stand-in for the Flutter embedding, which this machine cannot have: only the members that the
// project calls, plus what the Dart side needs to reach the channels. Messages are plain values.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no arguments, unlike Flutter's, which needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
