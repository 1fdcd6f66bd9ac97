/*
 * Builds media in code for the tests: blank JPEG bytes, a short H.264 MP4 written to a temp file
 * by jcodec, a square-wave sound source for Robolectric's shadow AudioRecord, and a single UDP
 * datagram sent to a loopback port.
 */
package com.cyvalia.monitorplusflutter

import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import java.awt.image.BufferedImage
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

/** Test media made in code. */
object TestMedia {
    /**
     * A new TYPE_INT_RGB BufferedImage starts zeroed, so the encoded picture is all black.
     */
    fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            .toByteArray()

    /** A red 64x48 H.264 MP4 of 20 frames at 10 per second: 2 seconds. */
    fun mp4(): File = File.createTempFile("clip", ".mp4").also { file ->
        val encoder = SequenceEncoder.createSequenceEncoder(file, 10)
        repeat(20) {
            val picture = Picture.create(64, 48, ColorSpace.RGB)
            val data = picture.getPlaneData(0)
            // Plane 0 holds interleaved RGB samples stored less 128, so 127 in each third byte
            // gives red 255 and -128 gives green and blue 0.
            for (i in data.indices) data[i] = if (i % 3 == 0) 127 else -128
            encoder.encodeNativeFrame(picture)
        }
        encoder.finish()
    }

    /** The host's microphone hears a loud square wave, ±20000, in the recordings started from now on. */
    fun playTone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            val pcm = buffer.order(ByteOrder.nativeOrder())
            // Samples alternate sign, so the wave flips every sample, at half the sample rate.
            // Absolute puts in native order leave the buffer's position unmoved.
            for (i in 0 until sizeInBytes / 2) pcm.putShort(2 * i, if (i % 2 == 0) 20000 else -20000)
            return sizeInBytes
        }
    })

    fun send(bytes: ByteArray, port: Int) = DatagramSocket().use {
        it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
    }
}
