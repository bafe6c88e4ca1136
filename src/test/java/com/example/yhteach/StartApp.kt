/*
 * The start command (see README): runs MainActivity under Robolectric, the Android host here, with
 * the display device stand-in in range, walks home -> scan -> settings -> cropper -> upload, and
 * saves a picture of each screen, at a phone's size, to target/screens/. Kept out of the test run
 * by the pom.
 */
package com.example.yhteach

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.example.yhteach.stubs.DisplayDeviceStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    private val folder = File("target/screens").apply { mkdirs() }

    /** Draws the activity's window and any dialog window centred over it into target/screens/[name].png. */
    private fun AppDriver.picture(name: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        windows().filter { it != decor }.forEach { view ->
            canvas.drawColor(Color.argb(0x80, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File(folder, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screens/$name.png")
    }

    @Test
    fun start() {
        val device = DisplayDeviceStandIn("NB-0123456789AB", "00:11:22:33:44:01").putInRange()
        val app = AppDriver()
        app.picture("1-home")
        app.tap("Connect")
        app.picture("2-scan")
        app.tap("SX Link2")
        app.waitFor("Choose Theme")
        app.picture("3-settings")
        app.pickImage { app.picture("4-cropper") }
        app.picture("5-preview")
        app.tap("UPLOAD")
        app.waitFor("Upload Successful")
        app.picture("6-uploaded")
        println("The device received ${device.fileName}, ${device.fileBytes?.size} bytes")
        AppDriver.closeAll()
    }
}
