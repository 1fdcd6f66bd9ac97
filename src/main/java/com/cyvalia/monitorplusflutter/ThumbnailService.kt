/*
 * Bound service whose binder reports a video's duration in seconds and writes a 100-pixel-wide PNG
 * thumbnail of the sync frame nearest time zero. Each binder call first tries Android's
 * MediaMetadataRetriever and, only if that yields null or false, retries with
 * FFmpegMediaMetadataRetriever. Every helper creates and releases its own retriever, so calls
 * share no state.
 */
package com.cyvalia.monitorplusflutter

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.IBinder
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import wseemann.media.FFmpegMediaMetadataRetriever

class ThumbnailService : Service() {
    private val tag: String = "ThumbnailService"

    /**
     * Converts the millisecond metadata string to seconds, e.g. "90500" gives 90.5. A missing or
     * non-numeric value, or any exception, yields null, which is what makes the binder fall back
     * to FFmpeg.
     */
    fun getNativeDuration(path: String): Double? {
        var retriever: MediaMetadataRetriever? = null
        val duration: Double?
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.toDouble()?.div(1000.0)

        } catch (ignore: Throwable) {
            return null
        }
        finally {
            // Release failures are swallowed so they cannot replace the result already computed.
            try { retriever?.release() }
            catch (_: Throwable) { }
        }

        return duration
    }

    /**
     * Never returns null: a failure or a missing duration gives 0.0, which is why it is the last
     * resort in the binder.
     */
    fun getFfmpegDuration(path: String): Double {
        var retriever: FFmpegMediaMetadataRetriever? = null
        val duration: Double

        try {
            retriever = FFmpegMediaMetadataRetriever()
            retriever.setDataSource(applicationContext, Uri.fromFile(File(path)))
            // toLong throws on a non-numeric string; the catch below turns that into 0.0.
            duration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.toDouble()?.div(1000.0)
                ?: 0.0
        } catch (e: Throwable) {
            Log.e(tag, "Failed to retrieve video duration", e)
            return 0.0
        }
        finally {
            try { retriever?.release() }
            catch (_: Throwable) { }
        }

        return duration
    }

    fun createFfmpegThumbnail(videoPath: String, thumbnailPath: String) : Boolean {
        var retriever: FFmpegMediaMetadataRetriever? = null
        val thumbnailSize = 100

        try {
            retriever = FFmpegMediaMetadataRetriever()
            retriever.setDataSource(videoPath)

            // Throwing here routes a null frame through the catch, so it is logged and returns
            // false like any other failure.
            val bitmap = retriever.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw RuntimeException("null frame returned")

            // Height keeps the frame's aspect ratio at a fixed width of 100 and truncates, e.g.
            // 1920x1080 gives 1080/1920*100 = 56.25, so 56.
            val thumbnailHeight = (bitmap.height.toDouble() / bitmap.width.toDouble() * thumbnailSize.toDouble()).toInt()
            val thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailHeight, true)

            FileOutputStream(thumbnailPath).use { out ->
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            return true
        }
        catch (e: Throwable)
        {
            Log.e(tag, "Failed to create video thumbnail", e)
            return false
        }
        finally
        {
            try { retriever?.release() }
            catch (_: Throwable) { }
        }
    }

    /**
     * Fails silently with false so the caller can retry with FFmpeg instead of logging an error.
     */
    fun createNativeThumbnail(videoPath: String, thumbnailPath: String): Boolean {
        var retriever: MediaMetadataRetriever? = null
        val thumbnailSize = 100

        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoPath)

            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return false

            // Rejects empty frames before the aspect-ratio division.
            if (bitmap.width <= 0 || bitmap.height <= 0) {
                return false
            }

            val thumbnailHeight = (bitmap.height.toDouble() / bitmap.width.toDouble() * thumbnailSize.toDouble()).toInt()
            val thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailHeight, true)

            FileOutputStream(thumbnailPath).use { out ->
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            return true
        } catch (ignore: Throwable) {
            return false
        } finally {
            try { retriever?.release() }
            catch (_: Throwable) { }
        }
    }

    // Tries the platform retriever first and falls back to FFmpeg
    private val binder = object : IThumbnailService.Stub() {
        override fun getVideoDuration(videoPath: String): Double {
            return getNativeDuration(videoPath) ?: getFfmpegDuration(videoPath)
        }

        override fun createThumbnail(videoPath: String, thumbnailPath: String): Boolean {
            if (createNativeThumbnail(videoPath, thumbnailPath)) {
                return true
            }
            else {
                return createFfmpegThumbnail(videoPath, thumbnailPath)
            }
        }
    }

    /**
     * The same binder instance is returned for every bind, whatever the intent.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }
}
