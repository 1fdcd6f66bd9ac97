package com.cyvalia.monitorplusflutter

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import java.nio.ByteBuffer

/**
 * Receives the PCM that AudioCapturer records, from its position to its limit.
 */
interface AudioDataListener {
    fun onAudioData(buffer: ByteBuffer, timestamp: Long, format: AudioStreamFormat)

    /**
     * How the PCM is laid out: as AudioCapturer records from an input device, or as a UAC
     * profile gives it.
     */
    data class AudioStreamFormat(val encoding: Int, val channelMask: Int, val sampleRate: Int) {
        val channelCount: Int get() = Integer.bitCount(channelMask)

        /** 16-bit PCM at 44100 Hz, stereo when the device offers two channels. */
        constructor(device: AudioDeviceInfo) : this(
            AudioFormat.ENCODING_PCM_16BIT,
            if (device.channelCounts.contains(2)) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO,
            44100,
        )

        // The UAC device opens, starts and closes its stream in the native library; the format
        // itself holds nothing that these steps change.
        fun open() {}

        fun start() {}

        fun close() {}
    }
}
