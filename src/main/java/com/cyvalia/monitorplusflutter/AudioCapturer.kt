/*
 * Records PCM audio from the highest-priority Android input device, or in UAC mode through native
 * functions, and passes each block with a timestamp and format to every registered
 * AudioDataListener. Device callbacks on a dedicated HandlerThread re-pick the device, and the
 * recording thread notices the change under the shared lock and rebuilds its AudioRecord. start
 * launches that thread; stop sets a flag and waits up to one second for the loop to signal before
 * releasing the recorder.
 */
package com.cyvalia.monitorplusflutter

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import com.cyvalia.monitorplusflutter.AudioDataListener.AudioStreamFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AudioCapturer(private val audioManager: AudioManager) : AudioDeviceCallback() {

    companion object {
        init { System.loadLibrary("native") }

        /**
         * Rate for every AudioRecord created here; UAC mode takes its rate from the native profile
         * instead.
         */
        private const val SAMPLE_RATE = 44100

        /**
         * Tried in this order; createRecorder keeps the first source that yields an initialized
         * AudioRecord.
         */
        private val audioSources = arrayOf(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.DEFAULT,
        ).toIntArray()
    }

    private val logTag = "AudioCapturer"

    /**
     * Lower index wins: selectInputDevice sorts matching inputs by their position here, so USB
     * beats a wired headset and the built-in mic comes last; unlisted types are never chosen.
     */
    private val deviceTypePriority = arrayOf(
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
    )

    /**
     * Guards selectedDevice, uacMode and isStopping as they pass between the public methods, the
     * device callbacks and the recording thread.
     */
    private val lock = ReentrantLock()
    private val stoppedCondition = lock.newCondition()
    private val listeners = CopyOnWriteArrayList<AudioDataListener>()
    private val callbackThread = HandlerThread("AudioDeviceCallback").apply { start() }
    private val callbackHandler = Handler(callbackThread.looper)

    private var uacMode = false
    private var isStopping = false
    private var recordingThread: AudioRecordThread? = null
    var currentFormat: AudioStreamFormat? = null
        private set
    /**
     * Chosen before the init block registers the callback; null when no input type from
     * deviceTypePriority is present.
     */
    private var selectedDevice = selectInputDevice()

    val isRecording: Boolean get() = recordingThread != null

    init {
        audioManager.registerAudioDeviceCallback(this, callbackHandler)
    }

    fun addListener(receiver: AudioDataListener) {
        listeners.add(receiver)
    }

    fun removeListener(receiver: AudioDataListener) {
        listeners.remove(receiver)
    }

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
        // In UAC mode selectedDevice stays null so the loop keeps the native path; otherwise
        // selection runs outside the lock, only the store is guarded, and the loop notices the new
        // value by comparing it with its own assignedDevice.
        if (uacMode) return
        val newDevice = selectInputDevice()
        lock.withLock {
            selectedDevice = if (newDevice != selectedDevice) newDevice else selectedDevice
        }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        if (uacMode) return
        val newDevice = selectInputDevice()
        lock.withLock {
            selectedDevice = if (newDevice != selectedDevice) newDevice else selectedDevice
        }
    }

    fun updateUacMode(enabled: Boolean) {
        // Enabling clears the device so the loop switches to the native path on its next pass;
        // disabling picks a device for a new AudioRecord.
        lock.withLock {
            uacMode = enabled
            if (enabled) selectedDevice = null
            else selectedDevice = selectInputDevice()
        }
    }

    fun start() {
        if (recordingThread != null) stop()
        // Without a device outside UAC mode nothing starts and isRecording stays false.
        if (selectedDevice == null && !uacMode) return
        // A null format makes a loop in UAC mode fetch the native profile on its first pass.
        currentFormat = null
        isStopping = false
        recordingThread = AudioRecordThread()
        recordingThread?.start()
    }

    fun stop() {
        if (recordingThread == null) return
        // await releases the lock while waiting so the loop can see isStopping and signal; after
        // 1000 ms it returns even without a signal.
        lock.withLock {
            isStopping = true
            stoppedCondition.await(1000L, TimeUnit.MILLISECONDS)
        }

        // The recorder is released from the caller's thread too, whether or not the loop has
        // finished its own cleanup.
        recordingThread?.releaseRecorder()
        recordingThread = null
        currentFormat = null
    }

    /**
     * Records from the selected input device, or pulls data from the UAC device,
     * and passes the audio to the listeners.
     */
    private inner class AudioRecordThread: Thread() {
        var audioRecord: AudioRecord? = null
        var buffer = ByteBuffer.allocate(32)

        private var lastTimestamp: Long = 0L
        private fun currentTimestamp(): Long {
            var timestamp = System.nanoTime() / 1000
            if (timestamp < lastTimestamp) {
                timestamp += lastTimestamp - timestamp
            }
            return timestamp
        }
        /**
         * Replaces any existing recorder with a started 16-bit PCM one at SAMPLE_RATE, mono or
         * stereo; throws when no entry of audioSources yields an initialized recorder.
         */
        fun createRecorder(forStereo: Boolean) {
            audioRecord?.let {
                it.stop()
                it.release()
                audioRecord = null
            }
            val channelCount = if (forStereo) 2 else 1
            val channelMask = if (forStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // Mono asks for 25600 bytes and stereo for 102400. Below the platform minimum it
            // rounds up instead: mono with a minimum of 30000 gives (30000 / 1024 + 1) * 1024 * 2
            // = 61440.
            val bufferSizeInBytes = (1024 * channelCount * 25 * channelCount)
                .let {
                    if (it < minBufferSize) (minBufferSize / (1024 * channelCount) + 1) * 1024 * 2
                    else it
                }

            for (audioSource in audioSources) {
                try {
                    audioRecord = AudioRecord(
                        audioSource,
                        SAMPLE_RATE,
                        channelMask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSizeInBytes
                    )
                    // Construction without an exception can still leave the recorder
                    // uninitialized; it is released and the next source is tried.
                    if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                        Log.e(logTag, "State of AudioRecord is not initialized: ${audioRecord?.state}")
                        audioRecord?.release()
                        audioRecord = null
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "Failed to create AudioRecord: $e")
                    audioRecord = null
                }

                if (audioRecord != null) break
            }

            if (audioRecord == null) {
                throw Exception("Failed to create audio recorder")
            }

            Log.d(logTag, "Audio recorder created: source=${audioRecord?.audioSource}, format=${audioRecord?.format}, state=${audioRecord?.audioFormat}")

            // Create a ByteBuffer to hold one frame of PCM audio data
            buffer = ByteBuffer
                .allocateDirect(1024 * channelCount)
                .order(ByteOrder.nativeOrder())

            audioRecord?.startRecording()
        }

        fun releaseRecorder() {
            audioRecord?.release()
        }

        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

            // Snapshots of shared state; comparing them with the fields later reveals device or
            // mode changes made by other threads.
            var assignedDevice = selectedDevice
            var prevUacMode = uacMode
            var stopping = isStopping
            var forStereo: Boolean
            var bytesRead: Int? = 0
            var bufferSizeInBytes = 1024

            assignedDevice?.let {
                currentFormat = AudioStreamFormat(it)
                Log.d(logTag, "Assign audio format: ${it.encodings.joinToString(",")}, channelMasks=${it.channelCounts.joinToString(",")}")
            }

            while (!stopping) {
                lock.withLock {
                    stopping = isStopping

                    // Handle mode change of UAC
                    if (prevUacMode != uacMode || (prevUacMode == uacMode && uacMode && currentFormat == null)) {
                        audioRecord?.stop()
                        audioRecord?.release()
                        audioRecord = null

                        if (uacMode) {
                            val profile = uacGetAudioProfile()
                            // Only a three-value profile is used; otherwise UAC mode is turned off
                            // and the loop falls back to selectInputDevice.
                            if (profile != null && profile.size == 3) {
                                val (encoding, channelMask, sampleRateInHz) = profile
                                currentFormat = AudioStreamFormat(encoding, channelMask, sampleRateInHz)
                                Log.d(logTag, "Assign audio format for UAC: $currentFormat, encode=$encoding, channelMask=$channelMask, sampleRate=$sampleRateInHz")

                                currentFormat?.open()
                                currentFormat?.start()
                                currentFormat?.close()
                            } else {
                                uacMode = false
                                selectedDevice = selectInputDevice()
                            }
                        }
                    }
                    // Taken after a possible fallback, so the branch below follows the mode
                    // actually in use on this pass.
                    prevUacMode = uacMode

                    if (!uacMode && (audioRecord == null || assignedDevice != selectedDevice)) {
                        // If the device changes, destroy the original recorder to create a new one
                        assignedDevice = selectedDevice
                        assignedDevice?.let {
                            currentFormat = AudioStreamFormat(it)
                            // A device reporting two channels records stereo, and each read
                            // becomes 2048 bytes instead of 1024.
                            forStereo = it.channelCounts.contains(2)
                            try {
                                createRecorder(forStereo)
                            } catch (e: Exception) {
                                Log.e(logTag, "Failed to re-assign recorder: $e")
                                stopping = true
                            }
                            bufferSizeInBytes = 1024 * (if (forStereo) 2 else 1)
                        }
                    }
                }

                if (prevUacMode) {
                    lock.withLock {
                        uacRetrieveAudioData()
                    }
                } else {
                    // Polls every 10 ms until a device appears.
                    if (assignedDevice == null) {
                        try {
                            sleep(10)
                        } catch (e: InterruptedException) {
                        }
                        continue
                    }

                    buffer.clear()

                    try {
                        bytesRead = audioRecord?.read(buffer, bufferSizeInBytes)
                    } catch (e: Exception) {
                        break
                    }

                    bytesRead?.takeIf { it > 0 }?.let {
                        // AudioRecord.read fills a ByteBuffer from the start without moving its
                        // position, so the position is set to the count and then flipped: a
                        // 2048-byte read gives position 0 and limit 2048.
                        buffer.position(it)
                        buffer.flip()

                        lock.withLock {
                            for (listener in listeners) {
                                try {
                                    // A failing listener is logged and the rest still get the
                                    // block; currentFormat was set when the device was assigned.
                                    listener.onAudioData(buffer, currentTimestamp(), currentFormat!!)
                                } catch (e: Exception) {
                                    Log.e(logTag, "Failed to parse audio data: $e")
                                }
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(1)
                } catch (e: Throwable) {
                }

                // On the pass that saw isStopping, the waiting stop is woken before the loop
                // exits.
                if (!stopping) continue
                lock.withLock { stoppedCondition.signalAll() }
            }

            try {
                audioRecord?.stop()
                audioRecord?.release()
            } catch (e: Exception) {
                Log.e(logTag, "Failed to stop audio recorder: $e")
            }
            audioRecord = null
            // A thread that ended on its own, such as when no recorder could be created, no longer
            // counts as recording.
            lock.withLock { if (recordingThread === this) recordingThread = null }
        }
    }

    private fun selectInputDevice(): AudioDeviceInfo? {
        val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // Keeps source devices whose type is listed in deviceTypePriority, ordered by that list,
        // and logs each one with its profiles on Android 12 and later.
        val prioritizedDevices = inputDevices.filter { deviceInfo ->
            deviceInfo.isSource && deviceInfo.type in deviceTypePriority
        }.sortedBy { deviceTypePriority.indexOf(it.type) }.also {
            it.forEach { device ->
                Log.i(logTag, "Prepared device: name=${device.productName}, channelCounts=${device.channelCounts.joinToString(", ")}")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    device.audioProfiles.forEach { profile ->
                        Log.i(logTag, "\tProfile: format=${profile.format}, sampleRates=${profile.sampleRates.joinToString(", ")}")
                    }
                }
            }
        }

        // The return inside run leaves the function with null.
        return prioritizedDevices.getOrNull(0) ?: run {
            Log.e(logTag, "Could not find a suitable audio device!")
            return null
        }
    }

    /**
     * Returns the UAC audio profile as three values, or null.
     */
    external fun uacGetAudioProfile(): IntArray?

    external fun uacRetrieveAudioData(): Int

    /**
     * Called from native code with audio data of the UAC device.
     */
    fun uacAudioDataReceived(bytes: ByteArray, timestamp: Long) {
        if (currentFormat != null) {
            // wrap shares the byte array without copying; listeners here are called without the
            // lock, unlike in the recording loop.
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            for (listener in listeners) {
                try {
                    listener.onAudioData(buffer, timestamp, currentFormat!!)
                } catch (e: Exception) {
                    Log.e(logTag, "Failed to parse audio data: $e\n${e.stackTraceToString()}")
                }
            }
        }
    }
}
