// The start: launches MainActivity under Robolectric (the host), with the stand-ins, as a phone
// starts the app, then plays Dart: reads Dart-side calls, one a line (`method {json arguments}`),
// from the file named as the first argument or from standard input, hands each to the channel, and
// prints each reply, each call that the app sends to Dart and what the app logs under its own tag.
// "render" also takes {"file": path} and puts that JPEG in native memory, as Dart does.
package com.cyvalia.monitorplusflutter.start

import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.util.DataSource.toDataSource
import java.io.File
import kotlin.system.exitProcess

/**
 * JUnitCore runs StartSession so that Robolectric's runner sets up Android. The input path goes
 * through a system property because a test method takes no arguments.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("start.input", it) }
    val result = JUnitCore().run(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exits with 1 if any test failed, after each failure's trace has gone to standard error.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test
    fun run() {
        val dart = DartSide.launch()
        // Without the start.input property, calls are read from standard input until it ends.
        val input = System.getProperty("start.input")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        println("started: ${dart.activity.javaClass.name}")
        var logged = 0
        for (line in input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // A line with no space gets {}. Invalid JSON throws, which fails the test and ends the
            // session.
            var arguments = plain(JSONObject(line.substringAfter(' ', "{}"))) as Map<String, Any?>
            arguments["file"]?.takeIf { method == "render" }?.let {
                // The arguments are replaced whole: {"file": "a.jpg"} becomes the address and
                // length of a native copy of the file's bytes.
                arguments = DartSide.nativeBuffer(File(it as String).readBytes())
            }
            // The host's MediaPlayer is told how long a video file plays.
            (arguments["url"] as? String)?.takeIf { method == "loadVideo" && File(it).isFile }?.let {
                val track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(File(it))).videoTracks[0]
                // totalDuration is in seconds, so the 2-second test clip is registered as 2000 ms,
                // the figure the retriever stub's extractMetadata also reports.
                ShadowMediaPlayer.addMediaInfo(toDataSource(it), MediaInfo((track.meta.totalDuration * 1000).toInt(), 0))
            }
            // The phone makes a requested network available, as the system does for one in range.
            val reply = dart.call(method, arguments, 5_000) {
                // The callbacks fire after callFromDart has returned, so they also reach callbacks
                // registered while the handler ran.
                if (method == "connectToWiFi") shadowOf(dart.activity.connectivityManager).networkCallbacks
                    .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            }
            println("$method -> ${show(reply)}")
            // logged counts the KOTLIN entries already printed, so each entry is shown once.
            ShadowLog.getLogsForTag("KOTLIN").drop(logged).forEach { println("  log: ${it.msg}") }
            logged = ShadowLog.getLogsForTag("KOTLIN").size
            // Calls to Dart that come soon after the reply are shown with it.
            dart.pumpUntil(200) { false }
            // A call that repeats the one before it is counted, not printed again.
            var last: String? = null
            var count = 0
            // The trailing null flushes the last run: A, A, B prints "A (x2)" and then "B".
            for (call in dart.takeCalls().map { "${it.method} ${show(it.arguments)}" } + listOf(null)) {
                if (call == last) { count++; continue }
                if (last != null) println("  to Dart: $last" + if (count > 1) " (x$count)" else "")
                last = call
                count = 1
            }
        }
        System.out.flush()
    }

    /**
     * JSONObject.NULL is a sentinel object, not null, so it needs its own branch to become a
     * Kotlin null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Byte arrays are shown only by their size, and maps recursively, so raw buffers don't flood
     * the output.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes[${value.size}]"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }
}
