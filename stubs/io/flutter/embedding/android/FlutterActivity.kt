// Stand-in for the Flutter embedding, which this machine cannot have: only the members that the
// project calls, plus what the Dart side needs to reach the channels. Messages are plain values.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Creates the engine on create and hands it to [configureFlutterEngine], as the host does. */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, unlike Flutter's FlutterActivity, which registers the generated plugins by
     * default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
