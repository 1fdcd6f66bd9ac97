package com.cyvalia.monitorplusflutter

import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.DhcpInfo
import android.net.Uri
import android.os.IBinder
import android.view.DragEvent
import android.view.KeyEvent
import android.view.View
import com.android.internal.view.IDragAndDropPermissions
import com.cyvalia.monitorplusflutter.start.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun tempFile(text: String) = File.createTempFile("file", ".txt").apply { writeText(text) }

    @Test
    fun launchAnswersUnknownMethodsAsNotImplemented() {
        assertEquals(DartSide.NotImplemented, DartSide.launch().call("noSuchMethod"))
    }

    @Test
    fun filesReachDartAtLaunchLaterAndByDrop() {
        val atLaunch = tempFile("at launch")
        val dart = DartSide.launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(atLaunch)))
        val first = dart.awaitCall("loadFile")!!
        assertEquals(atLaunch.path, first.argument<String>("path"))
        assertArrayEquals("at launch".toByteArray(), first.argument<ByteArray>("data"))
        assertEquals(true, dart.call("loadFiles"))

        val later = tempFile("later")
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(later)))
        assertEquals(later.name, dart.awaitCall("loadFile")!!.argument<String>("path"))

        val dropped = tempFile("dropped")
        val permissions = object : IDragAndDropPermissions.Stub() {
            override fun take(activityToken: IBinder?) {}
            override fun takeTransient() {}
            override fun release() {}
        }
        val content = dart.activity.findViewById<View>(android.R.id.content)!!
        // Text dropped with the file holds no URI.
        val clip = ClipData.newPlainText("", "text").apply { addItem(ClipData.Item(Uri.fromFile(dropped))) }
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) {
            assertTrue(content.dispatchDragEvent(DragEvent.obtain(action, 0f, 0f, 0f, 0f, 0, null, null,
                clip, null, permissions, false)))
        }
        assertArrayEquals("dropped".toByteArray(), dart.awaitCall("loadFile")!!.argument<ByteArray>("data"))
    }

    @Test
    fun wifiAnswersFollowTheHostNetwork() {
        val dart = DartSide.launch()
        assertEquals(true, dart.call("isWiFiEnabled"))
        assertEquals(true, dart.call("isWiFiConnected"))
        val network = ShadowNetwork.newInstance(1)
        fun connect(events: MainActivity.WifiConnectCallback.() -> Unit) =
            dart.call("connectToWiFi", mapOf("ssid" to "home", "password" to "secret")) {
                (dart.activity.networkCallback as MainActivity.WifiConnectCallback).events()
            }
        assertEquals(0, connect { onAvailable(network) })
        assertEquals(-2, connect { onAvailable(network); onLost(network) })
        assertEquals(-1, connect { onUnavailable() })

        // The DHCP server's address comes in host byte order.
        shadowOf(dart.activity.wifiManager).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
        assertEquals("127.0.0.1", dart.call("getHotspotIPAddress"))

        dart.activity.wifiManager.isWifiEnabled = false
        assertEquals(false, dart.call("isWiFiEnabled"))
        assertEquals(false, dart.call("isWiFiConnected"))
    }

    @Test
    fun volumeKeysReachDartOnlyWhileHooked() {
        val dart = DartSide.launch()
        fun press(code: Int) = dart.activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(true, dart.call("hookVolumeKey", mapOf("hook" to true)))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(true, dart.awaitCall("volumeKeyPressed")!!.argument<Boolean>("isDown"))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(false, dart.awaitCall("volumeKeyPressed")!!.argument<Boolean>("isDown"))
        assertFalse(press(KeyEvent.KEYCODE_A))
    }

    @Test
    fun heicIsUnsupportedWithoutEncodersAndImagesConvertToPng() {
        val dart = DartSide.launch()
        assertEquals(false, dart.call("isHEICImageSupported"))

        val image = File.createTempFile("image", ".jpg").apply { writeBytes(TestMedia.jpeg(40, 30)) }
        val png = File.createTempFile("image", ".png")
        assertEquals(true, dart.call("convertHeicToPng", mapOf("heicPath" to image.path, "pngPath" to png.path)))
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(png.path, options)
        assertEquals("PNG" to 40, String(png.readBytes(), 1, 3) to options.outWidth)
        assertEquals(false, dart.call("convertHeicToPng", mapOf("heicPath" to "/no/such.heic", "pngPath" to png.path)))
    }

    @Test
    fun printMemoryUsageLogsTheNativeHeap() {
        val dart = DartSide.launch()
        assertEquals(true, dart.call("printMemoryUsage"))
        assertTrue(ShadowLog.getLogsForTag("KOTLIN").any { it.msg.startsWith("Allocated: ") })
    }
}
