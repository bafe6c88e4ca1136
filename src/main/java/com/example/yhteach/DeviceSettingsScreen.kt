/*
 * Builds a three-step screen for sending an image to a connected device: choose a theme, pick and
 * crop a gallery image, then preview it and upload it. A picked image is copied into app-private
 * storage and its file URI is passed to the "imageCropper" route. The cropped bitmap comes back
 * through the saved state handle under "croppedImage", where it is copied into croppedBitmap and
 * converted to bytes in fileData. The upload button runs StartUpload with the screen's
 * mutable state holders, and the progress overlay and success dialog read those same holders. A
 * top-level helper packs a bitmap into big-endian RGB565 bytes.
 */
package com.example.yhteach

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.yhteach.components.TopBar
import com.example.yhteach.ymodem.YModemManager
import kotlinx.coroutines.launch

// 将 Bitmap 转换为 RGB565 格式的 ByteArray
fun convertToRGB565(bitmap: Bitmap): ByteArray? {
    // 检查位图是否已回收
    if (bitmap.isRecycled) {
        // getPixels on a recycled bitmap throws, so this case returns null early and the caller
        // sees the same "no data" result as for a failed conversion.
        Log.e("DeviceSettingsScreen", "尝试处理已回收的图片")
        return null
    }

    // Any exception during the read or the packing is caught below and turned into null rather
    // than propagated.
    return try {
        val width = bitmap.width
        val height = bitmap.height
        // One Int per pixel and, further down, exactly two output bytes per pixel. For example, a
        // 240x320 bitmap gives 76800 ints and 153600 bytes.
        val pixels = IntArray(width * height)
        // The stride equals width, so rows are packed with no padding and pixel (x, y) sits at
        // index y * width + x, which the loop below relies on.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val byteArray = ByteArray(width * height * 2)
        var index = 0

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                // Kotlin infix calls bind left to right, so this is ((pixel shr 16) and 0xFF) shr
                // 3. The alpha byte is dropped and only the top 5 red bits are kept, so red 0xFF
                // becomes 31. Green keeps 6 bits (0xFF gives 63) and blue keeps 5.
                val r = (pixel shr 16 and 0xFF shr 3)
                val g = (pixel shr 8 and 0xFF shr 2)
                val b = (pixel and 0xFF shr 3)
                // Bits are laid out as RRRRRGGGGGGBBBBB. White packs to 0xFFFF and pure red packs
                // to 0xF800.
                val rgb565 = (r shl 11) or (g shl 5) or b

                // RGB565格式，高字节在前
                byteArray[index++] = (rgb565 shr 8 and 0xFF).toByte()
                // For pure red 0xF800, the two writes store 0xF8 and then 0x00.
                byteArray[index++] = (rgb565 and 0xFF).toByte()
            }
        }
        // At this point index equals width * height * 2, so every byte of the array has been
        // written.
        byteArray
    } catch (e: Exception) {
        // The error is logged and null is returned, so the caller gets no partial buffer.
        Log.e("DeviceSettingsScreen", "转换RGB565失败", e)
        null
    }
}

/**
 * Lays out one step row: a badge image pinned to the start edge, overlaid on a centered column
 * that holds the title, the caller's content and, optionally, a dashed divider. isActive only
 * changes the title color between white and gray. It does not disable the content.
 */
@Composable
fun StepItem(
    step: Int,
    title: String,
    showConnector: Boolean = false,
    isActive: Boolean = true,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
    ) {
        // 步骤标记图标
        if (step != 3) {
            // Step 3 gets no badge here because PreviewAndUploadSection draws the step3 badge
            // beside its own upload button. The else branch is therefore reached only for step
            // values other than 1, 2 and 3, such as 4.
            Image(
                painter = painterResource(
                    id = when(step) {
                        1 -> R.drawable.step1
                        2 -> R.drawable.step2
                        else -> R.drawable.step3
                    }
                ),
                contentDescription = "Step $step",
                modifier = Modifier
                    .size(45.dp)
                    .padding(start = 8.dp)
                    .align(Alignment.CenterStart)
            )
        }

        // 主要内容和连接线
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The badge and this column share the same Box, so a wide title or wide content can
            // run under the badge at the start edge.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 标题文字
                Text(
                    text = title,
                    color = if (isActive) Color.White else Color.Gray,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                )

                // 步骤内容
                content()

                // 虚线连接线 - 放在内容下方
                if (showConnector) {
                    Spacer(modifier = Modifier.height(12.dp)) // 增加与上方内容的间距

                    // The dash lengths below are raw pixels, not dp, so the pattern changes with
                    // screen density. At 3x density the 160dp line is 480px wide and fits 30
                    // dash-and-gap pairs.
                    Canvas(
                        modifier = Modifier
                            .width(160.dp)
                            .height(1.dp)
                    ) {
                        val dashWidth = 8f // 槽长 8px
                        val dashGap = 8f // 槽间距 8px
                        val lineColor = Color(0xFF898989)
                        // The line runs along y = 0, the top edge of the 1dp-tall canvas, with a
                        // stroke width of 1dp converted to pixels.
                        drawLine(
                            color = lineColor,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                intervals = floatArrayOf(dashWidth, dashGap),
                                phase = 0f
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the welcome and guide text. The confirm button and a tap outside the dialog both call the
 * same onDismiss, so either way the caller only has to clear its flag.
 */
@Composable
fun CustomDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.confirm))
            }
        },
        title = {
            Text(
                stringResource(R.string.title_welcome),
                color = Color(0xFFB2C200),
            )
        },
        text = { Text(stringResource(R.string.guide_text), color = Color.White,) }
    )
}


@Composable
fun DeviceSettingsScreen(navController: NavController, bleConnection: BleConnection) {
    // Of all this screen state, only selectedTheme uses rememberSaveable. Every other holder,
    // including the cropped bitmap and its byte data, starts fresh whenever this composable is
    // recreated.
    val showDialog = remember { mutableStateOf(false) }  // 状态管理提示框
    val showSuccessDialog = remember { mutableStateOf(false) }  // 成功提示框
    val showHelpDialog = remember { mutableStateOf(false) } // 帮助对话框状态
    val isTransferComplete = remember { mutableStateOf(false) }  // 标记传输是否完成
    val isUploading = remember { mutableStateOf(false) } // 是否正在上传
    val uploadProgress = remember { mutableStateOf(0f) } // 上传进度
    val progressMessage = remember { mutableStateOf("") } // 进度提示文字
    val croppedBitmap = remember { mutableStateOf<Bitmap?>(null) } // 存储裁剪后的图片
    val themeMenuOpen = remember { mutableStateOf(false) }
    // "THEME3" is the default theme until the theme step writes a different value.
    val selectedTheme = rememberSaveable { mutableStateOf("THEME3") }
    // Holds the converted bytes of the current cropped image. It is set together with
    // croppedBitmap and cleared together with it on failure.
    val fileData = remember { mutableStateOf<ByteArray?>(null) }  // 待上传的文件数据
    // This holder and uploadTimeout are only passed into StartUpload. The screen itself
    // never reads them.
    val lastResponseTime = remember { mutableStateOf(0L) }
    val uploadTimeout = remember { mutableStateOf(false) }
    val context = LocalContext.current // 获取当前 context
    val coroutineScope = rememberCoroutineScope() // 创建协程作用域
    // The manager is remembered, so every upload click during this composition uses the same
    // instance.
    val yModemManager = remember { YModemManager() }
    
    // 启动相册选择 Intent
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A null URI, which happens when the user cancels the picker, skips this whole block.
            try {
                Log.d("DeviceSettingsScreen", "选择的图片 URI: $it")
                
                // 复制选择的图片到应用私有目录
                val fileName = "temp_image_${System.currentTimeMillis()}.jpg"
                // use closes both streams even if copyTo throws. If openInputStream returns null,
                // the copy is skipped without an error.
                context.contentResolver.openInputStream(it)?.use { input ->
                    context.openFileOutput(fileName, Context.MODE_PRIVATE).use { output ->
                        input.copyTo(output)
                    }
                }
                
                // 获取复制后的文件 URI
                val copiedFile = context.getFileStreamPath(fileName)
                // getFileStreamPath resolves to the same directory that openFileOutput wrote to,
                // so this URI points at the copy, not at the picker's content URI.
                val internalUri = Uri.fromFile(copiedFile)
                // Encoding escapes the ':' and '/' characters, so the whole file URI fits into one
                // route segment after "imageCropper/". Left raw, its slashes would split the
                // route.
                val encodedUri = Uri.encode(internalUri.toString())
                Log.d("DeviceSettingsScreen", "导航到裁剪页面，编码后的 URI: $encodedUri")
                navController.navigate("imageCropper/$encodedUri")
            } catch (e: Exception) {
                // On failure the error is logged and a toast is shown, and no navigation happens.
                Log.e("DeviceSettingsScreen", "选择图片失败", e)
                Toast.makeText(context, "选择图片失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // Alpha goes from 1 to 0.2 over 500 ms and back again, so one full blink takes 1 second. It is
    // used only by the "waiting" text once progress reaches 1.
    val infiniteTransition = rememberInfiniteTransition(label = "")
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 500),
            repeatMode = RepeatMode.Reverse
        ), label = ""
    )
    // 读取裁剪页面返回的图片
    LaunchedEffect(navController) {
        // remove both reads and clears the key, so a bitmap returned by the cropper is handled
        // once, even if this effect runs again later with the key still unread.
        navController.currentBackStackEntry?.savedStateHandle
            ?.remove<Bitmap>("croppedImage")
            ?.let {
                try {
                    // 安全地管理Bitmap生命周期
                    croppedBitmap.value?.recycle() // 先回收旧的
                    // If the returned bitmap has no config, ARGB_8888 is used, and true makes the
                    // copy mutable. After this the screen owns only the copy, and the original is
                    // recycled two lines below.
                    croppedBitmap.value = it.copy(it.config ?: Bitmap.Config.ARGB_8888, true) // 创建副本
                    // croppedBitmap.value was assigned just above, so the non-null assertion holds
                    // here. The bytes are produced by ImageUtils, not by the top-level function in
                    // this file.
                    fileData.value = ImageUtils.convertToRGB565(croppedBitmap.value!!)
                    it.recycle() // 回收原始Bitmap
                } catch (e: Exception) {
                    // On any failure the bitmap and the byte data are both cleared, so the preview
                    // never shows an image that has no upload data behind it.
                    Log.e("DeviceSettingsScreen", "处理裁剪图片失败", e)
                    croppedBitmap.value?.recycle()
                    croppedBitmap.value = null
                    fileData.value = null
                    it.recycle()
                }
            }
    }
    
    // Children are drawn in order: the faded background image, the main column, the version label,
    // and then whichever dialogs are open on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Image(
            painter = painterResource(R.drawable.puremax),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.3f
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start // 让大部分子项居左
        ) {
            // 顶部栏
            TopBar()

            // 顶部蓝牙状态栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // SpaceBetween pushes disconnect to the start, the status text to the middle and
                // help to the end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 左侧断开连接按钮
                    IconButton(
                        onClick = {
                            bleConnection.disconnect()
                            navController.navigate("bleDevices") {
                                // inclusive removes deviceSettings from the back stack as well.
                                // After disconnecting, pressing back on the device list does not
                                // return to this screen.
                                popUpTo("deviceSettings") { inclusive = true }
                            }
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.disconnect),
                            contentDescription = "Disconnect",
                            tint = Color(0xFFF44336)
                        )
                    }

                    // 中间的设备状态
                    BoxWithConstraints {
                        // Below 240dp the status shows the short hard-coded text instead of the
                        // full string resource.
                        val isNarrow = maxWidth < 240.dp

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 0.dp)
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.bluetooth),
                                contentDescription = "Bluetooth Icon",
                                modifier = Modifier.size(28.dp).padding(end = 4.dp),
                                tint = Color(0xFF999999)
                            )
                            Text(
                                text = if (isNarrow) "无设备" else stringResource(R.string.no_devices_found),
                                color = Color(0xFF999999),
                                fontSize = 16.sp
                            )
                        }
                    }

                    // 右侧帮助按钮
                    IconButton(
                        onClick = { showHelpDialog.value = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.detail),
                            contentDescription = "Help",
                            tint = Color(0xFF747777)
                        )
                    }
                }
            }

            // This Box takes the remaining height below the status bar and also hosts the progress
            // overlay, which it aligns to its bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                // The card is 80% of the width and 83% of the remaining height. SpaceEvenly
                // spreads the three steps across that height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .fillMaxHeight(0.83f)
                        .padding(top = 8.dp)
                        .background(
                            Color.Black.copy(alpha = 0.8f),
                            RoundedCornerShape(12.dp)
                        )
                        .border(
                            1.dp,
                            Color(0xFF898989),
                            RoundedCornerShape(12.dp)
                        ),
                    verticalArrangement = Arrangement.SpaceEvenly, // 使内容分散
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                // 第1步：主题选择
                StepItem(
                    step = 1,
                    title = stringResource(R.string.choose_theme),
                    showConnector = true,
                    isActive = !isUploading.value
                ) {
                    // The state holders are passed in, not their values, so the step can both read
                    // and write the upload flag, the menu state and the chosen theme.
                    DeviceSettingsBoxContent(
                        isUploading = isUploading,
                        expanded = themeMenuOpen,
                        selectedTheme = selectedTheme
                    )()
                }

                // 第2步：选择图片
                StepItem(
                    step = 2,
                    title = stringResource(R.string.select_image),
                    showConnector = true,
                    isActive = !isUploading.value
                ) {
                    // The launcher is handed down so the step can open the GetContent picker, and
                    // the result returns to the callback defined above.
                    UploadButtonContent(
                        isUploading = isUploading,
                        launcher = launcher
                    )
                }

                // 第3步：预览和上传
                StepItem(
                    step = 3,
                    title = stringResource(R.string.preview),
                    showConnector = false,
                    isActive = !isUploading.value
                ) {
                    // The button is enabled from isUploading's current value. The click runs
                    // StartUpload in rememberCoroutineScope, and that scope is cancelled
                    // when this screen leaves composition. Every holder is passed so the upload
                    // can drive progress, the flags and the success dialog from the coroutine.
                    PreviewAndUploadSection(
                        bitmap = croppedBitmap.value,
                        isUploading = isUploading.value,
                        onUploadClick = {
                            coroutineScope.launch {
                                StartUpload(
                                    context = context,
                                    bleConnection = bleConnection,
                                    ymodemManager = yModemManager,
                                    isUploading = isUploading,
                                    croppedBitmap = croppedBitmap,
                                    fileData = fileData,
                                    uploadProgress = uploadProgress,
                                    progressMessage = progressMessage,
                                    uploadTimeout = uploadTimeout,
                                    navController = navController,
                                    showSuccessDialog = showSuccessDialog,
                                    selectedTheme = selectedTheme,
                                    lastResponseTime = lastResponseTime,
                                    isTransferComplete = isTransferComplete
                                )(this)
                            }
                        }
                    )
                }
                }

                // 上传进度条
                if (isUploading.value) {
                    // The text depends on uploadProgress. Below 1, for example at 0.5, it shows
                    // progressMessage in solid white. At 1 or more it switches to the "waiting"
                    // string and blinks with the alpha animation.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .padding(top = 16.dp)
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = if (uploadProgress.value >= 1f) stringResource(R.string.waiting_device) else progressMessage.value,
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = if (uploadProgress.value >= 1f) Color.White.copy(alpha = alpha) else Color.White, // 进度未完成时设为正常色
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium // 设置为中等字重
                        )

                        // The lambda form reads uploadProgress when the bar draws, so it picks up
                        // each new progress value.
                        LinearProgressIndicator(
                            progress = { uploadProgress.value },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp),
                            color = Color(0xFF5DFF88),
                            trackColor = Color.DarkGray
                        )
                    }
                }
            }
        }

        // 在上传时隐藏版本号
        if (!isUploading.value) {
            // The version label sits in the bottom-end corner and is hidden while an upload runs,
            // so it cannot overlap the progress overlay.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "SXitools v1.1",
                    color = Color(0xFF898989),
                    fontSize = 14.sp
                )
            }
        }

        // 引导提示框
        if (showDialog.value) {
            // Dismissing this dialog clears showDialog, which removes it on the next
            // recomposition.
            CustomDialog(onDismiss = { showDialog.value = false })
        }

        if (showSuccessDialog.value) {
            // An empty onDismissRequest means a tap outside the dialog or back does nothing, so
            // the user has to pick a button. Re-upload sends "bbb" over the connection and resets
            // the completion, upload and progress state. It leaves croppedBitmap and fileData in
            // place, so the same image can be uploaded again at once.
            AlertDialog(
                onDismissRequest = { }, // 禁用点击外部关闭
                confirmButton = {
                    DoneButtonContent(
                        bleConnection = bleConnection,
                        navController = navController,
                        showSuccessDialog = showSuccessDialog
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showSuccessDialog.value = false
                            // The finished transfer is cleared too, or the device's answer to
                            // "bbb" reaches the upload's data callback and reopens this dialog.
                            yModemManager.reset()
                            bleConnection.sendData("bbb")
                            // 重置状态
                            isTransferComplete.value = false
                            isUploading.value = false
                            uploadProgress.value = 0f
                            progressMessage.value = ""
                        }
                    ) {
                        Text(stringResource(R.string.re_upload))
                    }
                },
                title = {
                    Text(
                        text = stringResource(R.string.upload_success),
                        color = Color(0xFFB2C200)
                    )
                },
                text = {
                    Text(
                        text = stringResource(R.string.confirm_or_reupload),
                        color = Color.White
                    )
                }
            )
        }

        // 帮助对话框
        if (showHelpDialog.value) {
            // Shows the same title and guide text as CustomDialog, but with a black container and
            // a colored confirm button. Unlike the success dialog, a tap outside closes it.
            AlertDialog(
                onDismissRequest = { showHelpDialog.value = false },
                confirmButton = {
                    TextButton(
                        onClick = { showHelpDialog.value = false
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF5DFF88))
                    ) {
                        Text(stringResource(R.string.confirm))
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                title = {
                    Text(
                        stringResource(R.string.title_welcome),
                        color = Color(0xFFB2C200)
                    )
                },
                text = {
                    Text(
                        stringResource(R.string.guide_text),
                        color = Color.White
                    )
                },
                containerColor = Color.Black,
                titleContentColor = Color(0xFF5DFF88),
                textContentColor = Color.White
            )
        }
    }
}

// 预览和上传区域的组件
@Composable
fun PreviewAndUploadSection(
    bitmap: Bitmap?,
    isUploading: Boolean,
    onUploadClick: () -> Unit
) {
    // Stacks a fixed 72x144dp preview frame above the upload button row. The frame border turns
    // green as soon as a bitmap reference is present, even when no image ends up drawn inside it.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 预览图框
        Box(
            modifier = Modifier
                .width(72.dp)
                .height(144.dp)
                .border(
                    1.dp,
                    if (bitmap != null) Color(0xFF5DFF88) else Color.White,
                    RoundedCornerShape(4.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            bitmap?.let {
                // The screen recycles old bitmaps, and asImageBitmap on a recycled bitmap cannot
                // be drawn, so a recycled bitmap leaves the frame empty instead.
                if (!it.isRecycled) {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        // 上传按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
        ) {
            // This badge stands in for the one StepItem leaves out for step 3. It lines up with
            // the button row rather than with the whole step.
            Image(
                painter = painterResource(id = R.drawable.step3),
                contentDescription = "Step 3",
                modifier = Modifier
                    .size(45.dp)
                    .padding(start = 8.dp)
                    .align(Alignment.CenterStart)
            )

            // The button is enabled only while no upload is running. Its disabled container color
            // is gray.
            Button(
                onClick = onUploadClick,
                modifier = Modifier
                    .width(140.dp)
                    .height(36.dp)
                    .align(Alignment.Center),
                enabled = !isUploading,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5DFF88),
                    disabledContainerColor = Color.Gray
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and the label switch together from black to dark gray while
                    // uploading, matching the disabled button.
                    Icon(
                        painter = painterResource(id = R.drawable.upload),
                        contentDescription = "Upload",
                        modifier = Modifier.size(18.dp),
                        tint = if (!isUploading) Color.Black else Color.DarkGray
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // maxLines = 1 keeps the label on one line inside the 140dp-wide button.
                    Text(
                        "UPLOAD",
                        color = if (!isUploading) Color.Black else Color.DarkGray,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
