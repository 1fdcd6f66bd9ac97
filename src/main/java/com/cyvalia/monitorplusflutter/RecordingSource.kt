package com.cyvalia.monitorplusflutter

import android.media.MediaCodec
import media.Recorder

/**
 * One encoder that writes a track into the Recorder that it joins when it is made.
 */
abstract class RecordingSource(private val recorder: Recorder?, private val listener: RecordingSourceListener) {
    interface RecordingSourceListener {
        fun onPrepared(source: RecordingSource)
        fun onFinished(source: RecordingSource)
    }

    private var track = -1
    private var trackSaid = false

    init {
        recorder?.join(this)
    }

    /** Makes the encoder ready and reports onPrepared. */
    fun prepare() {
        open()
        listener.onPrepared(this)
    }

    protected abstract fun open()

    /** From now on the encoder's output is written. */
    abstract fun resume()

    /** Ends the encoder, its output drained; the recorder then knows whether it has a track. */
    fun end() {
        close()
        sayTrack(null)
    }

    protected abstract fun close()

    fun reportFinished() = listener.onFinished(this)

    /** Tells the recorder once whether this source has a track. */
    protected fun sayTrack(codec: MediaCodec?) {
        if (trackSaid) return
        trackSaid = true
        track = recorder!!.addTrack(codec?.outputFormat)
    }

    /** Writes what the codec has encoded; with untilEnd, waits for its end of stream. */
    protected fun drain(codec: MediaCodec, untilEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 10_000)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) sayTrack(codec)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) return
            if (index < 0) continue
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                sayTrack(codec)
                if (track >= 0) recorder!!.writeSample(track, codec.getOutputBuffer(index)!!, info)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }
}
