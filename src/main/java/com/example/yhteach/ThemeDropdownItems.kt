/*
 * Fills the drop-down menu with a fixed list of four theme options. Picking one writes it into the
 * shared selectedTheme state and closes the menu by clearing expanded.
 */
package com.example.yhteach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// 下拉主题列表内容
internal class ThemeDropdownItems(
    private val selectedTheme: MutableState<String>,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        for (theme in listOf("THEME3", "THEME4", "THEME5", "THEME6")) {
            // The remember is keyed on selectedTheme and theme, so each item keeps the same click
            // lambda across recompositions instead of getting a new one each pass.
            val onClick = remember(selectedTheme, theme) {
                {
                    selectedTheme.value = theme
                    // Clearing expanded hides the DropdownMenu in DeviceSettingsBoxContent, whose
                    // expanded parameter reads this state.
                    expanded.value = false
                }
            }
            DropdownMenuItem(
                text = { ThemeOptionText(theme)() },
                onClick = onClick,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
