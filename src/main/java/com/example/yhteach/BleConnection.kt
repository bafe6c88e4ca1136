/*
 * Manages one Bluetooth LE link to a peripheral that offers service fff0, and checks that the
 * peripheral answers a probe command in the expected way. A connect call opens a GATT client, and
 * the link-up callback asks for a bigger MTU and for service discovery. Discovery finds the write
 * characteristic (fff2) and the notify characteristic (fff1), then writes the notify descriptor;
 * once that write succeeds, validateDevice sends "bbb" up to three times. Notification fragments
 * build up in a shared text buffer until a terminator arrives, and processReceivedData then
 * matches the whole message against the expected reply. A dropped link clears the characteristics
 * and reconnects through the same client, and the StateFlows carry connection and validation state
 * to observers.
 */
package com.example.yhteach

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import java.nio.charset.Charset
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds at most one BluetoothGatt client at a time; each of the callback slots below keeps one
 * function, and a later setter replaces the earlier one.
 */
class BleConnection(private val context: Context) {
    // 基础连接相关
    private var gatt: BluetoothGatt? = null
    /**
     * Set by findCharacteristics and set to null by cleanup; while it is null, sendData, writeData
     * and sendBytes only log and send nothing.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Usually holds the raw bytes of the latest notification, but after a full message is put
     * together it holds that whole message encoded again as UTF-8.
     */
    private val _lastReceivedData = MutableStateFlow<ByteArray?>(null)
    private val _isConnected = MutableStateFlow(false)

    // 连接状态
    private val _isValidating = MutableStateFlow(false)

    /**
     * Goes true when validateDevice starts and false on a match, after the third failed attempt,
     * or on cancelValidation.
     */
    val isValidating: StateFlow<Boolean> = _isValidating

    private val _isDeviceValid = MutableStateFlow(false)

    /**
     * Reset to false at the start of each validation; only processReceivedData sets it true, and
     * only while a validation is running.
     */
    val isDeviceValid: StateFlow<Boolean> = _isDeviceValid

    // 数据回调
    private var dataCallback: ((ByteArray) -> Unit)? = null
    /**
     * Replaced on every connect and called on the main thread with each link change, so it also
     * fires for drops and automatic reconnects.
     */
    private var connectCallback: ((Boolean) -> Unit)? = null
    /**
     * The usable payload per write is this value minus 3, so before any MTU exchange writeData
     * cuts data into 17-byte chunks.
     */
    private var currentMtu: Int = 20
    private var scanResultCallback: ((List<BluetoothDevice>) -> Unit)? = null
    private var isScanning = false
    /**
     * A set, so repeated advertisements from the same device don't make the reported list longer.
     */
    private val scannedDevices = mutableSetOf<BluetoothDevice>()
    /**
     * This can be null on hardware without Bluetooth; startScan and stopScan then do nothing.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    // 蓝牙UUID常量
    private val writeCharacteristicUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    private val notifyCharacteristicUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    /**
     * Written in the 128-bit Bluetooth base UUID form of the short ids fff0, fff1 and fff2.
     */
    private val serviceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    // 公开的状态流
    val isConnected: StateFlow<Boolean> = _isConnected
    val lastReceivedData: StateFlow<ByteArray?> = _lastReceivedData

    // 客户端特征配置描述符UUID
    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor; writing the
         * enable-notification value to it makes the peripheral start sending notifications.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    // 接收数据缓冲区
    private val receivedDataBuffer = StringBuilder()
    /**
     * Set true only when every validation attempt ends without a match, and set false again by
     * resetInvalidDeviceAlert or by the next validation.
     */
    private val _showInvalidDeviceAlert = MutableStateFlow(false)
    val showInvalidDeviceAlert: StateFlow<Boolean> = _showInvalidDeviceAlert

    // 重试相关常量
    private val maxValidationAttempts = 3
    private var validationJob: Job? = null
    private var validationAttempts = 0

    // GATT回调
    private val gattCallback = object : BluetoothGattCallback() {
        // Runs on a Bluetooth binder thread. Only newState is checked, and status is logged but
        // has no effect on the path taken.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d("BleConnection", "连接状态改变: status=$status, newState=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d("BleConnection", "✅ 已连接到设备")
                    // The MTU request and the discovery below are both issued here; onMtuChanged
                    // starts discovery again when the exchange finishes.
                    gatt.requestMtu(512) // 请求更大的MTU
                    // The flow update and the caller's callback are posted to the main thread so
                    // that observers get them there.
                    CoroutineScope(Dispatchers.Main).launch {
                        _isConnected.value = true
                        connectCallback?.invoke(true)
                    }
                    gatt.discoverServices() // 开始发现服务
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d("BleConnection", "❌ 设备已断开连接")
                    CoroutineScope(Dispatchers.Main).launch {
                        _isConnected.value = false
                        connectCallback?.invoke(false)
                    }
                    // A check cut off by the drop starts again once the link is back.
                    cancelValidation()
                    // The caller's data callback stays for the link that reconnect brings back.
                    val callback = dataCallback
                    cleanup()
                    // The gatt field survives cleanup, so reconnect first tries connect() on the
                    // same client. If that is refused, its fallback calls disconnect(), which
                    // clears dataCallback again; the restore on the next line runs afterwards, so
                    // it still takes effect.
                    reconnect()
                    dataCallback = callback
                }
            }
        }

        // Can arrive more than once per link. Each success runs findCharacteristics again, which
        // writes the descriptor again and so starts validation again.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BleConnection", "✅ 服务发现成功")
                findCharacteristics(gatt)
                CoroutineScope(Dispatchers.Main).launch {
                    _isConnected.value = true
                }
            } else {
                Log.e("BleConnection", "❌ 服务发现失败: $status")
                CoroutineScope(Dispatchers.Main).launch {
                    _isConnected.value = false
                }
            }
        }

        // Older platform form of the notification callback. On Android 13 and later the stack
        // calls the three-argument form below, so each notification goes through one of the two,
        // never both.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val data = characteristic.value
            _lastReceivedData.value = data
            // The raw fragment goes to listeners before any buffering, so dataCallback also sees
            // single-byte replies and parts of messages.
            dataCallback?.invoke(data)

            // 将收到的数据转换为字符串并拼接
            val receivedString = String(data, Charset.forName("UTF-8"))
            Log.d("BleConnection", "收到原始数据: ${data.joinToString("") { "%02X".format(it) }}")
            Log.d("BleConnection", "收到数据片段: '$receivedString'")

            // 检查是否是单个字符的特殊响应
            if (data.size == 1) {
                when {
                    data[0] == 'C'.code.toByte() -> Log.d("BleConnection", "收到 'C' 字符")
                    data[0] == 0x06.toByte() -> Log.d("BleConnection", "收到 ACK")
                    data[0] == 0x15.toByte() -> Log.d("BleConnection", "收到 NAK")
                    else -> Log.d("BleConnection", "收到未知单字符: ${"%02X".format(data[0])}")
                }
                return
            }

            // 将新数据追加到缓冲区
            receivedDataBuffer.append(receivedString)

            // 检查是否收到完整的命令响应（以感叹号结尾或包含FLASH!）
            when {
                // A message ends when this fragment ends in '!' or when the buffer holds "FLASH!"
                // anywhere. For example, "...SPI " followed by "FLASH!" completes on the second
                // fragment; the buffer is then processed and emptied.
                receivedString.endsWith("!") || receivedDataBuffer.toString().contains("FLASH!") -> {
                    // 获取完整消息并处理
                    val completeMessage = receivedDataBuffer.toString()
                    Log.d("BleConnection", "完整消息: '$completeMessage'")
                    processReceivedData(completeMessage)
                    // 清空缓冲区
                    receivedDataBuffer.clear()
                }
            }
        }

        // Unlike the older form above, this one drops only a lone 'C'. Other single bytes, such as
        // 0x06, are added to the buffer as text.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            _lastReceivedData.value = value
            dataCallback?.invoke(value)
            // 将字节数组转换为UTF8字符串
            val utf8String = String(value, Charsets.UTF_8)
            Log.d("BleConnection", "收到数据片段: '$utf8String'")

            // 检查是否是单个字符的特殊响应
            if (value.size == 1) {
                when (value[0]) {
                    'C'.code.toByte() -> {
                        Log.d("BleConnection", "收到 'C' 字符")
                        return
                    }
                }
            }

            receivedDataBuffer.append(utf8String)

            // 检查是否收到完整的命令响应
            when {
                // 有任一成功就传递完整消息
                utf8String.endsWith("!") || receivedDataBuffer.toString().contains("FLASH!") -> {

                    val completeMessage = receivedDataBuffer.toString()
                    Log.d("BleConnection", "完整消息: '$completeMessage'")
                    processReceivedData(completeMessage)
                    receivedDataBuffer.clear()
                }
            }
        }

        // Only logs the result; no send path waits for this confirmation before its next write.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BleConnection", "✅ 发送数据成功")
            } else {
                Log.e("BleConnection", "❌ 发送数据失败: $status")
            }
        }

        // The only descriptor this class writes is the notification CCCD, so success here means
        // notifications are on and the device can be probed.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BleConnection", "✅ 通知描述符写入成功")
                // 启用通知后发送验证命令
                validateDevice()
            } else {
                Log.e("BleConnection", "❌ 通知描述符写入失败: $status")
            }
        }

        // On failure the previous MTU stays in use (20 at first), and discovery is run again in
        // either case.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentMtu = mtu
                // For example, a granted MTU of 512 leaves 509 bytes for each write.
                Log.d("BleConnection", "MTU更新成功: $mtu (实际可用: ${mtu-3} 字节)")
            } else {
                Log.e("BleConnection", "MTU更新失败: $status")
            }
            // MTU更新后重新发现服务
            gatt.discoverServices()
        }
    }

    // 扫描回调
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Each result, including repeats, sends a fresh copy of the whole device list to the
            // callback.
            result.device?.let { device ->
                scannedDevices.add(device)
                scanResultCallback?.invoke(scannedDevices.toList())
            }
        }
    }

    /**
     * Passing false for autoConnect makes a direct connection attempt. The outcome arrives later
     * through gattCallback, not through a return value.
     */
    fun connect(device: BluetoothDevice, callback: (Boolean) -> Unit = {}) {
        Log.d("BleConnection", "Attempting to connect to device: ${device.address}")
        connectCallback = callback
        CoroutineScope(Dispatchers.Main).launch {
            _isConnected.value = false
        }
        // A client left from an earlier device is released first: phones hold only a few.
        gatt?.close()
        // Before this point isConnected has been queued to false, so observers don't see the
        // previous device as connected.
        gatt = device.connectGatt(context, false, gattCallback)
    }

    private fun findCharacteristics(gatt: BluetoothGatt) {
        // Each missing piece is logged and ends only its own branch; for example, the write
        // characteristic is still kept when the notify characteristic is absent.
        gatt.getService(serviceUUID)?.let { service ->
            Log.d("BleConnection", "找到服务: ${service.uuid}")

            // 寻找写特征
            writeCharacteristic = service.getCharacteristic(writeCharacteristicUUID)
            writeCharacteristic?.let {
                Log.d("BleConnection", "✅ 找到写特征: ${it.uuid}")
            } ?: Log.e("BleConnection", "❌ 未找到写特征")

            // 寻找通知特征
            notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUUID)
            notifyCharacteristic?.let { characteristic ->
                Log.d("BleConnection", "找到通知特征，正在启用...")
                // This only turns on local delivery of notifications; the descriptor write below
                // is what asks the peripheral to send them.
                if (gatt.setCharacteristicNotification(characteristic, true)) {
                    Log.d("BleConnection", "通知特征设置成功，正在配置描述符...")
                    val descriptor = characteristic.getDescriptor(CCCD_UUID)
                    if (descriptor != null) {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        // This only queues the write. The result arrives in onDescriptorWrite,
                        // which is what starts validation.
                        val writeResult = gatt.writeDescriptor(descriptor)
                        Log.d("BleConnection", if (writeResult) "✅ 描述符写入请求成功" else "❌ 描述符写入请求失败")
                    } else {
                        Log.e("BleConnection", "❌ 未找到CCCD描述符")
                    }
                } else {
                    Log.e("BleConnection", "❌ 通知特征设置失败")
                }
            } ?: Log.e("BleConnection", "❌ 未找到通知特征")
        } ?: Log.e("BleConnection", "❌ 未找到服务")
    }

    // 处理接收到的数据
    private fun processReceivedData(data: String) {
        // 更新最后接收的数据
        _lastReceivedData.value = data.toByteArray(Charset.forName("UTF-8"))

        // 验证过程中的处理
        if (_isValidating.value) {
            Log.d("BleConnection", "验证中，收到完整消息: '$data'")
            // 检查是否包含目标字符串
            if (data.contains("waiting 1 to update MCU,2 to update SPI FLASH!")) {
                Log.d("BleConnection", "✅ 找到匹配字符串，验证成功！")
                _isDeviceValid.value = true
                _isValidating.value = false
                // 取消验证任务
                validationJob?.cancel()
            }
        }
    }

    // 设备验证流程
    private fun validateDevice() {
        Log.d("BleConnection", "开始设备验证流程")
        _isValidating.value = true
        _isDeviceValid.value = false
        _showInvalidDeviceAlert.value = false
        validationAttempts = 0

        // 启动验证任务
        // Services are discovered twice (after connecting and after the MTU change), so a check
        // already running gives way to this one.
        validationJob?.cancel()
        validationJob = CoroutineScope(Dispatchers.Main).launch {
            // This is checked again before each attempt, so a match that arrives during a pause
            // also stops further sends.
            while (validationAttempts < maxValidationAttempts && !_isDeviceValid.value) {
                validationAttempts++
                Log.d("BleConnection", "🔄 发送验证命令 bbb，尝试 #$validationAttempts")
                sendData("bbb")
                delay(2000) // 等待2秒

                if (_isDeviceValid.value) {
                    Log.d("BleConnection", "✅ 验证成功")
                    break
                } else if (validationAttempts < maxValidationAttempts) {
                    Log.d("BleConnection", "准备下一次尝试...")
                    delay(1000) // 尝试间隔1秒
                } else {
                    Log.d("BleConnection", "❌ 验证超时，验证失败")
                    // 验证失败，显示提示框
                    _showInvalidDeviceAlert.value = true
                    _isValidating.value = false
                }
            }
        }
    }

    // 取消验证
    fun cancelValidation() {
        validationJob?.cancel()
        validationJob = null
        _isValidating.value = false
    }

    // 发送字符串数据
    fun sendData(data: String) {
        Log.d("BleConnection", "发送数据: '$data'")
        writeCharacteristic?.let { characteristic ->
            characteristic.value = data.toByteArray(Charset.forName("UTF-8"))
            val success = gatt?.writeCharacteristic(characteristic)
            Log.d("BleConnection", if (success == true) "✅ 数据发送成功" else "❌ 数据发送失败")
        } ?: Log.e("BleConnection", "❌ 写入特征未找到")
    }

    // 清理特征和数据回调
    private fun cleanup() {
        writeCharacteristic = null
        notifyCharacteristic = null
        dataCallback = null
    }

    // 断开连接
    fun disconnect() {
        Log.d("BleConnection", "Disconnecting...")
        CoroutineScope(Dispatchers.Main).launch {
            _isConnected.value = false
        }
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        cleanup()
    }

    /**
     * The guard makes a second call while a scan is running do nothing, and keeps the first
     * callback. Passing null as the filter list means every advertising device is reported.
     */
    fun startScan(callback: (List<BluetoothDevice>) -> Unit) {
        if (isScanning) return

        isScanning = true
        scannedDevices.clear()
        scanResultCallback = callback

        val scanner = bluetoothAdapter?.bluetoothLeScanner
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scanner?.startScan(null, settings, scanCallback)
    }

    /**
     * Clears the callback first, so any results that arrive before the scanner stops are stored
     * but not reported.
     */
    fun stopScan() {
        if (!isScanning) return

        isScanning = false
        scanResultCallback = null

        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Blocks the calling thread: it sleeps 50 ms after every chunk attempt. With the default MTU a
     * 40-byte array goes out as chunks of 17, 17 and 6 bytes.
     */
    fun writeData(data: ByteArray) {
        if (writeCharacteristic == null) {
            Log.e("BleConnection", "❌ 写特征未初始化")
            return
        }
        if (!_isConnected.value) {
            Log.e("BleConnection", "❌ 设备未连接")
            return
        }
        try {
            val maxPacketSize = currentMtu - 3 // 考虑协议开销

            if (data.size > maxPacketSize) {
                Log.d("BleConnection", "数据大小(${data.size})超过MTU限制(${maxPacketSize})，进行分片发送")
                // 分片发送
                var offset = 0
                // A chunk that the stack refuses (its last write still pending) is sent again, until
                // it goes or the link's characteristics are gone.
                while (offset < data.size && writeCharacteristic != null) {
                    // The last chunk is shorter: its size is whatever remains after offset, so
                    // copyOfRange never reads past the end of the array.
                    val chunkSize = minOf(maxPacketSize, data.size - offset)
                    val chunk = data.copyOfRange(offset, offset + chunkSize)
                    writeCharacteristic?.let { characteristic ->
                        characteristic.value = chunk
                        if (gatt?.writeCharacteristic(characteristic) == true) {
                            Log.d("BleConnection", "✅ 分片数据发送成功: ${offset + chunkSize}/${data.size}")
                            offset += chunkSize
                        } else {
                            Log.e("BleConnection", "❌ 分片数据发送失败")
                        }
                    }
                    // The sleep also runs after a refused write, which sets the pace of retries at
                    // the same offset.
                    Thread.sleep(50) // 分片间短暂延迟
                }
            } else {
                // 直接发送
                writeCharacteristic?.let { characteristic ->
                    characteristic.value = data
                    if (gatt?.writeCharacteristic(characteristic) == true) {
                        Log.d("BleConnection", "✅ 数据发送成功")
                    } else {
                        Log.e("BleConnection", "❌ 数据发送失败")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("BleConnection", "❌ 写数据异常", e)
        }
    }


    /**
     * Replaces any earlier callback; a drop and its automatic reconnect keep it in place.
     */
    fun setDataCallback(callback: (ByteArray) -> Unit) {
        dataCallback = callback
    }

    // 重连
    fun reconnect() {
        Log.d("BleConnection", "Attempting to reconnect...")
        gatt?.let { bluetoothGatt ->
            try {
                val result = bluetoothGatt.connect()
                Log.d("BleConnection", if (result) "重连请求成功" else "重连请求失败")

                // 如果重连失败，尝试重新连接设备
                if (!result) {
                    val device = bluetoothGatt.device
                    disconnect() // 先断开现有连接
                    gatt = device.connectGatt(context, false, gattCallback)
                }
            } catch (e: Exception) {
                Log.e("BleConnection", "重连异常", e)
                CoroutineScope(Dispatchers.Main).launch {
                    _isConnected.value = false
                }
            }
        } ?: run {
            Log.e("BleConnection", "无法重连：GATT 为空")
            CoroutineScope(Dispatchers.Main).launch {
                _isConnected.value = false
            }
        }
    }

    // 检查连接状态
    fun checkConnectionState() {
        Log.d("BleConnection", "Checking connection state...")
        gatt?.let { bluetoothGatt ->
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val connected = when (bluetoothManager.getConnectionState(bluetoothGatt.device, BluetoothProfile.GATT)) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.d("BleConnection", "Device is connected")
                        // 检查必要的特征是否都已初始化，未初始化则重新发现服务
                        if (areCharacteristicsInitialized()) {
                            true
                        } else {
                            bluetoothGatt.discoverServices()
                            false
                        }
                    }
                    else -> false
                }

                // Any result other than fully connected also calls reconnect, including the case
                // where discovery was just started above.
                CoroutineScope(Dispatchers.Main).launch {
                    _isConnected.value = connected
                    if (!connected) {
                        reconnect()
                    }
                }
            } catch (e: Exception) {
                Log.e("BleConnection", "检查连接状态失败", e)
                CoroutineScope(Dispatchers.Main).launch {
                    _isConnected.value = false
                }
            }
        } ?: run {
            Log.d("BleConnection", "No GATT connection available")
            CoroutineScope(Dispatchers.Main).launch {
                _isConnected.value = false
            }
        }
    }

    /**
     * Both must be present; a link that has only one of them is treated as not ready.
     */
    private fun areCharacteristicsInitialized(): Boolean {
        return writeCharacteristic != null && notifyCharacteristic != null
    }

    // 更新最后接收的数据
    fun updateLastReceivedData(data: ByteArray?) {
        _lastReceivedData.value = data
    }

    // 获取最后接收的数据
    fun getLastReceivedData(): ByteArray? = _lastReceivedData.value

    /**
     * Unlike writeData, this checks neither the MTU nor isConnected, and sends the whole array in
     * one write. The return inside the lambdas leaves sendBytes itself when the data is empty.
     */
    fun sendBytes(data: ByteArray) {
        try {
            writeCharacteristic?.let { characteristic ->
                gatt?.let { gattConnection ->
                    if (data.isEmpty()) {
                        Log.e("BleConnection", "❌ 发送数据为空")
                        return
                    }
                    characteristic.value = data
                    gattConnection.writeCharacteristic(characteristic)
                    Log.d("BleConnection", "✅ 数据发送成功")
                }
            }
        } catch (e: Exception) {
            Log.e("BleConnection", "❌ 写数据异常", e)
        }
    }

    // 重置无效设备弹框状态
    fun resetInvalidDeviceAlert() {
        // Only hides the alert; it does not start a new validation.
        _showInvalidDeviceAlert.value = false
    }
}
