/*
 * Builds the theme picker: a fixed-size button showing the current theme, and a drop-down menu
 * positioned under it. The three MutableState objects are shared with SelectedThemeRowContent and
 * ThemeDropdownItems. The button sets expanded to open the menu, and an item click or a dismissal
 * clears it again. isUploading disables the button and dims its label. Only a menu item click
 * changes selectedTheme.
 */
package com.example.yhteach

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * 设备设置页面中的主题选择 Box 内容。
 */
internal class DeviceSettingsBoxContent(
    private val isUploading: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val selectedTheme: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // The container is green in the normal state. While isUploading disables the button,
            // the gray disabledContainerColor is used instead.
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF5DFF88),
                disabledContainerColor = Color.Gray
            )
            // A remember with no keys builds this lambda once for this call site, so recomposition
            // does not pass Button a new onClick each time.
            val onPickClick = remember {
                { expanded.value = true }
            }
            // Enabled only while isUploading is false, so a click cannot open the menu during an
            // upload.
            Button(
                onClick = onPickClick,
                modifier = Modifier.width(140.dp).height(36.dp),
                enabled = !isUploading.value,
                shape = RoundedCornerShape(4.dp),
                colors = buttonColors
            ) {
                with(SelectedThemeRowContent(selectedTheme, isUploading)) { invoke() }
            }

            // Runs when the menu asks to close, for example on a tap outside it.
            val onDismissRequest = remember {
                { expanded.value = false }
            }
            // The 140dp width matches the button. The 4dp vertical offset leaves a small gap
            // between the button and the menu, which is placed relative to its parent Box.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = onDismissRequest,
                modifier = Modifier
                    .width(140.dp)
                    .background(Color(0xFF2C2C2C)),
                offset = DpOffset(0.dp, 4.dp)
            ) {
                with(ThemeDropdownItems(selectedTheme, expanded)) { invoke() }
            }
        }
    }
}
