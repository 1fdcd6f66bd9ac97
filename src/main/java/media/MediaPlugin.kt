package media

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

/**
 * Joins the media side to the engine that MainActivity configures.
 */
class MediaPlugin {
    private var engine: FlutterEngine? = null
    private var context: Context? = null

    fun attach(engine: FlutterEngine, context: Context) {
        this.engine = engine
        this.context = context
    }
}
