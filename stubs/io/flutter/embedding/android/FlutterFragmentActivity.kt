// Stand-in for the Flutter engine's FlutterFragmentActivity (the engine is a host that no registry
// here serves): an Activity that creates its FlutterEngine at the first onStart, once onCreate's
// body has run, and hands it to configureFlutterEngine once.
package io.flutter.embedding.android

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onStart() {
        super.onStart()
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
        }
    }

    /**
     * Empty here, whereas Flutter's default registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
