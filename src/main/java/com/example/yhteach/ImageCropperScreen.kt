/*
 * The "imageCropper/{uri}" screen: shows the picked image (a file URI copied by the device
 * settings screen) under a 3:4 crop frame that the user drags into place. Confirm cuts the frame
 * out, scales it to the device's 240x320, hands it back as "croppedImage" in the previous entry's
 * savedStateHandle and pops back; Cancel pops back with nothing.
 */
package com.example.yhteach

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * The crop's output size in pixels and also its 3:4 aspect ratio: the frame's width and height are
 * derived from these two numbers by integer arithmetic.
 */
const val CROP_WIDTH = 240
const val CROP_HEIGHT = 320

@Composable
fun ImageCropperScreen(navController: NavController, encodedUri: String) {
    val context = LocalContext.current
    // Decoded once per route argument, not on every recomposition; the argument arrives
    // percent-encoded, so it is decoded before parsing. If the stream cannot be opened or decoded,
    // source stays null: nothing is drawn and Confirm is disabled.
    val source = remember(encodedUri) {
        context.contentResolver.openInputStream(Uri.parse(Uri.decode(encodedUri)))?.use {
            BitmapFactory.decodeStream(it)
        }
    }
    // The frame in image pixels: the largest 3:4 rectangle that fits, moved by dragging.
    val frameWidth = source?.let { minOf(it.width, it.height * CROP_WIDTH / CROP_HEIGHT) } ?: 0
    // Example: a 4000x3000 photo gives frameWidth = min(4000, 3000*240/320 = 2250) = 2250 and
    // frameHeight = 2250*320/240 = 3000, spanning the full height. Since frameWidth is at most
    // height*240/320, frameHeight never exceeds the image height.
    val frameHeight = frameWidth * CROP_HEIGHT / CROP_WIDTH
    // Offsets of the frame's top-left corner in image pixels, starting at the image's top-left
    // corner.
    var frameX by remember { mutableStateOf(0) }
    var frameY by remember { mutableStateOf(0) }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            if (source != null) {
                val density = LocalDensity.current
                // Fit-inside factor from image pixels to screen pixels: a 1000x2000 image in a
                // 1080x1600 px area gives min(1.08, 0.8) = 0.8 and is shown at 800x1600.
                val scale = minOf(
                    constraints.maxWidth.toFloat() / source.width,
                    constraints.maxHeight.toFloat() / source.height
                )
                // Sizing the box to the scaled image gives the Image and the Canvas one coordinate
                // space, so frame offsets times scale land on the right pixels.
                Box(modifier = with(density) {
                    Modifier.size((source.width * scale).toDp(), (source.height * scale).toDp())
                }) {
                    Image(
                        bitmap = source.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                    // Keyed on scale so the gesture handler restarts with the new factor after a
                    // resize. Drag deltas come in screen pixels and are divided by scale to move
                    // the frame in image pixels. coerceIn keeps the frame inside the image, and a
                    // frame as wide as the image stays at x = 0.
                    Canvas(modifier = Modifier.fillMaxSize().pointerInput(scale) {
                        detectDragGestures { _, drag ->
                            frameX = (frameX + (drag.x / scale).toInt()).coerceIn(0, source.width - frameWidth)
                            frameY = (frameY + (drag.y / scale).toInt()).coerceIn(0, source.height - frameHeight)
                        }
                    }) {
                        drawRect(
                            color = Color(0xFF5DFF88),
                            topLeft = Offset(frameX * scale, frameY * scale),
                            size = Size(frameWidth * scale, frameHeight * scale),
                            style = Stroke(width = 3f)
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Leaves croppedImage unset, so the previous screen gets no new value.
            Button(
                onClick = { navController.popBackStack() },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
            ) {
                Text(stringResource(R.string.cancel))
            }
            // Crops in source pixels, then resamples the frame to 240x320 with filtering. The
            // button is enabled only while source is non-null, which source!! relies on. For a
            // 240x320 pick the frame is the whole image, and both calls may return source itself;
            // the identity check below catches that case.
            Button(
                onClick = {
                    val cropped = Bitmap.createBitmap(source!!, frameX, frameY, frameWidth, frameHeight)
                    val scaled = Bitmap.createScaledBitmap(cropped, CROP_WIDTH, CROP_HEIGHT, true)
                    // The settings screen recycles what it gets, so it never gets the shown source.
                    navController.previousBackStackEntry?.savedStateHandle?.set(
                        "croppedImage",
                        if (scaled === source) scaled.copy(Bitmap.Config.ARGB_8888, false) else scaled
                    )
                    navController.popBackStack()
                },
                enabled = source != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5DFF88),
                    contentColor = Color.Black
                )
            ) {
                Text(stringResource(R.string.confirm))
            }
        }
    }
}
