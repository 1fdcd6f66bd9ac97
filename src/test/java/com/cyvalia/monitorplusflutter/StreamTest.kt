package com.cyvalia.monitorplusflutter

import android.graphics.SurfaceTexture
import android.view.Surface
import com.cyvalia.monitorplusflutter.start.DartSide
import media.RenderTarget
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import render.RenderSource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private fun startRenderer(dart: DartSide) = dart.call("initNativeRenderer", mapOf("width" to 320, "height" to 240))

    @Test
    fun rendererAnswersItsTextureAndTheSizeOfEachJpeg() {
        val dart = DartSide.launch()
        assertEquals("EGL", (dart.call("initNativeRenderer", mapOf("height" to 240)) as DartSide.Error).code)
        assertTrue(startRenderer(dart) is Long)
        assertEquals(true, dart.call("render", DartSide.nativeBuffer(TestMedia.jpeg(64, 48))))
        assertEquals(mapOf("width" to 64, "height" to 48), dart.awaitCall("frameSize")!!.arguments)

        // A renderer made again replaces the first, whose thread ends.
        fun renderThreads() = Thread.getAllStackTraces().values
            .count { stack -> stack.any { it.className == NativeRenderer::class.java.name && it.methodName == "run" } }
        val running = renderThreads()
        startRenderer(dart)
        assertTrue(dart.pumpUntil(1_000) { renderThreads() == running })
    }

    @Test
    fun targetsGetEachJpegFrameAndAreToldOfTheirRelease() {
        val dart = DartSide.launch()
        startRenderer(dart)
        val renderer = dart.activity.nativeRenderer!!
        val events = CopyOnWriteArrayList<String>()
        val target = object : RenderSource {
            override val window: Any = SurfaceTexture(0)
            override fun needsFlush() = false
            override fun setSize(width: Int, height: Int) { events += "size ${width}x$height" }
            override fun onBeginFrame() { events += "begin" }
            override fun onEndFrame() { events += "end" }
            override fun onReleased() { events += "released" }
        }
        val ids = listOf(renderer.addRenderTarget(target),
            renderer.addRenderTarget(RenderTarget(Surface(SurfaceTexture(0))) { events += "encoder released" }))
        dart.call("render", DartSide.nativeBuffer(TestMedia.jpeg(64, 48)))
        assertTrue(dart.pumpUntil(5_000) { "end" in events })
        assertEquals(listOf("size 64x48", "begin", "end"), events)
        ids.forEach { renderer.removeRenderTarget(it) }
        dart.call("render", DartSide.nativeBuffer(TestMedia.jpeg(64, 48)))
        assertTrue(dart.pumpUntil(5_000) { events.size == 5 })
        assertEquals(listOf("released", "encoder released"), events.drop(3))
    }

    @Test
    fun monitoringPullsFramesAndMetaFromItsPorts() {
        val dart = DartSide.launch()
        assertEquals("MONITORING", (dart.call("monitoringInit") as DartSide.Error).code)
        startRenderer(dart)
        assertEquals(true, dart.call("monitoringInit"))
        @Suppress("UNCHECKED_CAST")
        val ports = dart.call("monitoringStart", mapOf("bindAddr" to "127.0.0.1")) as Map<String, Int>
        assertEquals(-1, ports["audioPort"])
        dart.call("setRenderActivePulling", mapOf("value" to true))
        TestMedia.send(TestMedia.jpeg(32, 16), ports["videoPort"]!!)
        assertEquals(mapOf("width" to 32, "height" to 16), dart.awaitCall("frameSize")!!.arguments)
        assertNotNull(dart.awaitCall("frameRendered"))

        TestMedia.send(byteArrayOf(1, 2, 3), ports["metaPort"]!!)
        assertArrayEquals(byteArrayOf(1, 2, 3), dart.awaitCall("monitoringMeta")!!.argument<ByteArray>("data"))
        dart.call("monitoringSetDecodeEnable", mapOf("meta" to false))
        TestMedia.send(byteArrayOf(4), ports["metaPort"]!!)
        assertEquals(null, dart.awaitCall("monitoringMeta", 500))
        dart.call("monitoringSetDecodeEnable", mapOf("meta" to true))

        assertEquals(0, dart.call("monitoringStop"))
        assertEquals(true, dart.call("monitoringFinalize"))
    }

    @Test
    fun playbackBridgeHandsEachDatagramToItsListener() {
        // The program that uses the bridge loads its library first.
        System.loadLibrary("native")
        val received = LinkedBlockingQueue<String>()
        val bridge = PlaybackBridge(object : PlaybackBridge.PlaybackListener {
            override fun onVideoAU2(data: ByteArray, rtpTs: Long, rcvTs: Long) { received += "video ${data.size}" }
            override fun onAudioAU2(data: ByteArray, timestamp: Long) { received += "audio ${data.size}" }
            override fun onMetaData2(data: ByteArray, timestamp: Long) { received += "meta ${data.size}" }
            override fun onError(errCode: Int, errStr: String?) { received += "error $errStr" }
        })
        bridge.init()
        val handle = bridge.start(0, "127.0.0.1", "", 0, 0, 0, null, null, null, 0, 0)
        assertTrue(handle >= 0)
        val ports = listOf(bridge.getActualVideoPort(handle), bridge.getActualAudioPort(handle), bridge.getActualMetaPort(handle))
        ports.forEachIndexed { i, port -> TestMedia.send(ByteArray(i + 1), port) }
        assertEquals(setOf("video 1", "audio 2", "meta 3"), List(3) { received.poll(5, TimeUnit.SECONDS) }.toSet())
        assertEquals(0, bridge.flush())
        assertEquals(0, bridge.stop())
        assertEquals(-1, bridge.stop())
        assertEquals(-1, bridge.flush())
        bridge.release()
    }
}
