/*
 * Wraps a native playback session and forwards its output to a PlaybackListener. init passes this
 * object to native code, start stores the handle nativeStart returns, and stop and flush use that
 * handle only when it is not negative. onVideoAU, onAudioAU, onMetaData and onError each pass
 * their arguments straight to the matching listener method.
 */
package com.cyvalia.monitorplusflutter

class PlaybackBridge(private val listener: PlaybackListener) {

    /**
     * Negative means no session; stop resets it to -1.
     */
    private var handle: Int = -1

    private external fun nativeInit(jObj: PlaybackBridge)
    private external fun nativeFinalize()
    private external fun nativeStart(
        connectType: Int,
        bindAddr: String,
        sourceAddr: String,
        videoPort: Int,
        audioPort: Int,
        metaPort: Int,
        secretKey: ByteArray?,
        iv: ByteArray?,
        authKey: ByteArray?,
        targetNode: Int,
        frameNumOfReOrderBuffer: Int
    ): Int
    private external fun nativeStop(handle: Int): Int
    private external fun nativeFlush(handle: Int): Int
    private external fun nativeGetActualAudioPort(handle: Int): Int
    private external fun nativeGetActualVideoPort(handle: Int): Int
    private external fun nativeGetActualMetaPort(handle: Int): Int

    fun init() {
        nativeInit(this)
    }

    fun release() {
        // Any Throwable from nativeFinalize is caught and discarded.
        try {
            nativeFinalize()
        } catch (e: Throwable) {
            e.toString()
        }
    }

    fun start(
        connectType: Int,
        bindAddr: String,
        sourceAddr: String,
        videoPort: Int,
        audioPort: Int,
        metaPort: Int,
        secretKey: ByteArray?,
        iv: ByteArray?,
        authKey: ByteArray?,
        targetNode: Int,
        frameNumOfReOrderBuffer: Int
    ): Int {
        handle = nativeStart(
            connectType, bindAddr, sourceAddr, videoPort, audioPort,
            metaPort, secretKey, iv, authKey, targetNode,
            frameNumOfReOrderBuffer
        )
        return handle
    }

    fun stop(): Int {
        // With no session nothing native runs and -1 is returned; the handle is reset either way,
        // so a second stop returns -1.
        val res = if (handle >= 0) nativeStop(handle) else -1
        handle = -1
        return res
    }

    fun flush(): Int {
        // Unlike stop, flush leaves the handle in place.
        return if (handle >= 0) nativeFlush(handle) else -1
    }

    /**
     * These take the handle as an argument rather than the stored one, and pass it on unchecked.
     */
    fun getActualAudioPort(handle: Int): Int {
        return nativeGetActualAudioPort(handle)
    }
    fun getActualVideoPort(handle: Int): Int {
        return nativeGetActualVideoPort(handle)
    }
    fun getActualMetaPort(handle: Int): Int {
        return nativeGetActualMetaPort(handle)
    }

    // Callbacks from Native
    fun onVideoAU(data: ByteArray, rtpTs: Long, rcvTs: Long) {
        listener.onVideoAU2(data, rtpTs, rcvTs)
    }

    fun onAudioAU(data: ByteArray, timestamp: Long) {
        listener.onAudioAU2(data, timestamp)
    }

    fun onError(errCode: Int, errStr: String?) {
        listener.onError(errCode, errStr)
    }

    fun onMetaData(data: ByteArray, timestamp: Long) {
        listener.onMetaData2(data, timestamp)
    }

    /**
     * Implemented by the listener given to the constructor, with one method per native callback.
     */
    interface PlaybackListener {
        fun onVideoAU2(data: ByteArray, rtpTs: Long, rcvTs: Long)
        fun onAudioAU2(data: ByteArray, timestamp: Long)
        fun onMetaData2(data: ByteArray, timestamp: Long)
        fun onError(errCode: Int, errStr: String?)
    }
}
