/*
 * Draws the picture drawable as a 20dp icon. Its tint follows the shared isUploading state: black
 * when idle and dark gray during an upload.
 */
package com.example.yhteach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// 选择图片按钮的图标内容
internal class UploadIconContent(private val isUploading: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            painter = painterResource(id = R.drawable.picture),
            contentDescription = "Select Image",
            tint = if (!isUploading.value) Color.Black else Color.DarkGray,
            modifier = Modifier.size(20.dp)
        )
    }
}
