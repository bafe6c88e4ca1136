/*
 * The app's one activity: it makes the BleConnection that every screen shares, asks for the
 * Bluetooth permissions that the manifest declares, and hosts the navigation graph, which starts
 * at "home". "verify", where BleListScreen goes after connecting, is the device list screen,
 * which runs the device check and goes on to "deviceSettings".
 */
package com.example.yhteach

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    private lateinit var bleConnection: BleConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bleConnection = BleConnection(applicationContext)
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
            .launch(permissions)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "home") {
                    composable("home") { HomeScreen(navController) }
                    composable("bleDevices") { BleDevicesScreen(navController, bleConnection) }
                    composable("verify") { BleDevicesScreen(navController, bleConnection) }
                    composable("bleList") { BleListScreen(navController, bleConnection) }
                    composable("deviceSettings") { DeviceSettingsScreen(navController, bleConnection) }
                    composable("imageCropper/{uri}") { entry ->
                        ImageCropperScreen(navController, entry.arguments?.getString("uri").orEmpty())
                    }
                }
            }
        }
    }
}
