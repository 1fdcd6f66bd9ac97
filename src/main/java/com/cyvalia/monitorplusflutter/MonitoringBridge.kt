/*
 * Wraps a native monitoring session: attachRenderer passes this bridge and a NativeRenderer to
 * native code, start opens the session and keeps its handle, stop closes it, and release finalizes
 * the native side. onError and onMetaData forward their values through the MethodCaller.
 */
package com.cyvalia.monitorplusflutter

import messaging.MethodCaller

class MonitoringBridge(private val caller: MethodCaller) {
    external fun nativeInit(jObj: MonitoringBridge, renderer: NativeRenderer)
    external fun nativeFinalize()
    external fun nativeStart(connectType: Int, bindAddr: String, sourceAddr: String, videoPort: Int, audioPort: Int,
                             metaPort: Int, secretKey: ByteArray?, iv: ByteArray?, authKey: ByteArray?,
                             frameNumOfReOrderBuffer: Int): Int
    external fun nativeStop(handle: Int): Int
    external fun nativeSetDecodeEnable(video: Boolean, audio: Boolean, meta: Boolean)
    external fun nativeGetActualAudioPort(handle: Int): Int
    external fun nativeGetActualVideoPort(handle: Int): Int
    external fun nativeGetActualMetaPort(handle: Int): Int


    /**
     * Holds -1 until start stores the value returned by nativeStart.
     */
    private var handle: Int = -1

    /**
     * Sends a map with keys errorCode and message as the monitoringError method; message may be
     * null.
     */
    fun onError(errCode: Int, errStr: String?)
    {
        val args = mapOf(
            "errorCode" to errCode,
            "message" to errStr
        )
        caller.invokeMethod("monitoringError", args)
    }

    /**
     * Sends the raw bytes under the key data as the monitoringMeta method.
     */
    fun onMetaData(data: ByteArray)
    {
        val args = mapOf(
            "data" to data
        )
        caller.invokeMethod("monitoringMeta", args)
    }

    fun release()
    {
        nativeFinalize()
    }

    fun attachRenderer(renderer: NativeRenderer)
    {
        // Passes this object itself along with the renderer to nativeInit.
        nativeInit(this, renderer)
    }

    fun setDecodeEnable(video: Boolean, audio: Boolean, meta: Boolean)
    {
        nativeSetDecodeEnable(video, audio, meta)
    }

    fun start(connectType: Int, bindAddr: String, sourceAddr: String, videoPort: Int, audioPort: Int,
              metaPort: Int, secretKey: ByteArray?, iv: ByteArray?, authKey: ByteArray?,
              frameNumOfReOrderBuffer: Int): Int
    {
        // Whatever nativeStart returns, including a negative value, is stored and returned
        // unchanged.
        handle = nativeStart(connectType, bindAddr, sourceAddr, videoPort, audioPort, metaPort,
                             secretKey, iv, authKey, frameNumOfReOrderBuffer)

        return handle;
    }

    fun stop(): Int
    {
        // nativeStop receives whatever handle holds, including -1, and handle is reset to -1
        // afterwards.
        val stopVal = nativeStop(handle);
        handle = -1;

        return stopVal;
    }
}
