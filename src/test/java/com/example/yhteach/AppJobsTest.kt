/*
 * Runs the app end to end under Robolectric, driving its screens through AppDriver against a
 * DisplayDeviceStandIn that answers over the shadowed Bluetooth stack. Most tests climb one chain
 * of helpers: tappedDevice taps the device, connected waits for its settings screen, and upload
 * adds a theme, a picked image and a finished transfer. The last three tests exercise
 * BleListScreen in a graph of their own, BleManager and ImageUtils directly. Every driver a test
 * starts is closed after it.
 */
package com.example.yhteach

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.example.yhteach.stubs.DisplayDeviceStandIn
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics keep real pixel data in bitmaps, which the RGB565 comparisons of picked images
 * need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    private val device = DisplayDeviceStandIn("NB-0123456789AB", "00:11:22:33:44:01")

    @After
    fun closeApps() = AppDriver.closeAll()

    /** Starts the app with the device in range and taps it in the scan list. */
    private fun tappedDevice(): AppDriver {
        device.putInRange()
        val app = AppDriver()
        app.tap("Connect")
        app.tap("SX Link2")
        return app
    }

    /** Walks to the settings screen of the device. */
    private fun connected(): AppDriver {
        val app = tappedDevice()
        assertTrue(app.waitFor("Choose Theme"))
        return app
    }

    /**
     * Chooses [theme] in the menu, uploads a picked image (colours flipped by [flip]) and returns it;
     * [meanwhile] runs 2.5 s after the tap, once the app waits for the device's first 'C'.
     */
    private fun AppDriver.upload(theme: String, flip: Int = 0, meanwhile: () -> Unit = {}): Bitmap {
        // THEME3 is what the menu shows before any other theme is chosen; tapping it opens the
        // menu.
        tap("THEME3")
        tap(theme)
        val image = pickImage(flip)
        tap("UPLOAD", then = 2500)
        meanwhile()
        assertTrue(waitFor("Upload Successful"))
        return image
    }

    private fun uploaded() = connected().apply { upload("THEME3") }

    @Test
    fun homeShowsCaptionAndItsButtonOpensTheDeviceList() {
        device.putInRange()
        val app = AppDriver()
        assertTrue(app.shows("SXitools") && app.shows("Connect Device") && app.shows("SXitools v1.1"))
        app.tap("Connect")
        assertTrue(app.shows("Stop Scan"))
    }

    @Test
    fun scanListsOnlySupportedDevicesAndRenamesLongNbNames() {
        device.putInRange()
        // SX-Panel is kept as named, NB-12 is too short to be renamed, and Headphones must be left
        // out.
        DisplayDeviceStandIn("SX-Panel", "00:11:22:33:44:02").putInRange()
        DisplayDeviceStandIn("NB-12", "00:11:22:33:44:03").putInRange()
        DisplayDeviceStandIn("Headphones", "00:11:22:33:44:04").putInRange()
        val app = AppDriver()
        app.tap("Connect")
        assertTrue(app.shows("SX Link2") && app.shows("SX-Panel") && app.shows("NB-12"))
        assertFalse(app.shows("NB-0123456789AB") || app.shows("Headphones"))
        app.tap("Stop Scan")
        assertTrue(app.shows("Start Scan"))
    }

    @Test
    fun bluetoothOffAsksForSettingsWhereTurningItOnStartsTheScanAndCancelGoesBack() {
        // Bluetooth is off when the app starts. putInRange would switch it on, so the device comes
        // into range only after the settings intent, standing in for the user turning Bluetooth on
        // there.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val app = AppDriver()
        app.tap("Connect")
        assertTrue(app.shows("Bluetooth Permission Required"))
        app.tap("Cancel")
        assertTrue(app.shows("Connect Device"))
        app.tap("Connect")
        app.tap("Set up")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        device.putInRange()
        app.leaveAndReturn()
        assertFalse(app.shows("Bluetooth Permission Required"))
        assertTrue(app.shows("SX Link2") && app.shows("Stop Scan"))
    }

    @Test
    fun aDeviceThatAnswersTheCheckOpensItsSettings() {
        connected()
        // The device check is the first text the app writes.
        assertEquals("bbb", device.textsReceived.first())
    }

    @Test
    fun aDeviceThatNeverAnswersIsRefusedAndLetGoWhenAnotherIsTapped() {
        // Silent before it is tapped, so the check gets no answer; a second device waits in range
        // to be tapped after the refusal.
        device.responsive = false
        val other = DisplayDeviceStandIn("SX-Panel", "00:11:22:33:44:02").putInRange()
        val app = tappedDevice()
        assertTrue(app.waitFor("Invalid Device"))
        assertFalse(app.shows("Choose Theme"))
        app.back()
        app.tap("SX-Panel")
        assertTrue(app.waitFor("Choose Theme"))
        // The refused device's link must be released once another device is chosen.
        assertTrue(other.isLinked)
        assertFalse(device.isLinked)
    }

    @Test
    fun helpIconShowsTheGuide() {
        val app = connected()
        app.tap("Help")
        assertTrue(app.shows("Welcome"))
    }

    @Test
    fun themeMenuKeepsTheChosenTheme() {
        val app = connected()
        app.tap("THEME3")
        app.tap("THEME5")
        assertTrue(app.shows("THEME5"))
        assertFalse(app.shows("THEME3"))
    }

    @Test
    fun uploadSendsTheThemeCodeAndTheCroppedImageAsRgb565() {
        val app = connected()
        assertTrue(app.showsIcon("Select Image"))
        // The link drops and comes back while the app waits for the device's first 'C'.
        val image = app.upload("THEME5") { device.dropLink() }
        assertEquals(0x36.toByte(), device.theme)
        assertEquals("preview.bin", device.fileName)
        // The picked image is already 240x320, so the crop covers all of it. The device's bytes
        // are cut to the size named in block 0 and must equal its RGB565 form: 240*320*2 = 153600
        // bytes.
        assertArrayEquals(ImageUtils.convertToRGB565(image), device.fileBytes)
    }

    @Test
    fun uploadWithoutAnImageIsRefused() {
        val app = connected()
        app.tap("UPLOAD")
        assertEquals("Please select an image first", ShadowToast.getTextOfLatestToast())
        assertEquals(null, device.theme)
    }

    @Test
    fun aSilentUploadTimesOutBackToTheDeviceList() {
        val app = connected()
        // The device passed its check on connecting and goes silent only now, so only the upload
        // itself is unanswered.
        app.pickImage()
        device.responsive = false
        app.tap("UPLOAD")
        // Either scan label counts as the device list; the wait is stretched to 30 s.
        assertTrue(app.waitFor("Start Scan", 30) || app.shows("Stop Scan"))
        app.idle(1000)
        assertFalse(app.shows("Choose Theme"))
    }

    @Test
    fun okAfterUploadReturnsHome() {
        val app = uploaded()
        app.tap("OK")
        assertTrue(app.shows("Connect Device"))
    }

    @Test
    fun reUploadChecksTheDeviceAgainAndSendsTheNewPicture() {
        val app = uploaded()
        app.tap("Re-upload")
        assertEquals("bbb", device.textsReceived.last())
        assertFalse(app.shows("Upload Successful"))
        // Flipping every RGB bit makes the second image differ from the first, so the byte
        // comparison shows that the new picture was sent.
        val second = app.upload("THEME6", flip = 0xFFFFFF)
        assertEquals(0x37.toByte(), device.theme)
        assertArrayEquals(ImageUtils.convertToRGB565(second), device.fileBytes)
        // A refused file ends its run at once; the next run, started within its 10 s, goes on.
        app.tap("Re-upload")
        device.refuseNextFile = true
        app.tap("UPLOAD")
        assertTrue(app.waitFor("Upload Successful"))
        app.tap("Re-upload", then = 4000)
        app.tap("UPLOAD")
        assertTrue(app.waitFor("Upload Successful"))
        // One more second, then the app must still be on the settings screen, not back at the
        // device list.
        app.idle(1000)
        assertTrue(app.shows("Choose Theme"))
    }

    @Test
    fun disconnectIconReturnsToTheDeviceList() {
        val app = connected()
        app.tap("Disconnect")
        assertTrue(app.shows("Stop Scan") || app.shows("Start Scan"))
        assertFalse(app.shows("Choose Theme"))
    }

    @Test
    fun bleListConnectsToTheTappedDeviceAndGoesToVerify() {
        device.putInRange()
        val app = AppDriver()
        // The activity's content is replaced by a two-route graph whose verify route is plain
        // text, so reaching that text shows that BleListScreen navigated after connecting.
        app.activity.setContent {
            val navController = rememberNavController()
            val bleConnection = remember { BleConnection(app.activity) }
            NavHost(navController = navController, startDestination = "bleList") {
                composable("bleList") { BleListScreen(navController, bleConnection) }
                composable("verify") { Text("verify route") }
            }
        }
        app.idle()
        app.tap("BLE 디바이스 스캔")
        // This screen lists the raw advertised name, not SX Link2.
        app.tap("NB-0123456789AB")
        assertTrue(app.waitFor("verify route"))
    }

    @Test
    fun bleManagerScansIntoItsResultsAndReportsBluetoothOff() {
        device.putInRange()
        val manager = BleManager(AppDriver().activity)
        manager.startScan()
        assertEquals(listOf(device.device.address), manager.scanResults.map { it.device.address })
        manager.stopScan()
        assertFalse(manager.isScanning.value)
        manager.clearResults()
        assertTrue(manager.scanResults.isEmpty())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        manager.startScan()
        assertEquals("蓝牙未启用", manager.errorMessage.value)
    }

    @Test
    fun saveBinFileWritesTheDataAndReturnsItsUri() {
        val context = AppDriver().activity
        val uri = ImageUtils.saveBinFile(context, byteArrayOf(1, 2, 3))
        // The returned URI is a file path: the name ends in .bin and the file holds exactly the
        // bytes given.
        assertTrue(uri.path!!.endsWith(".bin"))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(uri.path!!).readBytes())
    }
}
