package media

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.cyvalia.monitorplusflutter.RecordingSource
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Writes one MP4 at path from the sources that join it. The muxer starts once every source has
 * said whether it has a track; samples that come before that wait for it.
 */
class Recorder(val path: String) {
    private class Sample(val track: Int, val data: ByteBuffer, val info: MediaCodec.BufferInfo)

    private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val sources = mutableListOf<RecordingSource>()
    private val waiting = mutableListOf<Sample>()
    private var answered = 0
    private var tracks = 0
    private var started = false

    fun join(source: RecordingSource) {
        sources.add(source)
    }

    fun start() = sources.forEach { it.prepare() }

    fun resume() = sources.forEach { it.resume() }

    /**
     * Ends every source off the calling thread, then stops and releases the muxer before any source
     * reports onFinished, so that the file is finished by then.
     */
    fun stop() {
        thread(name = "Recorder") {
            sources.forEach { it.end() }
            synchronized(this) {
                if (started) muxer.stop()
                muxer.release()
            }
            sources.forEach { it.reportFinished() }
        }
    }

    /** A source's word on its track: its format, or null for none. Answers the track, -1 for none. */
    @Synchronized
    fun addTrack(format: MediaFormat?): Int {
        val track = if (format != null) muxer.addTrack(format).also { tracks++ } else -1
        if (++answered == sources.size && tracks > 0) {
            muxer.start()
            started = true
            waiting.forEach { muxer.writeSampleData(it.track, it.data, it.info) }
            waiting.clear()
        }
        return track
    }

    @Synchronized
    fun writeSample(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (started) {
            muxer.writeSampleData(track, data, info)
            return
        }
        val copy = ByteBuffer.allocate(info.size).put(data.duplicate().position(info.offset).limit(info.offset + info.size))
        waiting.add(Sample(track, copy.flip(), MediaCodec.BufferInfo().apply {
            set(0, info.size, info.presentationTimeUs, info.flags)
        }))
    }
}
