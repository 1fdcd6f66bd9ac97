/*
 * Drives MainActivity from the Dart end of its channel under Robolectric. launch first fakes a
 * phone's built-in microphone and a loopback Wi-Fi connection in the shadow system services, then
 * builds and sets up the activity. call hands a MethodCall to the stub messenger and pumps the
 * main looper until a Result callback has stored a reply. takeCalls and awaitCall drain the
 * messenger's toDart queue of calls the app sent to Dart, so each call is seen only once.
 */
package com.cyvalia.monitorplusflutter.start

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.cyvalia.monitorplusflutter.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import sun.misc.Unsafe
import java.net.InetAddress
import java.time.Duration

/**
 * The host's and Dart's part, for the start and the tests: launches MainActivity under Robolectric
 * as a phone does, with one built-in microphone, and calls its channel as Dart does.
 */
class DartSide(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /**
     * Throws a NullPointerException if read before onStart has created the engine.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    data class Error(val code: String, val message: String?)

    data object NotImplemented

    /**
     * Marks that no Result callback has run yet; call compares by identity, so a handler that
     * replies with null still ends the wait.
     */
    data object NoReply

    companion object {
        const val CHANNEL = "com.cyvalia.monitorplusflutter/main"

        fun launch(intent: Intent? = null): DartSide {
            val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
            val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
            // A phone's microphone: a mono 16-bit source. The builder leaves its port without these,
            // and gives it an output's type code.
            val port = ReflectionHelpers.getField<Any>(mic, "mPort")
            mapOf(
                "mType" to AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC),
                "mRole" to AudioPort.ROLE_SOURCE, "mChannelMasks" to intArrayOf(AudioFormat.CHANNEL_IN_MONO),
                "mChannelIndexMasks" to intArrayOf(), "mFormats" to intArrayOf(AudioFormat.ENCODING_PCM_16BIT),
                "mSamplingRates" to intArrayOf(44100),
            ).forEach { (field, value) -> ReflectionHelpers.setField(port, field, value) }
            // This is the only device in the shadow AudioManager's input list.
            shadowOf(audioManager).setInputDevices(listOf(mic))
            // The phone is on a Wi-Fi network of this machine: its connection and its DHCP lease's
            // server are on the loopback address (the lease's address in host byte order).
            val wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
            // Read least significant byte first, 0x0100007f gives the bytes 7f 00 00 01, that is
            // 127.0.0.1.
            shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
            shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also {
                shadowOf(it).setInetAddress(InetAddress.getLoopbackAddress())
            })
            // setup runs create, start and resume, so the stub's onStart has created the engine by
            // the time this returns.
            return DartSide(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }

        /** Puts the bytes in native memory, as Dart does for "render": {address, length}. */
        fun nativeBuffer(bytes: ByteArray): Map<String, Any> {
            // Unsafe is reached through its private theUnsafe field because Unsafe.getUnsafe
            // refuses callers outside the boot class path.
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").also { it.isAccessible = true }.get(null) as Unsafe
            val address = unsafe.allocateMemory(bytes.size.toLong())
            bytes.forEachIndexed { i, b -> unsafe.putByte(address + i, b) }
            return mapOf("address" to address, "length" to bytes.size)
        }
    }

    /**
     * Calls the method, runs then (the host's part while the call is under way), and waits for
     * the reply: the value, an Error, NotImplemented or NoReply.
     */
    fun call(
        method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMs: Long = 10_000, then: () -> Unit = {},
    ): Any? {
        // Whichever Result method runs stores the reply, possibly inside callFromDart itself for a
        // handler that answers at once. Work it posts to the looper only runs during pumpUntil,
        // after then.
        var reply: Any? = NoReply
        messenger.callFromDart(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Error(errorCode, errorMessage)
            }
            override fun notImplemented() { reply = NotImplemented }
        })
        then()
        // If the timeout passes first, NoReply is returned.
        pumpUntil(timeoutMs) { reply !== NoReply }
        return reply
    }

    /** Lets the main looper and its clock run with real time until the condition holds. */
    fun pumpUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            // The sleep lets other threads move in real time while idleFor advances the looper's
            // clock by the same 5 ms and runs the tasks due by then.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        }
        return true
    }

    /** The calls that the app has sent to Dart so far, taken. */
    fun takeCalls(): List<MethodCall> = generateSequence { messenger.toDart.poll() }.toList()

    /** Waits for the next call to Dart of that method, dropping the others before it. */
    fun awaitCall(method: String, timeoutMs: Long = 10_000): MethodCall? {
        var found: MethodCall? = null
        pumpUntil(timeoutMs) {
            // Polls until a matching call is found or the queue is empty. Non-matching calls are
            // dropped, and on an empty queue found stays null, so the next pump tries again.
            while (found == null) found = messenger.toDart.poll()?.takeIf { it.method == method } ?: break
            found != null
        }
        return found
    }
}
