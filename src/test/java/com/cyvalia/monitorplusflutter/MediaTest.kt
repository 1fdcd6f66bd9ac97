package com.cyvalia.monitorplusflutter

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import com.cyvalia.monitorplusflutter.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val mp4 = TestMedia.mp4()
    private val png = File.createTempFile("thumbnail", ".png")

    private fun DartSide.startRenderer() = call("initNativeRenderer", mapOf("width" to 320, "height" to 240))

    @Test
    fun videoPlaysPausesSeeksAndStopsThroughEitherPlayer() {
        val dart = DartSide.launch()
        dart.startRenderer()
        // The host's part: MediaPlayer is told what the file holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.path), ShadowMediaPlayer.MediaInfo(2000, 0))
        fun position() = dart.call("getVideoPosition") as Int?
        for (useFFmpeg in listOf(true, false)) {
            assertEquals(true, dart.call("loadVideo", mapOf("url" to mp4.path, "autoPlay" to true, "useFFmpeg" to useFFmpeg)))
            // FFmpeg's frames reach the renderer as video frames.
            if (useFFmpeg) assertEquals(mapOf("width" to 64, "height" to 48), dart.awaitCall("frameSize")!!.arguments)
            assertTrue(dart.pumpUntil(5_000) { position()!! > 0 })
            dart.call("pauseVideo")
            val held = position()
            dart.pumpUntil(200) { false }
            assertEquals(held, position())
            dart.call("seekVideo", mapOf("location" to 1500))
            // MediaPlayer seeks asynchronously.
            assertTrue(dart.pumpUntil(1_000) { position() == 1500 })
            dart.call("stopVideo")
            assertNull(position())
        }
        dart.call("loadVideo", mapOf("url" to "/no/such.mp4", "autoPlay" to true))
        assertNotNull(dart.awaitCall("videoError"))
    }

    @Test
    fun recordingWritesTheCapturedAudioToThePathItAnswers() {
        val dart = DartSide.launch()
        dart.startRenderer()
        dart.call("render", DartSide.nativeBuffer(TestMedia.jpeg(64, 48)))
        dart.awaitCall("frameSize")
        TestMedia.playTone()
        dart.call("startAudioCapture")
        val path = File.createTempFile("recording", ".mp4").path
        assertEquals(false, dart.call("startRecord"))
        assertEquals(true, dart.call("startRecord", mapOf("path" to path)))
        assertEquals(false, dart.call("startRecord", mapOf("path" to path)))
        dart.pumpUntil(300) { false }
        assertEquals(path, dart.call("stopRecord"))
        dart.call("stopAudioCapture")
        // The host's encoder passes the PCM through: the samples are in the file.
        val tone = ByteBuffer.allocate(1024).order(ByteOrder.nativeOrder())
        while (tone.hasRemaining()) tone.putShort(20000).putShort(-20000)
        assertTrue(String(File(path).readBytes(), Charsets.ISO_8859_1).contains(String(tone.array(), Charsets.ISO_8859_1)))
        assertEquals(true, dart.call("stopRecord"))
    }

    @Test
    fun videoFilesGiveTheirDurationAndAThumbnail() {
        val dart = DartSide.launch()
        assertEquals(2.0, dart.call("retrieverVideoDuration", mapOf("videoPath" to mp4.path)))
        assertEquals(true, dart.call("generateVideoThumbnail", mapOf("videoPath" to mp4.path, "thumbnailPath" to png.path)))
        assertRedThumbnail()
        assertEquals(0.0, dart.call("retrieverVideoDuration", mapOf("videoPath" to "/no/such.mp4")))
        assertEquals(false, dart.call("generateVideoThumbnail", mapOf("videoPath" to "/no/such.mp4", "thumbnailPath" to png.path)))
    }

    @Test
    fun thumbnailServiceAnswersThroughItsBinder() {
        val binder = Robolectric.buildService(ThumbnailService::class.java).create().get().onBind(Intent())
        val service = IThumbnailService.Stub.asInterface(binder)
        assertEquals(2.0, service.getVideoDuration(mp4.path), 0.0)
        assertTrue(service.createThumbnail(mp4.path, png.path))
        assertRedThumbnail()
        // The platform's retriever answers first where it knows the file.
        ShadowMediaMetadataRetriever.addMetadata(mp4.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        assertEquals(5.0, service.getVideoDuration(mp4.path), 0.0)
    }

    /** 100 pixels wide with the video's 4:3 aspect, and as red as the video. */
    private fun assertRedThumbnail() {
        val bitmap = BitmapFactory.decodeFile(png.path)
        assertEquals(100 to 75, bitmap.width to bitmap.height)
        assertTrue(Color.red(bitmap.getPixel(50, 37)) > 200 && Color.green(bitmap.getPixel(50, 37)) < 50)
    }
}
