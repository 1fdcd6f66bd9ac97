package com.cyvalia.monitorplusflutter

import com.cyvalia.monitorplusflutter.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private fun DartSide.levels() = takeCalls().filter { it.method == "audioDecibelReceived" }
        .map { it.argument<List<Double>>("values")!!.single() }

    @Test
    fun captureSendsLevelsThatFollowTheSoundUntilStopped() {
        val dart = DartSide.launch()
        assertEquals(true, dart.call("startAudioCapture"))
        assertEquals(listOf(0.0), dart.awaitCall("audioDecibelReceived")!!.argument<List<Double>>("values"))
        assertEquals(true, dart.call("stopAudioCapture"))
        dart.pumpUntil(200) { false }
        dart.takeCalls()
        dart.pumpUntil(200) { false }
        assertEquals(emptyList<Double>(), dart.levels())
        TestMedia.playTone()
        dart.call("startAudioCapture")
        // 20·log10(20000)
        assertTrue(dart.pumpUntil(5_000) { dart.levels().any { it in 85.9..86.1 } })
        dart.call("stopAudioCapture")
    }

    @Test
    fun uacModeWithoutAUsbDeviceKeepsTheInputDevice() {
        val dart = DartSide.launch()
        TestMedia.playTone()
        dart.call("startAudioCapture")
        assertEquals(true, dart.call("setApplicationAudioDriverEnabled", mapOf("value" to true)))
        dart.pumpUntil(200) { false }
        dart.takeCalls()
        assertTrue(dart.pumpUntil(5_000) { dart.levels().any { it > 85.9 } })
        dart.call("stopAudioCapture")
    }
}
