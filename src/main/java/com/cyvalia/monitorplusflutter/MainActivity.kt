/*
 * Hosts the Flutter UI and links one method channel to native media, networking and file features.
 * Calls from Dart go through handleMethodCall in the companion, which drives the native renderer,
 * video player, recorder, audio capturer, monitoring bridge, Wi-Fi helpers and media utilities.
 * Messages from native components go out through send, which posts each call to the UI thread.
 * Files opened from view intents or dropped on the window are queued in pendingFiles and sent as
 * "loadFile" calls once the channel exists. initNativeRenderer must run before loadVideo,
 * startRecord and monitoringInit, and monitoringInit must run before monitoringStart.
 */
package com.cyvalia.monitorplusflutter

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.view.DragEvent
import android.view.KeyEvent
import android.view.View

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

import media.ChannelSender
import media.DecibelListener
import media.MediaPlugin
import media.Recorder
import media.RenderTarget
import media.VideoPlayer
import media.format
import messaging.MethodCaller
import render.EventCallback

import wseemann.media.FFmpegMediaMetadataRetriever

/**
 * Implements ChannelSender, DecibelListener, EventCallback and MethodCaller, and all of them end
 * in send, so native components reach Dart through this one channel.
 */
class MainActivity: FlutterFragmentActivity(), ChannelSender, DecibelListener, EventCallback, MethodCaller {

    /**
     * Holds an incoming file's name or path together with its full contents read into memory,
     * until flushPendingFiles can pass it to Dart.
     */
    class PendingFile(val path: String, val data: ByteArray)

    private val logTag = "KOTLIN"
    /**
     * Dart must open its channel under this same name, because Flutter matches method channels by
     * name.
     */
    private val channelName = "com.cyvalia.monitorplusflutter/main"
    /**
     * Stays null until configureFlutterEngine runs. Until then, flushPendingFiles keeps files
     * queued and send drops its messages.
     */
    var channel: MethodChannel? = null
    private var audioListener = AudioListener(this@MainActivity)
    var audioCapturer: AudioCapturer? = null
    private val mediaPlugin = MediaPlugin()
    /**
     * Filled by onCreate, onNewIntent and drops, and drained oldest first by flushPendingFiles.
     */
    private val pendingFiles = mutableListOf<PendingFile>()
    /**
     * Set to true when the recording surface reports it is prepared, and back to false when it
     * finishes.
     */
    var prepared = false

    /**
     * The order matters: the channel is created before flushPendingFiles so that files queued
     * earlier can be sent. The media plugin is attached last, after the channel and audio capturer
     * exist.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Gives other code a static handle to the activity whose engine was configured most
        // recently.
        instance = this@MainActivity

        // Each incoming call also carries this engine, because initNativeRenderer needs its
        // renderer to create a texture.
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, channelName,
        ).also { it.setMethodCallHandler {
                call, result -> handleMethodCall(flutterEngine, this@MainActivity, call, result)
        } }

        // The drop listener is only registered on API 26 and above, so older devices do not take
        // dropped files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window?.decorView?.findViewById<View>(android.R.id.content)?.setOnDragListener { dropView, event ->
                handleDragEvent(this@MainActivity, dropView, event)
            }
        }

        // Built on the system AudioManager. audioListener is registered so that captured audio
        // reaches it, and later start and stop calls from Dart act on this same instance.
        audioCapturer = AudioCapturer((applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)).also {
            it.addListener(audioListener)
        }

        // Sends any files that arrived before the channel existed.
        flushPendingFiles()

        mediaPlugin.attach(flutterEngine, applicationContext)
    }

    /**
     * Created on first use from the application context, so it does not hold on to the activity's
     * own context.
     */
    val wifiManager: WifiManager by lazy { createWifiManager(this@MainActivity) }

    val connectivityManager: ConnectivityManager by lazy { createConnectivityManager(this@MainActivity) }

    /**
     * Non-null only while a recording is running. startRecord refuses to start while it is set,
     * and stopRecord clears it.
     */
    var recorder: Recorder? = null
    /**
     * The same listener is given to both the SurfaceRecorder and the RecordingSession that
     * startRecord creates.
     */
    private val recorderListener = object: RecordingSource.RecordingSourceListener {
        // Registers the recorder's input surface as an extra render target, so the native renderer
        // also draws frames into the recording. The returned id is kept so stopRecord can remove
        // the target. onReleased tells the source when the renderer has let go of its surface.
        override fun onPrepared(source: RecordingSource) {
            prepared = true
            if (source is SurfaceRecorder && source.surface() != null) {
                try {
                    renderSurfaceId = nativeRenderer?.addRenderTarget(RenderTarget(
                        source.surface()!!,
                        onReleased = {
                            source.notifySurfaceReleased()
                        }
                    ))
                } catch (e: Throwable) {
                    Log.e(logTag, "onPrepared:", e)
                }
            }
        }

        // Only a SurfaceRecorder ends the call. Its output path is the reply to the stopRecord
        // call that was parked in pendingResult. With an empty path no reply is sent and
        // pendingResult stays set.
        override fun onFinished(source: RecordingSource) {
            if (source !is SurfaceRecorder)
                return
            try {
                prepared = false
                val outputPath = source.outputPath()
                if (!TextUtils.isEmpty(outputPath)) {
                    if (pendingResult != null) {
                        // MethodChannel replies must be made on the platform main thread, and this
                        // callback may arrive on another thread.
                        runOnUiThread {
                            try {
                                pendingResult?.success(outputPath)
                                // Cleared after replying, so a second finish cannot answer the
                                // same call twice.
                                pendingResult = null
                            } catch (e: Throwable) {
                                Log.e(logTag, "Failed to send success result: $e")
                            }
                        }
                    }
                    return
                }
            } catch (e: Throwable) {
                Log.e(logTag, "onPrepared:", e)
            }
        }
    }
    /**
     * The id returned by addRenderTarget while a recording surface is attached, and null
     * otherwise.
     */
    private var renderSurfaceId: String? = null
    /**
     * The stopRecord reply, held until onFinished reports the output file.
     */
    var pendingResult: MethodChannel.Result? = null

    var videoPlayer: VideoPlayer? = null
    /**
     * Created by initNativeRenderer. The video player, the recorder and the monitoring bridge all
     * depend on it.
     */
    var nativeRenderer: NativeRenderer? = null
    var monitoringBridge: MonitoringBridge? = null

    val hotspotIpAddress: String
        get() {
            val ip = wifiManager.dhcpInfo.serverAddress
            // The address int is in host byte order; convert it to network byte order
            val addressBytes = BigInteger.valueOf((if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                java.lang.Integer.reverseBytes(ip) else ip).toLong()).toByteArray()
            // With no DHCP data the value is 0, toByteArray yields a single byte, getByAddress
            // throws, and "" is returned.
            return try {
                InetAddress.getByAddress(addressBytes).hostAddress
            } catch (e: Throwable) {
                Log.e(logTag, "Failed to get address: $e")
                ""
            }
        }

    val localIpAddress: String
        get() {
            val ip = (applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager).connectionInfo.ipAddress
            try {
                return InetAddress
                    .getByAddress(BigInteger.valueOf((
                        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                            java.lang.Integer.reverseBytes(ip) else ip).toLong()).toByteArray()
                    )
                    .hostAddress ?: ""
            } catch (e: Throwable) {
                Log.e(logTag, "Failed to get local address: $e")
                return "0.0.0.0"
            }
        }

    /**
     * Turned on and off from Dart through hookVolumeKey.
     */
    var volumeKeyHooked = false

    /**
     * While hooked, both volume keys are consumed, so the system volume does not change, and each
     * press is reported to Dart. isDown is true for the volume-down key and false for volume-up;
     * it does not describe the key's press state. Every other case returns false without consuming
     * the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!volumeKeyHooked) {
            return false
        }
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                send("volumeKeyPressed", mapOf("isDown" to false))
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                send("volumeKeyPressed", mapOf("isDown" to true))
                return true
            }
            else -> return false
        }
    }

    /**
     * The callback of the latest Wi-Fi request. connectToWifi unregisters it before making a new
     * one.
     */
    var networkCallback: NetworkCallback? = null

    /**
     * Only ACTION_VIEW intents are handled. The whole content is read into memory and queued under
     * the URI path, not a display name. It is sent by the next flushPendingFiles, either from
     * configureFlutterEngine or from a "loadFiles" call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action != null && intent.action!!.compareTo(Intent.ACTION_VIEW) == 0) {
            intent.data?.let {
                it.path?.let { path ->
                    contentResolver.openInputStream(it)?.use { it.readBytes() }?.let { data ->
                        pendingFiles.add(PendingFile(path, data))
                    }
                }
            }
        }
    }

    /**
     * Unlike onCreate, this prefers the display name from getFileName and falls back to the URI
     * path. It flushes at once; if the channel is still null, the file simply stays queued.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action != null && intent.action!!.compareTo(Intent.ACTION_VIEW) == 0) {
            intent.data?.let {
                val fileName = getFileName(it, applicationContext)
                contentResolver.openInputStream(it)?.use { it.readBytes() }?.let { data ->
                    pendingFiles.add(PendingFile(fileName ?: it.path!!, data))
                    flushPendingFiles()
                }
            }
        }
    }

    /**
     * Answers one connectToWifi call with a single code. It sends 0 once the network has stayed
     * available for 500 ms, -1 if the request is lost or unavailable before that, and -2 if the
     * network is lost inside the 500 ms window. resultSent makes sure only the first outcome
     * starts a reply.
     */
    class WifiConnectCallback(
        private val activity: MainActivity,
        private val result: MethodChannel.Result
    ): NetworkCallback() {
        private var resultSent = false
        private var available = false
        /**
         * Non-null only during the 500 ms window after onAvailable. Setting it back to null marks
         * that the success reply is already on its way, so a later loss sends nothing.
         */
        private var timeoutTimer: Timer? = null

        private class ReplySuccessRunnable( private val result: MethodChannel.Result): Runnable {
            override fun run() {
                result.success(0)
            }
        }

        /**
         * An inner class so it can clear the outer timeoutTimer. It runs on the Timer's own
         * thread, so the reply is posted to the UI thread.
         */
        private inner class ConnectTimeoutTask(
            private val activity: MainActivity,
            private val result: MethodChannel.Result
        ): TimerTask() {
            override fun run() {
                timeoutTimer?.cancel()
                timeoutTimer = null
                activity.runOnUiThread(ReplySuccessRunnable(result))
            }
        }

        /**
         * Binding the process sends all of the app's sockets over this Wi-Fi network, even if it
         * has no internet access. Binding repeats on every onAvailable, but only the first one
         * schedules the reply.
         */
        override fun onAvailable(network: Network) {
            available = true
            activity.connectivityManager.bindProcessToNetwork(network)
            if (!resultSent) {
                resultSent = true
                // Report success after a short delay unless the network is lost first
                timeoutTimer = Timer().also {
                    it.schedule(ConnectTimeoutTask(activity, result), 500)
                }
            }
        }

        /**
         * These callbacks take no action; only availability, loss and unavailability affect the
         * result.
         */
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
        }

        /**
         * Removes the binding and unregisters the callback, so the process returns to its default
         * network and gets no more events. Failures here are only logged before the reply is
         * decided.
         */
        override fun onLost(network: Network) {
            try {
                activity.connectivityManager.bindProcessToNetwork(null)
                activity.connectivityManager.unregisterNetworkCallback(this)
            } catch (e: Throwable) {
                Log.e(activity.logTag, "Failed to unregister network callback: $e")
            }
            if (!resultSent) {
                resultSent = true
                activity.runOnUiThread { result.success(-1) }
            } else {
                timeoutTimer?.let {
                    it.cancel()
                    timeoutTimer = null
                    activity.runOnUiThread { result.success(-2) }
                }
            }
        }

        /**
         * Called when the request cannot be met, for example when the 30-second timeout given to
         * requestNetwork runs out. The reply follows the same rules as onLost.
         */
        override fun onUnavailable() {
            try {
                activity.connectivityManager.bindProcessToNetwork(null)
                activity.connectivityManager.unregisterNetworkCallback(this)
            } catch (e: Throwable) {
                Log.e(activity.logTag, "Failed to unregister network callback: $e")
            }
            if (!resultSent) {
                resultSent = true
                activity.runOnUiThread { result.success(-1) }
            } else {
                timeoutTimer?.let {
                    it.cancel()
                    timeoutTimer = null
                    activity.runOnUiThread { result.success(-2) }
                }
            }
        }
    }

    /**
     * On Android Q and above, the reply comes later from WifiConnectCallback once the specifier
     * request resolves within 30 seconds. On older versions, a saved WPA-PSK configuration is
     * enabled and 0 is returned as soon as the calls succeed, without waiting for the device to
     * join. -1 is returned if any of them throws.
     */
    fun connectToWifi(
        ssid: String,
        password: String,
        result: MethodChannel.Result
    ) {
        // The earlier request is dropped first, so its callback cannot later bind or unbind the
        // process.
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback!!)
            } catch (e: Throwable) {
                Log.e(logTag, "Failed to unregister network callback: $e")
            }
        }
        networkCallback = WifiConnectCallback(this@MainActivity, result)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password).build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier).build()
            connectivityManager.requestNetwork(request, networkCallback!!, 30000)
        } else {
            try {
                val conf = WifiConfiguration().also {
                    // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double
                    // quotes.
                    it.SSID = "\"$ssid\""
                    it.preSharedKey = "\"$password\""
                    it.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                    it.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                    it.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    it.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                    it.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                    it.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
                }
                val netID = wifiManager.addNetwork(conf)
                // Passing true disables the other saved networks, so the device moves to this one.
                wifiManager.enableNetwork(netID, true)
                wifiManager.saveConfiguration()
                wifiManager.updateNetwork(conf)

                result.success(0)
            } catch (e: Throwable) {
                e.printStackTrace()
                result.success(-1)
            }
        }
    }

    /**
     * The metadata duration is a string in milliseconds and is returned in seconds. For example,
     * "12345" becomes 12.345. A missing value gives 0, and any failure gives 0.0. It runs on the
     * calling thread.
     */
    fun retrieveVideoDuration(videoPath: String, result: MethodChannel.Result) {
        try {
            val retriever = FFmpegMediaMetadataRetriever().also {
                it.setDataSource(applicationContext, Uri.fromFile(File(videoPath)))
            }
            val durationStr = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)
            val duration = durationStr?.toLong() ?: 0
            retriever.release()
            result.success(duration.toDouble() / 1000.0)
        } catch (e: Throwable) {
            Log.e(logTag, "Failed to create video thumbnail", e)
            result.success(0.0)
        }
    }

    /**
     * Takes the sync frame closest to time 0 and scales it to 100 pixels wide, keeping the aspect
     * ratio. For example, 1920x1080 becomes 100x56 (0.5625 × 100 = 56.25, truncated). It is
     * written as PNG, so the quality value has no effect. Replies true on success and false on any
     * failure.
     */
    fun createVideoThumbnail(videoPath: String, thumbnailPath: String, result: MethodChannel.Result) {
        try {
            val retriever = FFmpegMediaMetadataRetriever().also {
                it.setDataSource(videoPath)
            }
            // The retriever is released before the null check, so it is freed even when no frame
            // comes back.
            val bitmap = retriever.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                .also { retriever.release() }
                ?: throw RuntimeException("null returned")
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, 100, ((bitmap.height.toDouble() / bitmap.width.toDouble()) * 100).toInt(), true)
            val fos = FileOutputStream(thumbnailPath)
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            result.success(true)
        } catch (e: Throwable) {
            Log.e(logTag, "Failed to create video thumbnail", e)
            result.success(false)
        }
    }

    /**
     * Decoding runs on a new thread so the platform thread is not blocked. The Runnable replies on
     * the UI thread.
     */
    fun convertHeicToPngAsync(heicPath: String, pngPath: String, result: MethodChannel.Result) {
        Thread(
            convertHeicFile(heicPath, pngPath, this@MainActivity, result)
        ).start()
    }

    /**
     * Returns true at the first encoder that either lists the HEIC image type or is an HEVC
     * encoder supporting constant-quality bitrate mode. It returns false if none match or if
     * querying codecs throws.
     */
    fun isHeicImageSupported(): Boolean {
        try {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .filter { it.isEncoder }
                .forEach {
                    val supportedTypes = it.supportedTypes
                    for (supportedType in supportedTypes) {
                        if (supportedType.equals("image/vnd.android.heic", ignoreCase = true)) {
                            return true
                        }
                        if (supportedType.equals("video/hevc", ignoreCase = true) &&
                            it.getCapabilitiesForType("video/hevc").encoderCapabilities.isBitrateModeSupported(
                                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                            return true
                        }
                    }
                }
        } catch (e: Throwable) {
            Log.e(logTag, "Failed to get HEIC capabilities: $e")
        }
        return false
    }

    /**
     * For content URIs, returns DISPLAY_NAME from the first row. For file URIs, returns the last
     * path segment. Any other scheme, a missing column or an empty cursor gives null.
     */
    fun getFileName(uri: Uri?, context: Context): String? {
        var fileName: String? = null
        if (uri == null) return null
        when (uri.scheme) {
            "content" -> {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (columnIndex != -1) {
                            fileName = it.getString(columnIndex)
                        }
                    }
                }
            }
            "file" -> {
                uri.path?.let {
                    val file = File(it)
                    fileName = file.name
                }
            }
        }
        return fileName
    }

    /**
     * Does nothing while the channel is null, so files wait in the queue. Each file is removed
     * oldest first and sent in its own UI-thread task, which keeps the files in arrival order.
     */
    fun flushPendingFiles() {
        if (channel == null) {
            return
        }
        while (pendingFiles.isNotEmpty()) {
            val pendingFile = pendingFiles.removeAt(0)
            runOnUiThread { sendPendingFile(this@MainActivity, pendingFile)}
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Channel calls are always made on the UI thread. If the channel does not exist yet, the
     * message is dropped.
     */
    override fun send(method: String, value: Any?) {
        runOnUiThread { invokeChannelMethod(this@MainActivity, method, value) }
    }

    override fun sendEvent(method: String, value: Any?) = send(method, value)

    override fun invokeMethod(method: String, arguments: Any?) = send(method, arguments)

    /**
     * Converted to a List, which the standard channel codec can encode, unlike a boxed Kotlin
     * array.
     */
    override fun onDecibels(values: Array<Double>) {
        send("audioDecibelReceived", mapOf("values" to values.toList()))
    }

    /**
     * Counts any network with Wi-Fi transport as connected, whether or not it has internet access.
     * It returns false right away when Wi-Fi is switched off.
     */
    fun isWifiConnected(): Boolean {
        if (!wifiManager.isWifiEnabled) {
            return false
        }
        connectivityManager.allNetworks.forEach { n ->
            val c = if (n != null) connectivityManager.getNetworkCapabilities(n) else null
            if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns a Runnable that decodes the HEIC file through the platform BitmapFactory and
     * overwrites pngPath with a PNG. If decoding returns null it throws, which leads to a false
     * reply. Both outcomes are posted to the UI thread.
     */
    private fun convertHeicFile(
        heicPath: String, pngPath: String, activity: MainActivity, result: MethodChannel.Result
    ) = Runnable {
        try {
            var inputStream = FileInputStream(File(heicPath))
            val bitmap = BitmapFactory.decodeStream(inputStream)
                .also { inputStream.close() }
                ?: throw RuntimeException("Unable to decode file $heicPath")

            var outputStream = FileOutputStream(File(pngPath), false)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.close()

            activity.runOnUiThread { result.success(true) }
        } catch (e: Throwable) {
            Log.e(logTag, "Failed to convert HEIC to PNG: $e")
            activity.runOnUiThread { result.success(false) }
        }
    }

    companion object {
        /**
         * Only ever assigned, in configureFlutterEngine.
         */
        var instance: MainActivity? = null

        private fun createWifiManager(activity: MainActivity) = activity
            .applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        private fun createConnectivityManager(activity: MainActivity) = activity
            .applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        /**
         * The byte array reaches Dart as a Uint8List, next to the name or path.
         */
        private fun sendPendingFile(activity: MainActivity, pendingFile: PendingFile) {
            activity.channel?.invokeMethod(
                "loadFile", mapOf("path" to pendingFile.path, "data" to pendingFile.data)
            )
        }

        /**
         * Makes a one-way call: no reply callback is given, so any answer from Dart is ignored.
         */
        private fun invokeChannelMethod(activity: MainActivity, method: String, value: Any?) {
            activity.channel?.invokeMethod(method, value)
        }

        /**
         * Most branches reply before they return. stopRecord replies later from onFinished,
         * connectToWiFi on Q and above replies from the network callback, and convertHeicToPng
         * replies from a background thread. Arguments read with !! are required and throw if Dart
         * leaves them out.
         */
        private fun handleMethodCall(
            engine: FlutterEngine,
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "initNativeRenderer" -> {
                    try {
                        // Loading a library that is already loaded does nothing, so calling init
                        // again is harmless here.
                        System.loadLibrary("native");
                        // The texture entry's id is returned to Dart, which shows the renderer's
                        // output in a Texture widget at the requested buffer size.
                        val entry = engine.renderer.createSurfaceTexture()
                        entry.surfaceTexture().setDefaultBufferSize(
                            call.argument<Int>("width")!!, call.argument<Int>("height")!!,
                        )
                        // A renderer made before is stopped, so its thread ends and releases EGL.
                        activity.nativeRenderer?.stop()
                        activity.nativeRenderer = NativeRenderer(entry.surfaceTexture(), activity)
                        // Wait until the render thread reports its init status
                        while (activity.nativeRenderer!!.initStatus() == 0) {
                            Thread.sleep(1)
                        }
                        // A value of zero means init is still pending and a negative value means
                        // failure. Any positive value counts as success.
                        if (activity.nativeRenderer!!.initStatus() < 0) {
                            throw RuntimeException("Failed to init")
                        }
                        result.success(entry.id())
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "Failed to load JNI bridge library $e")
                        result.error("EGL", "Failed to init native renderer: $e", e)
                    }
                }
                "setRenderActivePulling" -> {
                    activity.nativeRenderer?.setPullingEnabled(call.argument<Boolean>("value")!!)
                    result.success(true)
                }
                "refreshVideo" -> {
                    activity.nativeRenderer?.refreshPullingTask()
                    result.success(true)
                }
                "render" -> {
                    // Passes a memory address and length from Dart to the renderer for a JPEG
                    // frame. The reply is null when no renderer exists.
                    result.success(
                        activity.nativeRenderer?.requestJpegFrame(call.argument<Long>("address")!!, call.argument<Int>("length")!!)
                    )
                }
                "loadVideo" -> {
                    // Requires an initialized renderer and a url. useFFmpeg defaults to true when
                    // missing.
                    val url = call.argument<String>("url")
                    val autoPlay = call.argument<Boolean>("autoPlay")
                    val ffmpeg = call.argument<Boolean>("useFFmpeg")

                    // The old player is deactivated, stopped and released before a new one takes
                    // over the renderer.
                    if (activity.videoPlayer != null) {
                        activity.nativeRenderer?.setActive(false)
                        activity.videoPlayer?.stop()
                        activity.videoPlayer?.release()
                    }
                    activity.videoPlayer = VideoPlayer(
                        activity.applicationContext, activity, activity.nativeRenderer!!, ffmpeg ?: true
                    )
                    activity.videoPlayer!!.load(url!!)

                    activity.nativeRenderer?.setActive(true)

                    if (autoPlay == true) {
                        activity.videoPlayer!!.play()
                    }
                    result.success(true)
                }
                "stopVideo" -> {
                    // The player is released before the renderer is deactivated, the reverse of
                    // the order used in loadVideo.
                    activity.videoPlayer?.stop()
                    activity.videoPlayer?.release()
                    activity.videoPlayer = null
                    activity.nativeRenderer?.setActive(false)
                    result.success(true)
                }
                "playVideo" -> {
                    activity.videoPlayer?.play()
                    result.success(true)
                }
                "pauseVideo" -> {
                    activity.videoPlayer?.pause()
                    result.success(true)
                }
                "seekVideo" -> {
                    activity.videoPlayer?.seekTo(call.argument<Int>("location")!!)
                    result.success(true)
                }
                "getVideoPosition" -> {
                    // Replies with null when no player is loaded.
                    result.success(activity.videoPlayer?.position())
                }
                "startRecord" -> {
                    // Replies false without a path, without a renderer, or while a recording is
                    // already running. The surface recorder uses the renderer's frame size. The
                    // session only gets the audio capturer if capture is already running, so audio
                    // must be started first to be recorded.
                    val path = call.argument<String>("path")
                    if (path == null || activity.nativeRenderer == null) {
                        result.success(false)
                        return
                    }
                    if (null == activity.recorder) {
                        activity.recorder = Recorder(path)
                        SurfaceRecorder(
                            activity.recorder,
                            activity.nativeRenderer!!.getFrameWidth(),
                            activity.nativeRenderer!!.getFrameHeight(),
                            activity.recorderListener
                        )
                        RecordingSession(
                            activity.recorder,
                            activity.recorderListener,
                            if (activity.audioCapturer?.isRecording == true) activity.audioCapturer
                            else null
                        )
                        activity.recorder?.start()
                        activity.recorder?.resume()
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "stopRecord" -> {
                    // The render target is removed first, so the renderer stops drawing into the
                    // recording surface before the recorder is stopped. With no recorder the call
                    // replies true at once; otherwise the reply waits for the output path.
                    if (activity.renderSurfaceId != null) {
                        activity.nativeRenderer?.removeRenderTarget(activity.renderSurfaceId!!)
                        activity.renderSurfaceId = null
                    }
                    if (activity.recorder != null) {
                        activity.pendingResult = result
                        activity.recorder!!.stop()
                        activity.recorder = null
                    } else {
                        result.success(true)
                    }
                }
                "startAudioCapture" -> {
                    activity.audioCapturer?.start()
                    result.success(true)
                }
                "stopAudioCapture" -> {
                    activity.audioCapturer?.stop()
                    result.success(true)
                }
                "setApplicationAudioDriverEnabled" -> {
                    val enabled = call.argument<Boolean>("value")!!
                    activity.audioCapturer?.updateUacMode(enabled)
                    result.success(true)
                }
                "monitoringStart" -> {
                    try {
                        // Throws, and replies with a MONITORING error, if monitoringInit has not
                        // created the bridge. The reply pairs receiveId with the ports the bridge
                        // reports for that id.
                        val receiveId = activity.monitoringBridge!!.start(
                            call.argument<Int>("connectType") ?: 4,
                            call.argument<String>("bindAddr") ?: "0.0.0.0",
                            call.argument<String>("sourceAddr") ?: "",
                            call.argument<Int>("videoPort") ?: 0,
                            call.argument<Int>("audioPort") ?: -1,
                            call.argument<Int>("metaPort") ?: 0,
                            call.argument<ByteArray>("secretKey"),
                            call.argument<ByteArray>("iv"),
                            call.argument<ByteArray>("authKey"),
                            call.argument<Int>("frameNumOfReOrderBuffer") ?: 0);
                        result.success(mapOf<String, Any>(
                            "receiveId" to receiveId,
                            "videoPort" to activity.monitoringBridge!!.nativeGetActualVideoPort(receiveId),
                            "audioPort" to activity.monitoringBridge!!.nativeGetActualAudioPort(receiveId),
                            "metaPort" to activity.monitoringBridge!!.nativeGetActualMetaPort(receiveId)
                        ));
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "monitoringStart failed: $e");
                        result.error("MONITORING", "Start failed: ${e.message}", null);
                    }
                }
                "monitoringInit" -> {
                    try {
                        // A renderer is required because the new bridge is attached to it. Each
                        // call creates a fresh bridge.
                        if (activity.nativeRenderer == null) {
                            result.error("MONITORING", "NativeRenderer not initialized", null);
                            return;
                        }
                        activity.monitoringBridge = MonitoringBridge(activity)
                        activity.monitoringBridge!!.attachRenderer(activity.nativeRenderer!!)
                        result.success(true);
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "monitoringInit failed: $e");
                        result.error("MONITORING", "Init failed: ${e.message}", null);
                    }
                }
                "monitoringSetDecodeEnable" -> {
                    try {
                        // Any stream left out of the call stays enabled.
                        val video = call.argument<Boolean>("video") ?: true
                        val audio = call.argument<Boolean>("audio") ?: true
                        val meta = call.argument<Boolean>("meta") ?: true
                        activity.monitoringBridge?.setDecodeEnable(video, audio, meta);
                        result.success(true);
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "monitoringSetDecodeEnable failed: $e");
                        result.error("MONITORING", "SetDecodeEnable failed: ${e.message}", null);
                    }
                }
                "monitoringStop" -> {
                    try {
                        // Replies -1 when there is no bridge.
                        result.success(activity.monitoringBridge?.stop() ?: -1)
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "monitoringStop failed: $e");
                        result.error("MONITORING", "Stop failed: ${e.message}", null);
                    }
                }
                "monitoringFinalize" -> {
                    try {
                        // After release, monitoringStart fails until monitoringInit runs again.
                        activity.monitoringBridge?.release();
                        activity.monitoringBridge = null
                        result.success(true);
                    } catch (e: Throwable) {
                        Log.e(activity.logTag, "monitoringFinalize failed: $e");
                        result.error("MONITORING", "Finalize failed: ${e.message}", null);
                    }
                }
                "printMemoryUsage" -> {
                    // Bytes are divided by 1,000,000, and "Used" is allocated minus free. For
                    // example, 52,000,000 allocated and 2,000,000 free gives 52, 2 and 50. It is
                    // logged at error level.
                    val a = Debug.getNativeHeapAllocatedSize() / 1000000.0;
                    val f = Debug.getNativeHeapFreeSize() / 1000000.0;
                    Log.e(activity.logTag, "Allocated: ${a.format(2)}Mb, Free: ${f.format(2)}Mb, Used: ${(a - f).format(
                        2
                    )}Mb");
                    result.success(true)
                }
                "isWiFiConnected" -> result.success(activity.isWifiConnected())
                "connectToWiFi" -> {
                    activity.connectToWifi(
                        call.argument<String>("ssid")!!,
                        call.argument<String>("password")!!,
                        result);
                }
                "isWiFiEnabled" -> result.success(activity.wifiManager.isWifiEnabled)
                "getHotspotIPAddress" -> result.success(activity.hotspotIpAddress)
                "getLocalIPAddress" -> result.success(activity.localIpAddress)
                "hookVolumeKey" -> {
                    activity.volumeKeyHooked = call.argument<Boolean>("hook")!!
                    result.success(true);
                }
                "isHEICImageSupported" -> result.success(activity.isHeicImageSupported())
                "convertHeicToPng" -> activity.convertHeicToPngAsync(
                    call.argument<String>("heicPath")!!,
                    call.argument<String>("pngPath")!!,
                    result
                )
                "generateVideoThumbnail" -> activity.createVideoThumbnail(
                    call.argument<String>("videoPath")!!,
                    call.argument<String>("thumbnailPath")!!,
                    result
                )
                "retrieverVideoDuration" -> activity.retrieveVideoDuration(
                    call.argument<String>("videoPath")!!,
                    result
                )
                "loadFiles" -> {
                    // The reply is sent before the flush, so Dart's call completes first and the
                    // queued files then arrive as separate loadFile calls.
                    result.success(true);
                    activity.flushPendingFiles()
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Returning true on DRAG_STARTED lets the view go on to receive DROP. On a drop, read
         * permission for other apps' URIs is held while each item is read into the queue under its
         * URI path, then released before the flush. Any other action returns false.
         */
        private fun handleDragEvent(
            activity: MainActivity, view: View, event: DragEvent
        ): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    val dragAndDropPermissions = activity.requestDragAndDropPermissions(event)
                    for (i in 0..<event.clipData.itemCount) {
                        val item: ClipData.Item = event.clipData.getItemAt(i)
                        // Items without a URI, such as plain text, hold no file and are skipped.
                        if (item.uri == null) continue
                        val path = item.uri.path
                        activity.contentResolver.openInputStream(item.uri)?.use { it.readBytes() }?.let {
                            activity.pendingFiles.add(PendingFile(path!!, it))
                        }
                    }
                    dragAndDropPermissions.release()
                    activity.runOnUiThread { activity.flushPendingFiles() }
                    return true
                }
                DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DRAG_EXITED,
                DragEvent.ACTION_DRAG_ENDED -> { return true }
            }
            return false
        }
    }
}
