/*
 * Runs a Bluetooth LE scan and publishes its state for observers. startScan checks the adapter,
 * whether Bluetooth is enabled and the LE scanner in that order, and stops at the first one
 * missing after putting a message in errorMessage. The scan callback fills a Compose state list
 * with one entry per device address. isScanning guards both startScan and stopScan, so repeated
 * calls do nothing, and a failed scan sets it back to false so a new scan can start.
 */
package com.example.yhteach

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE管理器
 * 负责处理蓝牙扫描操作
 */
class BleManager(private val context: Context) {
    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    /**
     * Read again on each successful startScan; stopScan uses the scanner saved by the last start.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    
    // 扫描状态
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    
    // 扫描结果
    private val _scanResults = mutableStateListOf<ScanResult>()
    /**
     * The same observable list, typed as read-only, so composables reading it recompose when
     * results change.
     */
    val scanResults: List<ScanResult> = _scanResults
    
    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // 扫描回调
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // 检查是否已经存在相同设备
            val existingIndex = _scanResults.indexOfFirst { 
                // Devices are matched by address, so a device that advertises again replaces its
                // entry in place: a second result for the device at index 0 overwrites index 0
                // instead of being appended.
                it.device.address == result.device.address 
            }
            
            if (existingIndex == -1) {
                _scanResults.add(result)
            } else {
                // 更新现有设备信息
                _scanResults[existingIndex] = result
            }
        }
        
        override fun onScanFailed(errorCode: Int) {
            _errorMessage.value = "扫描失败: $errorCode"
            // Only the flag is reset here; the results found so far stay in the list.
            _isScanning.value = false
            Log.e("BleManager", "Scan failed with error: $errorCode")
        }
    }
    
    /**
     * 开始扫描
     */
    fun startScan() {
        try {
            if (_isScanning.value) return
            
            // 检查蓝牙是否可用
            if (bluetoothAdapter == null) {
                _errorMessage.value = "设备不支持蓝牙"
                return
            }
            
            if (!bluetoothAdapter.isEnabled) {
                _errorMessage.value = "蓝牙未启用"
                return
            }
            
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
            
            if (bluetoothLeScanner == null) {
                _errorMessage.value = "BLE扫描器不可用"
                return
            }
            
            // 清除之前的扫描结果
            _scanResults.clear()
            
            // 开始扫描
            bluetoothLeScanner?.startScan(scanCallback)
            // Set only after startScan returns; if it throws, the catch leaves the flag false.
            _isScanning.value = true
            Log.d("BleManager", "开始扫描")
        } catch (e: Exception) {
            _errorMessage.value = "启动扫描时出错: ${e.message}"
            Log.e("BleManager", "Error starting scan", e)
        }
    }
    
    /**
     * 停止扫描
     */
    fun stopScan() {
        try {
            if (!_isScanning.value) return
            
            // The same callback object is passed, since it is what identifies the scan to stop.
            bluetoothLeScanner?.stopScan(scanCallback)
            _isScanning.value = false
            Log.d("BleManager", "停止扫描")
        } catch (e: Exception) {
            _errorMessage.value = "停止扫描时出错: ${e.message}"
            Log.e("BleManager", "Error stopping scan", e)
        }
    }
    
    /**
     * 清除扫描结果
     */
    fun clearResults() {
        // Does not stop the scan, so new results keep arriving in the emptied list.
        _scanResults.clear()
    }
}
