/*
 * Draws a black home screen with a top bar, a centered square button that navigates to the
 * "bleDevices" route, a caption under it and a version label in the bottom-right corner. A
 * coroutine started once by LaunchedEffect flips currentImageIndex between 0 and 1 every ten
 * seconds. Each flip recomposes the caption with the matching color from captionColors, so the
 * caption alternates between two colors.
 */
package com.example.yhteach

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.yhteach.components.TopBar
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(navController: NavController) {
    // Held in remember so the index survives recomposition; it starts at 0, so the caption is
    // white when the screen first appears.
    var currentImageIndex by remember { mutableStateOf(0) }
    val buttonImages = listOf(R.drawable.backg, R.drawable.backw)
    // Caption colors picked by currentImageIndex: index 0 gives white and index 1 gives the green
    // 0xFF5DFF88.
    val captionColors = listOf(Color.White, Color(0xFF5DFF88))

    // 每10秒更新一次图片
    LaunchedEffect(Unit) {
        // Loops until HomeScreen leaves composition, which cancels the effect; delay is where that
        // cancellation takes effect.
        while (true) {
            delay(10000) // 每10秒
            // Modulo 2 keeps the index within captionColors' two entries: 0 becomes 1, then
            // (1 + 1) % 2 gives 0 again.
            currentImageIndex = (currentImageIndex + 1) % 2
        }
    }

    // 背景为全黑
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 添加顶部栏
        TopBar()

        // weight(1f) gives this Box all the height left over after TopBar and the bottom label, so
        // the button and caption are centered in that space.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The button is a 160 dp square with a transparent container and no padding; its
                // click sends the string "bleDevices", which must match a route in the navigation
                // graph.
                Button(
                    onClick = { navController.navigate("bleDevices") },
                    modifier = Modifier.size(160.dp)
                    .aspectRatio(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp),

                ) {
                    Image(painter = painterResource(buttonImages[currentImageIndex]), contentDescription = stringResource(R.string.connect))
                }
                Spacer(modifier = Modifier.height(16.dp)) // Add some spacing between button and text
                // 添加文字
                Text(text = stringResource(R.string.connect_device),
                    modifier = Modifier.padding(top = 8.dp),
                    color = captionColors[currentImageIndex],
                    fontSize = 30.sp

                )

            }

        }
        // 添加底部右下角的文字
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp, bottom = 16.dp), // 根据需要调整底部边距
            contentAlignment = Alignment.TopStart
        ) {
            // align(BottomEnd) overrides the Box's TopStart alignment for this text, placing it at
            // the right and kept 16 dp from the edges by the Box padding.
            Text(
                text = "SXitools v1.1",
                color = Color(0xFF898989), // 设置文字的颜色
                modifier = Modifier.align(Alignment.BottomEnd),
                fontSize = 14.sp
            )
        }
    }
}
