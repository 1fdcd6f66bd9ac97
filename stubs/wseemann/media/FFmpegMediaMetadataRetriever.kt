// Replacement for FFmpegMediaMetadataRetriever (wseemann.media), which no registry here serves: the
// members that the app calls, handing the real work to jcodec (pure Java, MP4 with H.264). A file
// that it can't read throws, as the callers expect.
package wseemann.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.FileChannelWrapper
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import java.io.File

class FFmpegMediaMetadataRetriever {
    companion object {
        const val METADATA_KEY_DURATION = "duration"
        const val OPTION_CLOSEST_SYNC = 2
        const val OPTION_CLOSEST = 3
    }

    private var channel: FileChannelWrapper? = null
    private var grab: FrameGrab? = null

    fun setDataSource(path: String) {
        release()
        channel = NIOUtils.readableChannel(File(path))
        try {
            grab = FrameGrab.createFrameGrab(channel)
        } catch (e: Exception) {
            release()
            throw IllegalArgumentException("Can't read $path", e)
        }
    }

    fun setDataSource(context: Context, uri: Uri) {
        // Uses only the URI's path as a file, whereas the library also opens content URIs through
        // the context's resolver.
        setDataSource(uri.path ?: throw IllegalArgumentException("No file in $uri"))
    }

    /** The duration in milliseconds, as text; null for any other key. */
    fun extractMetadata(key: String): String? {
        val track = grab?.videoTrack ?: throw IllegalStateException("No data source")
        return if (key == METADATA_KEY_DURATION) (track.meta.totalDuration * 1000).toLong().toString() else null
    }

    /** The frame at timeUs: the sync frame before it, or with OPTION_CLOSEST the frame itself. */
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val grab = grab ?: throw IllegalStateException("No data source")
        // Only OPTION_CLOSEST is handled apart; every other option, OPTION_CLOSEST_SYNC included,
        // takes jcodec's sloppy seek.
        if (option == OPTION_CLOSEST) grab.seekToSecondPrecise(timeUs / 1e6) else grab.seekToSecondSloppy(timeUs / 1e6)
        val picture = grab.nativeFrame ?: return null
        val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        val width = picture.croppedWidth
        val data = rgb.getPlaneData(0)
        // jcodec keeps each 8-bit sample less 128.
        val pixels = IntArray(width * picture.croppedHeight) {
            val offset = 3 * ((picture.startY + it / width) * rgb.width + picture.startX + it % width)
            (0xff shl 24) or ((data[offset] + 128) shl 16) or ((data[offset + 1] + 128) shl 8) or (data[offset + 2] + 128)
        }
        return Bitmap.createBitmap(pixels, width, picture.croppedHeight, Bitmap.Config.ARGB_8888)
    }

    fun release() {
        channel?.close()
        channel = null
        grab = null
    }
}
