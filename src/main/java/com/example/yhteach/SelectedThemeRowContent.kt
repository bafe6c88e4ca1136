/*
 * Draws the label inside the theme picker button: the current theme name, centered, followed by a
 * small drop-down arrow. Both parts read MutableState objects passed in by the caller, so a write
 * to selectedTheme or isUploading elsewhere recomposes this row.
 */
package com.example.yhteach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 当前主题显示区域
internal class SelectedThemeRowContent(
    private val selectedTheme: MutableState<String>,
    private val isUploading: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The inner Row fills the button's content width. The weight on the Text below belongs to
        // this Row's own scope, not to the RowScope receiver of invoke.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f the text takes all the width left after the 16dp arrow, so the name
            // is centered in that remaining space rather than across the whole button. It turns
            // dark gray while isUploading is true.
            Text(
                text = selectedTheme.value,
                color = if (!isUploading.value) Color.Black else Color.DarkGray,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )
            // Uses the same upload-dependent tint as the text, so the arrow dims together with the
            // label while the button is disabled.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Expand",
                tint = if (!isUploading.value) Color.Black else Color.DarkGray,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
