package com.example.yhteach

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun UploadButtonContent(
    isUploading: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Reading isUploading.value here and in targetState means any change to the shared state
    // recomposes the button, which flips enabled and the label together.
    Button(
        onClick = { launcher.launch("image/*") },
        enabled = !isUploading.value,
        modifier = Modifier
            .width(140.dp)
            .height(36.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF5DFF88),
            disabledContainerColor = Color.Gray
        ),
        content = {
            with(UploadIconContent(isUploading)) { invoke() }
            AnimatedContent(
                targetState = isUploading.value,
                transitionSpec = {
                    fadeIn(
                        animationSpec = tween(200)
                    ) togetherWith
                            fadeOut(
                                animationSpec = tween(200)
                            ) using(
                        SizeTransform(clip = false)
                    )
                },
                contentAlignment = Alignment.Center,
                label = "uploadButtonAnimation"
            ) { targetState ->
                when {
                    // targetState is the value for the content being drawn, so during the 200 ms
                    // fade the outgoing label keeps its old text. SizeTransform(clip = false) lets
                    // the size change between the two label lengths without cropping either one.
                    targetState -> Text("Uploading...", fontSize = 12.sp)
                    else -> Text("Choose Background Photo", fontSize = 12.sp)
                }
            }
        }
    )
}
