package media

import android.content.Context
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.Surface
import com.cyvalia.monitorplusflutter.NativeRenderer
import wseemann.media.FFmpegMediaMetadataRetriever
import kotlin.concurrent.thread

/**
 * Plays a video into the renderer's SurfaceTexture: through MediaPlayer, or with useFFmpeg by
 * drawing the frames that FFmpegMediaMetadataRetriever takes at the play position. Dart is told of
 * the end of playback ("videoCompleted") and of a failure to load ("videoError").
 */
class VideoPlayer(
    context: Context,
    private val sender: ChannelSender,
    private val renderer: NativeRenderer,
    private val useFFmpeg: Boolean,
) {
    private val surface = Surface(renderer.getSurfaceTexture())
    private var mediaPlayer: MediaPlayer? = null
    private var retriever: FFmpegMediaMetadataRetriever? = null
    private var duration = 0
    private var width = 0
    private var height = 0
    // The FFmpeg path's clock: the position when it last started, paused or moved, and the uptime
    // since which it plays (-1 while it holds).
    private var basePosition = 0
    @Volatile private var playingSince = -1L
    private var drawThread: Thread? = null

    fun load(url: String) {
        try {
            if (useFFmpeg) {
                retriever = FFmpegMediaMetadataRetriever().also { it.setDataSource(url) }
                duration = retriever!!.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
                drawFrame(0)
            } else {
                val player = MediaPlayer().also { mediaPlayer = it }
                player.setSurface(surface)
                player.setOnVideoSizeChangedListener { _, w, h -> renderer.setViewSize(w, h) }
                player.setOnCompletionListener { sender.send("videoCompleted", null) }
                player.setDataSource(url)
                player.prepare()
            }
        } catch (e: Exception) {
            // What failed to load is released and dropped: play, pause and stop then drive nothing.
            mediaPlayer?.release()
            retriever?.release()
            mediaPlayer = null
            retriever = null
            sender.send("videoError", mapOf("url" to url, "message" to e.toString()))
        }
    }

    fun play() {
        mediaPlayer?.start()
        if (retriever == null || playingSince >= 0) return
        playingSince = SystemClock.uptimeMillis()
        drawThread = thread(name = "VideoPlayer") {
            while (playingSince >= 0) {
                val at = position()
                if (at >= duration) {
                    pause()
                    sender.send("videoCompleted", null)
                    break
                }
                drawFrame(at)
                Thread.sleep(20)
            }
        }
    }

    fun pause() {
        mediaPlayer?.pause()
        if (retriever == null) return
        basePosition = position()
        playingSince = -1
    }

    fun seekTo(ms: Int) {
        mediaPlayer?.seekTo(ms)
        if (retriever == null) return
        basePosition = ms.coerceIn(0, duration)
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis() else drawFrame(basePosition)
    }

    fun position(): Int {
        mediaPlayer?.let { return it.currentPosition }
        if (playingSince < 0) return basePosition
        return minOf(duration.toLong(), basePosition + SystemClock.uptimeMillis() - playingSince).toInt()
    }

    fun stop() {
        mediaPlayer?.stop()
        playingSince = -1
        drawThread?.join()
    }

    fun release() {
        mediaPlayer?.release()
        retriever?.release()
        surface.release()
    }

    @Synchronized
    private fun drawFrame(at: Int) {
        val bitmap = retriever?.getFrameAtTime(at * 1000L, FFmpegMediaMetadataRetriever.OPTION_CLOSEST) ?: return
        if (bitmap.width != width || bitmap.height != height) {
            width = bitmap.width
            height = bitmap.height
            renderer.setViewSize(width, height)
        }
        val canvas = surface.lockCanvas(null)
        canvas.drawBitmap(bitmap, null, Rect(0, 0, canvas.width, canvas.height), null)
        surface.unlockCanvasAndPost(canvas)
        renderer.requestVideoFrame()
    }
}
