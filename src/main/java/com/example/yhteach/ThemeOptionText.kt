/*
 * Renders one theme name as the text of a drop-down menu item, white and centered across the full
 * item width.
 */
package com.example.yhteach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// 主题选项的文本内容
internal class ThemeOptionText(private val theme: String) {
    @Composable
    operator fun invoke() {
        // White text sits on the dark 0xFF2C2C2C menu background set in DeviceSettingsBoxContent.
        Text(
            text = theme,
            color = Color.White,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
