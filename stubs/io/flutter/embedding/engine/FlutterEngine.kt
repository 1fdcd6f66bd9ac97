// Stand-in for the Flutter engine: its Dart executor's messenger, where the Dart side stands, and
// its renderer, which hands out SurfaceTextures registered under a texture id.
package io.flutter.embedding.engine

import android.graphics.SurfaceTexture
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class FlutterRenderer {
        private var nextTextureId = 0L

        /**
         * Registers the texture with nothing, whereas Flutter's renderer registers it with the
         * engine for drawing.
         */
        fun createSurfaceTexture() = SurfaceTextureEntry(nextTextureId++, SurfaceTexture(0))
    }

    class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id() = id

        fun surfaceTexture() = texture
    }
}
