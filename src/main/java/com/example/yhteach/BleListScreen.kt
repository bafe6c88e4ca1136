/*
 * Shows a Compose screen listing Bluetooth LE devices from a scan and connects to the row the user
 * taps. The button passes a callback to startScan, and each result replaces the list state. A tap
 * raises a modal dialog, calls connect, and navigates to the "verify" route only on a true result.
 * The scan is stopped when the screen leaves composition.
 */
package com.example.yhteach

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Device names are read here with no runtime permission check, so the Bluetooth permissions must
 * already be granted before this screen runs.
 */
@SuppressLint("MissingPermission")
@Composable
fun BleListScreen(navController: NavController, bleConnection: BleConnection) {
    var showLoading by remember { mutableStateOf(false) }
    // Each scan callback replaces this list instead of appending to it, so the rows match the last
    // list delivered, and an empty list clears them.
    var bleDevices by remember { mutableStateOf(emptyList<BluetoothDevice>()) }
    if (showLoading) {
        // Both dismiss and confirm are empty lambdas, so the dialog stays up until the connect
        // callback clears showLoading.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = {
                Text(
                    text = "기기 연결"
                )
            },
            text = {
                Text(
                    text = "기기와 연결 중입니다"
                )
            }
        )
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        Button(
            onClick = {
                bleConnection.startScan {
                    bleDevices = it
                }
            },
            modifier = Modifier.padding(16.dp)
        ) {
            Text("BLE 디바이스 스캔")
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            items(bleDevices) { device ->
                ListItem(
                    headlineContent = { Text(device.name ?: "Unknown Device") },
                    supportingContent = { Text(device.address) },
                    modifier = Modifier
                        .clickable {
                            // Set before connect so the dialog covers the list while the attempt
                            // runs.
                            showLoading = true
                            bleConnection.connect(device) { isConnected ->
                                showLoading = false
                                // On false only the dialog closes, and the user stays here to pick
                                // another device.
                                if (isConnected) {
                                    navController.navigate("verify")
                                }
                            }
                        }
                        .padding(horizontal = 16.dp)
                )
                Divider()
            }
        }
    }
    // Keyed on Unit, so stopScan runs once when the screen is disposed and not on each
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            bleConnection.stopScan()
        }
    }
}
//해당 BLE화면.
//ble를 스캔하고 연결을 시켜주는 화면이다.
// navController : 화면 이동, bleConnection : ble 스캔과 연결을 한다.
