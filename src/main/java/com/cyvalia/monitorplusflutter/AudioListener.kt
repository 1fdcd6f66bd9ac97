package com.cyvalia.monitorplusflutter

import com.cyvalia.monitorplusflutter.AudioDataListener.AudioStreamFormat
import media.DecibelListener
import java.nio.ByteBuffer
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Turns each PCM buffer into one level per channel, 20·log10 of its RMS in 16-bit sample units
 * (0 for silence, about 90 at full scale), and hands them to the listener.
 */
class AudioListener(private val listener: DecibelListener) : AudioDataListener {
    override fun onAudioData(buffer: ByteBuffer, timestamp: Long, format: AudioStreamFormat) {
        val channels = format.channelCount
        val frames = buffer.remaining() / (2 * channels)
        if (frames == 0) return
        val sums = DoubleArray(channels)
        // Absolute reads leave the shared buffer's position to the next listener.
        for (i in 0 until frames * channels) {
            val sample = buffer.getShort(buffer.position() + 2 * i).toDouble()
            sums[i % channels] += sample * sample
        }
        listener.onDecibels(Array(channels) { 20 * log10(max(sqrt(sums[it] / frames), 1.0)) })
    }
}
