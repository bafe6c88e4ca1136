package com.example.yhteach

import android.graphics.Bitmap
import com.example.yhteach.stubs.DisplayDeviceStandIn
import com.example.yhteach.ymodem.YModemManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules that the upload rests on: pixel packing and the YModem sender. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    /**
     * Receiver replies: 'C' asks to start, ACK accepts, NAK rejects.
     */
    private val c = byteArrayOf(0x43)
    private val ack = byteArrayOf(0x06)
    private val nak = byteArrayOf(0x15)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * A frame is 133 bytes: SOH, then the block number and its complement (block 2 gives 0x02,
     * 0xFD), then 128 payload bytes, then the payload's CRC, high byte first.
     */
    private fun assertFrame(block: Int, payload: ByteArray, frame: ByteArray?) {
        assertEquals(133, frame!!.size)
        assertArrayEquals(bytes(0x01, block, 255 - block), frame.copyOfRange(0, 3))
        assertArrayEquals(payload, frame.copyOfRange(3, 131))
        val crc = DisplayDeviceStandIn.crc16(payload)
        assertArrayEquals(bytes(crc shr 8, crc and 0xFF), frame.copyOfRange(131, 133))
    }

    @Test
    fun rgb565PacksRedGreenBlueHighByteFirst() {
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        // 0xFF5DFF88 packs as R 0x5D>>3 = 01011, G 0xFF>>2 = 111111 and B 0x88>>3 = 10001, giving
        // 0x5FF1; pure blue gives 0x001F.
        bitmap.setPixel(0, 0, 0xFF5DFF88.toInt())
        bitmap.setPixel(1, 0, 0xFF0000FF.toInt())
        assertArrayEquals(bytes(0x5F, 0xF1, 0x00, 0x1F), ImageUtils.convertToRGB565(bitmap))
    }

    @Test
    fun yModemSendsNameAndSizeThenPaddedFramesThenTheEndBlock() {
        // 200 bytes make two data frames: 128 bytes, then 72 bytes padded with 56 bytes of 0x1A.
        // Progress is reported once per data frame, as 0.5 and then 1.
        val data = ByteArray(200) { it.toByte() }
        val progress = mutableListOf<Float>()
        val sender = YModemManager()
        sender.setFileData(data)
        sender.setProgressHandler { progress += it }

        assertFrame(0, "preview.bin\u0000200\u0000".toByteArray().copyOf(128), sender.handleDeviceResponse(c))
        // An ACK to block 0 returns nothing: the sender waits for the next 'C' before its first
        // data frame.
        assertNull(sender.handleDeviceResponse(ack))
        assertFrame(1, data.copyOf(128), sender.handleDeviceResponse(c))
        val tail = data.copyOfRange(128, 200) + ByteArray(56) { 0x1A }
        assertFrame(2, tail, sender.handleDeviceResponse(ack))
        assertArrayEquals(bytes(0x04), sender.handleDeviceResponse(ack))
        // After the EOT is acknowledged, a 'C' draws the empty block 0 that closes the session,
        // and only the ACK to it completes the transfer.
        assertFrame(0, ByteArray(128), sender.handleDeviceResponse(c))
        assertFalse(sender.isTransferCompleted)
        assertNull(sender.handleDeviceResponse(ack))
        assertTrue(sender.isTransferCompleted)
        assertEquals(listOf(0.5f, 1f), progress)

        // A device may answer the EOT with ACK+'C' in one reply: the end block follows at once.
        val other = YModemManager()
        other.setFileData(ByteArray(10))
        listOf(c, ack, c).forEach { other.handleDeviceResponse(it) }
        assertArrayEquals(bytes(0x04), other.handleDeviceResponse(ack))
        assertFrame(0, ByteArray(128), other.handleDeviceResponse(bytes(0x06, 0x43)))
        assertNull(other.handleDeviceResponse(ack))
        assertTrue(other.isTransferCompleted)
    }

    @Test
    fun yModemResendsAFrameThreeTimesThenStartsOver() {
        val sender = YModemManager()
        sender.setFileData(ByteArray(10) { 7 })
        sender.handleDeviceResponse(c)
        sender.handleDeviceResponse(ack)
        val first = sender.handleDeviceResponse(c)
        // Each of three NAKs resends the same frame. The fourth NAK returns nothing, and the next
        // 'C' restarts from block 0 with the header.
        repeat(3) { assertArrayEquals(first, sender.handleDeviceResponse(nak)) }
        assertNull(sender.handleDeviceResponse(nak))
        assertFrame(0, "preview.bin\u000010\u0000".toByteArray().copyOf(128), sender.handleDeviceResponse(c))
    }
}
