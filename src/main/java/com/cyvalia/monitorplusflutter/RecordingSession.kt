package com.cyvalia.monitorplusflutter

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.cyvalia.monitorplusflutter.AudioDataListener.AudioStreamFormat
import media.Recorder
import java.nio.ByteBuffer

/**
 * Encodes the capturer's PCM to AAC while the recording runs. Without a capturer it has no track.
 */
class RecordingSession(
    recorder: Recorder?,
    listener: RecordingSourceListener,
    private val capturer: AudioCapturer?,
) : RecordingSource(recorder, listener), AudioDataListener {
    private val lock = Any()
    private var encoder: MediaCodec? = null
    private var writing = false
    private var lastTimestamp = 0L

    override fun open() {
        if (capturer == null) sayTrack(null) else capturer.addListener(this)
    }

    override fun resume() {
        synchronized(lock) { writing = true }
    }

    override fun onAudioData(buffer: ByteBuffer, timestamp: Long, format: AudioStreamFormat) {
        synchronized(lock) {
            if (!writing) return
            // The encoder takes the format of the first buffer that it is given.
            val codec = encoder ?: createEncoder(format).also { encoder = it }
            var offset = buffer.position()
            while (offset < buffer.limit()) {
                val index = codec.dequeueInputBuffer(10_000)
                if (index < 0) break
                val input = codec.getInputBuffer(index)!!
                val count = minOf(input.remaining(), buffer.limit() - offset)
                input.put(buffer.duplicate().position(offset).limit(offset + count))
                // Samples that the buffer holds before offset move its time on.
                val frames = (offset - buffer.position()) / (2 * format.channelCount)
                lastTimestamp = timestamp + frames * 1_000_000L / format.sampleRate
                codec.queueInputBuffer(index, 0, count, lastTimestamp, 0)
                offset += count
            }
            drain(codec, false)
        }
    }

    private fun createEncoder(format: AudioStreamFormat): MediaCodec {
        val mediaFormat = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, format.channelCount
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
            configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    override fun close() {
        capturer?.removeListener(this)
        synchronized(lock) {
            writing = false
            val codec = encoder ?: return
            val index = codec.dequeueInputBuffer(-1)
            codec.queueInputBuffer(index, 0, 0, lastTimestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(codec, true)
            codec.stop()
            codec.release()
        }
    }
}
