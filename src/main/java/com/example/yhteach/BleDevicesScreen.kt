/*
 * Lists nearby Bluetooth LE devices whose names mark them as supported, and lets the user connect
 * to one, moving on to the device settings screen once the connection is both open and validated.
 * BleDevicesScreen keeps the device list and scanning flag as local Compose state and starts a
 * scan through the passed BleConnection when Bluetooth is on. It reads that object's connection,
 * validation and alert flows to drive navigation and dialogs. Every scan started here is given
 * filterDevices as its callback, so each list BleConnection reports replaces the shown list after
 * filtering by name prefix. DeviceItem draws one row whose row tap and Connect button share one
 * handler, and AnimatedScanButton toggles the scan and shows a pulsing dot while scanning.
 */
package com.example.yhteach

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import com.example.yhteach.components.TopBar

// 以 NB- 开头且长度为 15 的设备名显示为 SX Link2
private fun convertDeviceName(originalName: String): String {
    // For example "NB-0123456789AB" (3 + 12 = 15 characters) becomes "SX Link2", while "NB-12" is
    // too short and keeps its own name; only the displayed text changes, because filterDevices
    // still tests the raw name.
    return if (originalName.startsWith("NB-") && originalName.length == 15) {
        "SX Link2"
    } else {
        originalName
    }
}

/**
 * Screen entry point; its local state lives only while the screen is composed, while connection
 * and validation state are read from bleConnection.
 */
@Composable
fun BleDevicesScreen(navController: NavController, bleConnection: BleConnection) {
    // Holds only the filtered result and is replaced wholesale each time filterDevices runs rather
    // than appended to, so the list mirrors the latest set BleConnection hands to the callback.
    var devices by remember { mutableStateOf(listOf<BluetoothDevice>()) }
    var showBluetoothDialog by remember { mutableStateOf(false) }
    // Not read back from BleConnection, so every place here that starts or stops a scan also sets
    // this flag to keep the button label and dot in step.
    var isScanning by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // remember keeps one BluetoothManager across recompositions instead of asking the system again
    // on each one.
    val bluetoothManager = remember { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }

    // 连接与验证状态
    val isConnected by bleConnection.isConnected.collectAsState()
    val isValidating by bleConnection.isValidating.collectAsState()
    val isDeviceValid by bleConnection.isDeviceValid.collectAsState()
    val showInvalidDeviceAlert by bleConnection.showInvalidDeviceAlert.collectAsState()

    // 过滤设备的函数
    val filterDevices: (List<BluetoothDevice>) -> Unit = { newDevices ->
        devices = newDevices.filter { device ->
            val deviceName = device.name ?: ""
            // A device with no name becomes "" and is dropped; both "NB-" names (before renaming
            // for display) and any name beginning with "SX" pass.
            deviceName.startsWith("NB-") || deviceName.startsWith("SX")
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition; with Bluetooth off no
    // scan starts and only the dialog appears, and returning from the settings page does not rerun
    // this block (the resume effect below takes that return).
    LaunchedEffect(Unit) {
        if (!bluetoothManager.adapter?.isEnabled!!) {
            showBluetoothDialog = true
        } else {
            // 使用过滤函数开始扫描
            bleConnection.startScan(filterDevices)
            isScanning = true
        }
    }

    // Coming back from the Bluetooth settings with Bluetooth on closes the dialog and scans.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (showBluetoothDialog && bluetoothManager.adapter?.isEnabled == true) {
            showBluetoothDialog = false
            bleConnection.startScan(filterDevices)
            isScanning = true
        }
    }

    // 监听 isDeviceValid 和 isConnected，进行导航
    LaunchedEffect(isDeviceValid, isConnected) {
        // Both flags must be true, so a connected but not yet validated device stays here. popUpTo
        // with inclusive removes "bleDevices" from the back stack, so Back from settings skips
        // this list, and leaving composition triggers the onDispose below.
        if (isDeviceValid && isConnected) {
            Log.d("BleDevicesScreen", "设备验证成功且已连接，准备导航到设置页面")
            navController.navigate("deviceSettings") {
                popUpTo("bleDevices") { inclusive = true }
            }
        }
    }

    // 在组件销毁时停止扫描
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition, including after the navigation above, so a scan
        // started here does not keep running behind the next screen.
        onDispose {
            bleConnection.stopScan()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图片
        Image(
            painter = painterResource(id = R.drawable.puremax),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop  // 保持图片比例并填充整个区域
            ,alpha = 0.3f  // 设置透明度为 0.3
        )

        // The list takes weight(1f), i.e. all height left between the scan button and the version
        // label, which keeps the label at the bottom even when the list is empty or long.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            TopBar()

            // 扫描按钮
            AnimatedScanButton(
                isScanning = isScanning,
                onClick = {
                    if (isScanning) {
                        // Stopping leaves the current list as last reported; it is not cleared
                        // until the next scan's callback replaces it.
                        bleConnection.stopScan()
                        isScanning = false
                    } else {
                        // 使用过滤函数开始扫描
                        bleConnection.startScan(filterDevices)
                        isScanning = true
                    }
                },
                modifier = Modifier.padding(
                    vertical = 16.dp    // 调整垂直padding
                )
            )

            // 设备列表
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                content = {
                    items(devices) { device ->
                        DeviceItem(
                            device = device,
                            onClick = {
                                // 停止扫描
                                bleConnection.stopScan()
                                isScanning = false

                                // 尝试连接设备
                                bleConnection.connect(device)
                            }
                        )
                    }
                }
            )

            // 版本号
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 16.dp, bottom = 16.dp)
            ) {
                Text(
                    text = "SXitools v1.1",
                    color = Color(0xFF898989),
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.BottomEnd)
                )
            }
        }
    }

    // 验证中的对话框
    if (isValidating) {
        // With an empty onDismissRequest and no buttons the user cannot close this dialog; it
        // disappears only when BleConnection sets isValidating back to false.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Validating Device") },
            text = { Text("Please wait while we validate your device...") },
            confirmButton = { }
        )
    }

    // 无效设备警告对话框
    if (showInvalidDeviceAlert) {
        // Tapping outside only clears the alert flag and keeps the connection, whereas OK also
        // cancels validation, disconnects and starts a fresh scan with the same filter, setting
        // isScanning so the button matches.
        AlertDialog(
            onDismissRequest = {
                bleConnection.resetInvalidDeviceAlert()
            },
            title = { Text("Invalid Device") },
            text = { Text("Sorry, your device is not in the allowed list. please contact your device administrator.") },
            confirmButton = {
                Button(
                    onClick = {
                        // 取消验证并断开连接
                        bleConnection.cancelValidation()
                        bleConnection.resetInvalidDeviceAlert()
                        bleConnection.disconnect()

                        // 重新开始扫描，使用过滤函数
                        bleConnection.startScan(filterDevices)
                        isScanning = true
                    }
                ) {
                    Text("OK")
                }
            }
        )
    }

    // Show a dialog if Bluetooth is not enabled.
    if (showBluetoothDialog) {
        // Tapping outside does nothing here; "Set up" opens the system Bluetooth settings and
        // leaves this dialog showing until the screen resumes with Bluetooth on, and Cancel hides
        // it and leaves the screen.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("Bluetooth Permission Required") },
            text = { Text("To use the app, you need to allow Bluetooth access in settings. Do you want to go now?") },
            confirmButton = {
                Button(
                    onClick = {
                        // Jump to the Bluetooth settings page
                        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF5DFF88),
                        contentColor = Color.Black
                    )
                ) {
                    Text("Set up")
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showBluetoothDialog = false
                        navController.popBackStack() // Back to previous page
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray
                    )
                ) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * Draws a divider above and below each row, so two neighbouring rows show two stacked 0.5 dp lines
 * between them; the row and its button both call the same onClick.
 */
@Composable
fun DeviceItem(device: BluetoothDevice, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Divider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = Color(0xFF898989)
        )

        Row(modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A null name falls back to the unknown_device string; otherwise the name goes
                // through convertDeviceName, so qualifying "NB-" devices read as "SX Link2" while
                // the address line below still tells them apart.
                Text(
                    text = device.name?.let { convertDeviceName(it) } ?: stringResource(R.string.unknown_device),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = device.address,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // 在文本和按钮之间添加分隔空间
            Spacer(modifier = Modifier.width(16.dp))

            // widthIn holds the button between 100 and 120 dp, and the name column with weight(1f)
            // takes whatever width remains after the 16 dp spacer and this button.
            Button(
                onClick = onClick,
                modifier = Modifier.widthIn(min = 100.dp, max = 120.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5DFF88),
                    contentColor = Color.Black
                )
            ) {
                // With maxLines 1 and Visible overflow, a tight width makes "Connect" draw past
                // its bounds instead of wrapping or ending in an ellipsis.
                Text(
                    "Connect",
                    maxLines = 1,
                    overflow = TextOverflow.Visible,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        Divider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = Color(0xFF898989)
        )
    }
}

/**
 * Stateless button: the caller owns isScanning and decides in onClick whether to start or stop,
 * and this only reflects the flag in its label and dot.
 */
@Composable
fun AnimatedScanButton(
    isScanning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 创建无限循环的闪烁动画
    val infiniteTransition = rememberInfiniteTransition(label = "")
    // Eases from 0.3 to 0.7 over 1000 ms and back again, a two-second pulse; the value is read
    // only by the dot shown while scanning.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = ""
    )

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth(0.66f) takes two thirds of the surrounding Box, whose Center alignment puts
        // the button in the middle, e.g. 264 dp wide centred in a 400 dp screen.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth(0.66f)  // 占据父容器宽度的2/3
                .height(48.dp),       // 设置按钮高度
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF5DFF88),
                contentColor = Color.Black  // 统一使用黑色文字
            )
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isScanning) stringResource(R.string.scan_stop) else stringResource(R.string.scan_start),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The indicator exists only while scanning: an 8 dp gap then a 20 dp white circle
                // whose alpha follows the pulse above.
                if (isScanning) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .background(
                                color = Color.White.copy(alpha = alpha),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
    }
}
