/*
 * OK action of the end dialog: it hides the dialog, drops the BLE link and returns home. The
 * inclusive popUpTo("home") clears the back stack through the existing home entry, leaving a
 * single fresh home.
 */
package com.example.yhteach

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

@Composable
internal fun DoneButtonContent(
    bleConnection: BleConnection,
    navController: NavController,
    showSuccessDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            showSuccessDialog.value = false
            bleConnection.disconnect()
            navController.navigate("home") {
                popUpTo("home") { inclusive = true }
            }
        },
        content = { Text("OK") }
    )
}
