package com.cyvalia.monitorplusflutter

import messaging.MethodCaller

class MonitoringBridge(private val caller: MethodCaller) {
    external fun nativeInit(jObj: MonitoringBridge, renderer: NativeRenderer)
    external fun nativeFinalize()
    external fun nativeStart(sessionType: Int, bindAddr: String, sourceAddr: String, bindPort: Int, sourcePort: Int,
                             transportMode: Int, hostPubKey: ByteArray?, mediaEncKey: ByteArray?, adminSecret: ByteArray?,
                             watermarkEnableFlag: Int): Int
    external fun nativeStop(handle: Int): Int
    external fun nativeSetDecodeEnable(video: Boolean, audio: Boolean, meta: Boolean)
    external fun nativeGetActualAudioPort(sharedVal: Int): Int
    external fun nativeGetActualVideoPort(sharedVal: Int): Int
    external fun nativeGetActualMetaPort(sharedVal: Int): Int


    /**
     * Holds -1 until Start stores the value returned by nativeStart.
     */
    private var Handle: Int = -1

    /**
     * Forwards to the caller as "monitoringError" with keys errorCode and message; message may be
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
     * Forwards the bytes unchanged as "monitoringMeta" under the key "data".
     */
    fun onMetaData(data: ByteArray)
    {
        val args = mapOf(
            "data" to data
        )
        caller.invokeMethod("monitoringMeta", args)
    }

    fun Release()
    {
        nativeFinalize()
    }

    fun AttachRenderer(renderer: NativeRenderer)
    {
        // Passes this bridge and the renderer to native code in a single call.
        nativeInit(this, renderer)
    }

    fun SetDecodeEnable(video: Boolean, audio: Boolean, meta: Boolean)
    {
        nativeSetDecodeEnable(video, audio, meta)
    }

    fun Start(sessionType: Int, bindAddr: String, sourceAddr: String, bindPort: Int, sourcePort: Int,
              transportMode: Int, hostPubKey: ByteArray?, mediaEncKey: ByteArray?, adminSecret: ByteArray?,
              watermarkEnableFlag: Int): Int
    {
        val handle = nativeStart(sessionType, bindAddr, sourceAddr, bindPort, sourcePort, transportMode,
                                 hostPubKey, mediaEncKey, adminSecret, watermarkEnableFlag)
        Handle = handle

        return Handle;
    }

    fun Stop(): Int
    {
        // nativeStop receives whatever Handle holds, including -1, and Handle is reset to -1
        // afterwards.
        val stopVal = nativeStop(Handle);
        Handle = -1;

        return stopVal;
    }
}
