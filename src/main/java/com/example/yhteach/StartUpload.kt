/*
 * Runs one upload of a prepared image to the BLE-connected board. It checks its input, sends a
 * one-byte theme selector, waits, then hands the bytes to YModemManager and routes each received
 * BLE packet into it. All state is caller-owned MutableState that the UI reads for progress,
 * timeout and the end dialog. A 10 s watchdog coroutine runs alongside and ends the session if no
 * progress has been reported; the run's end cancels it. After the callback is installed, the
 * transfer is driven by device responses and invoke returns without waiting for it to finish.
 */
package com.example.yhteach

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.example.yhteach.ymodem.YModemManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StartUpload(
    private val context: Context,
    private val bleConnection: BleConnection,
    private val ymodemManager: YModemManager,
    private val isUploading: MutableState<Boolean>,
    private val croppedBitmap: MutableState<Bitmap?>,
    private val fileData: MutableState<ByteArray?>,
    private val uploadProgress: MutableState<Float>,
    private val progressMessage: MutableState<String>,
    private val uploadTimeout: MutableState<Boolean>,
    private val navController: NavController,
    private val showSuccessDialog: MutableState<Boolean>,
    private val selectedTheme: MutableState<String>,
    private val lastResponseTime: MutableState<Long>,
    private val isTransferComplete: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Ignores repeat taps while a run is active.
        if (isUploading.value) return

        if (croppedBitmap.value == null || fileData.value == null) {
            Toast.makeText(context, context.getString(R.string.select_image_first), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Bắt đầu upload
        isUploading.value = true
        // These resets must happen before the watchdog starts, because it compares progressMessage
        // against the preparing text.
        uploadProgress.value = 0f
        progressMessage.value = context.getString(R.string.preparing)
        uploadTimeout.value = false

        // Timeout nếu không nhận phản hồi trong 10s
        val watchdog = scope.launch {
            // The 10 s is counted from launch and includes the 2 s wait below. Only the progress
            // handler changes the message, so a run that reports no progress within 10 s is torn
            // down.
            delay(10000)
            if (progressMessage.value == context.getString(R.string.preparing)) {
                uploadTimeout.value = true
                isUploading.value = false
                showSuccessDialog.value = true
                bleConnection.disconnect()
                navController.navigate("bleDevices") {
                    // Removing deviceSettings from the back stack means Back from the device list
                    // does not return to it.
                    popUpTo("deviceSettings") { inclusive = true }
                }
            }
        }

        // Gửi lệnh chọn theme đến board
        val themeCode = when (selectedTheme.value) {
            "THEME4" -> 0x35
            "THEME5" -> 0x36
            "THEME6" -> 0x37
            else -> 0x34
        }
        // Unrecognised themes fall back to 0x34; for example, "THEME5" sends 0x36.
        bleConnection.sendBytes(byteArrayOf(themeCode.toByte()))
        delay(2000)

        if (!uploadTimeout.value) {
            // Reset comes before setFileData so that state from an earlier transfer does not carry
            // over.
            ymodemManager.reset()
            ymodemManager.setFileData(fileData.value!!)
            ymodemManager.setProgressHandler { progress ->
                uploadProgress.value = progress
                // For example, a progress of 0.42 is shown as 42.
                progressMessage.value = context.getString(R.string.uploading_progress, (progress * 100).toInt())
            }

            bleConnection.setDataCallback { receivedData ->
                lastResponseTime.value = System.currentTimeMillis()
                // Decoded with the platform default charset only to search for the failure text.
                val responseText = String(receivedData)
                if (responseText.contains("Failed to receive the file")) {
                    // On this failure text the same dialog flag is raised as at the end of the
                    // transfer below, and uploading is cleared.
                    watchdog.cancel()
                    isTransferComplete.value = true
                    showSuccessDialog.value = true
                    isUploading.value = false
                } else {
                    val response = ymodemManager.handleDeviceResponse(receivedData)
                    // A null response means there is nothing to send back.
                    response?.let { bleConnection.writeData(it) }
                    if (ymodemManager.isTransferCompleted) {
                        watchdog.cancel()
                        isTransferComplete.value = true
                        showSuccessDialog.value = true
                        isUploading.value = false
                    }
                }
            }
        }
    }
}
