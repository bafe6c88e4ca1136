/*
 * STAND-IN for the Bluetooth LE display device, which these machines lack; it is not the
 * device's firmware. It lives on Robolectric's Bluetooth shadows: it advertises under its name
 * through the LE scanner, offers service fff0 (write fff2, notify fff1 with its CCCD), and sits
 * between BleConnection's GATT callback and the shadow GATT, so that it sees every byte the app
 * writes and answers through the app's onCharacteristicChanged. It answers "bbb" with the
 * bootloader line (in two notifications), takes the theme byte and then receives a YModem
 * transfer for real: 'C' (from 3 s after the theme byte), 128-byte SOH frames checked by number
 * and CRC16 (ACK, or NAK on a bad one), EOT (ACK, then 'C'), and the closing empty block 0; other
 * writes between frames are dropped. A device made with responsive = false, or set so, never
 * answers; one set to refuseNextFile answers the next block 0 with its failure line; dropLink
 * drops the link as a device going out of range does.
 */
package com.example.yhteach.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class DisplayDeviceStandIn(name: String?, address: String, var responsive: Boolean = true) {
    var refuseNextFile = false
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val textsReceived = mutableListOf<String>()
    var theme: Byte? = null
        private set
    var fileName: String? = null
        private set
    var fileBytes: ByteArray? = null
        private set
    var naks = 0
        private set
    /** Whether an app's GATT client holds the link to this device. */
    val isLinked: Boolean
        get() = gatt?.let { shadowOf(it).isConnected } == true

    private val handler = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(
        uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val notify = BluetoothGattCharacteristic(
        uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
    )
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val buffer = ByteArrayOutputStream()
    private val file = ByteArrayOutputStream()
    private var fileSize = 0
    private var expectedBlock = -1 // -1: no transfer, 0: waiting for block 0, then data blocks
    private var ended = false

    init {
        notify.addDescriptor(
            BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected ->
            gatt = connected
            shadowOf(connected).addDiscoverableService(service)
            shadowOf(connected).allowCharacteristicNotification(notify)
            handler.post { attach(connected) }
        }
    }

    /** Puts the device in range of the default adapter's LE scanner, with Bluetooth on. */
    fun putInRange(): DisplayDeviceStandIn {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
        return this
    }

    private fun attach(connected: BluetoothGatt) {
        val appCallback = shadowOf(connected).gattCallback
        app = appCallback
        shadowOf(connected).setGattCallback(object : BluetoothGattCallback() {
            // A device's link changes reach the app later, as on a phone, not inside the call.
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                handler.post { appCallback.onConnectionStateChange(g, status, state) }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
                appCallback.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) =
                appCallback.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                appCallback.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value.copyOf()
                appCallback.onCharacteristicWrite(g, c, status)
                handler.post { receive(bytes) }
            }
        })
        shadowOf(connected).notifyConnection(device.address)
    }

    fun dropLink() = shadowOf(gatt!!).notifyDisconnection(device.address)

    private fun answer(bytes: ByteArray) {
        handler.post { app?.onCharacteristicChanged(gatt!!, notify, bytes) }
    }

    private fun receive(bytes: ByteArray) {
        if (!responsive) return
        if (expectedBlock < 0) {
            val text = String(bytes)
            textsReceived += text
            if (text == "bbb") {
                answer("waiting 1 to update MCU,".toByteArray())
                answer("2 to update SPI FLASH!".toByteArray())
            } else if (bytes.size == 1 && bytes[0] in 0x34..0x37) {
                theme = bytes[0]
                expectedBlock = 0
                ended = false
                handler.postDelayed({ requestStart() }, 3000)
            }
            return
        }
        if (buffer.size() == 0 && bytes[0] != SOH && bytes[0] != EOT) return
        buffer.write(bytes)
        val data = buffer.toByteArray()
        if (data[0] == EOT) {
            buffer.reset()
            ended = true
            answer(byteArrayOf(ACK))
            answer(byteArrayOf(C))
        } else if (data.size >= FRAME) {
            buffer.reset()
            buffer.write(data, FRAME, data.size - FRAME)
            frame(data.copyOf(FRAME))
        }
    }

    private fun frame(frame: ByteArray) {
        val payload = frame.copyOfRange(3, 131)
        val crc = ((frame[131].toInt() and 0xFF) shl 8) or (frame[132].toInt() and 0xFF)
        val block = frame[1].toInt() and 0xFF
        if (frame[0] != SOH || (frame[2].toInt() and 0xFF) != 255 - block || crc != crc16(payload) ||
            block != (expectedBlock and 0xFF) && !(ended && block == 0)
        ) {
            naks++
            answer(byteArrayOf(NAK))
            return
        }
        when {
            ended -> {
                fileBytes = file.toByteArray().copyOf(fileSize)
                expectedBlock = -1
                answer(byteArrayOf(ACK))
            }
            expectedBlock == 0 && refuseNextFile -> {
                refuseNextFile = false
                expectedBlock = -1
                answer("Failed to receive the file!".toByteArray())
            }
            expectedBlock == 0 -> {
                val fields = String(payload, Charsets.ISO_8859_1).split('\u0000')
                fileName = fields[0]
                fileSize = fields[1].trim().toInt()
                file.reset()
                expectedBlock = 1
                answer(byteArrayOf(ACK))
                answer(byteArrayOf(C))
            }
            else -> {
                file.write(payload)
                expectedBlock++
                answer(byteArrayOf(ACK))
            }
        }
    }

    /**
     * Sends 'C' each second until block 0 comes, as a YModem receiver does; the first one comes 3 s
     * after the theme byte, once the app's 2 s wait for the switch is over.
     */
    private fun requestStart() {
        if (expectedBlock != 0) return
        answer(byteArrayOf(C))
        handler.postDelayed({ if (expectedBlock == 0) requestStart() }, 1000)
    }

    companion object {
        private const val SOH: Byte = 0x01
        private const val EOT: Byte = 0x04
        private const val ACK: Byte = 0x06
        private const val NAK: Byte = 0x15
        private const val C: Byte = 0x43
        private const val FRAME = 133

        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

        /** CRC-16/XMODEM: polynomial 0x1021, start 0. */
        fun crc16(data: ByteArray): Int {
            var crc = 0
            for (byte in data) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }
    }
}
