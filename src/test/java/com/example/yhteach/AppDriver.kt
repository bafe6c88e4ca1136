/* Test helper: starts MainActivity under Robolectric and reads and taps its Compose screens. */
package com.example.yhteach

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.time.Instant

@OptIn(ExperimentalComposeUiApi::class)
class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        activity = controller.setup().get()
        idle()
        started += this
    }

    /** Ends the activity and runs its last frame: Compose's UI dispatcher outlives a test. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }

    /** Leaves the app for another one (such as the system settings) and comes back to it. */
    fun leaveAndReturn() {
        controller.pause().stop().restart().resume()
        idle()
    }

    /** Presses Back in the top window: a dialog's, when one shows. */
    fun back() {
        val window = windows().last()
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Runs the main looper for [millis] of its clock, one task at a time: each frame moves the
     * clock, so endless frame loops (the scan button's pulse, an open menu) still let this end.
     */
    fun idle(millis: Long = 500) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() <= end && (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() in 1..end)) {
            looper.runOneTask()
            // On a device the draw pass measures Compose's changed nodes; Robolectric draws none.
            attached().forEach { it.measureAndLayoutForTest() }
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    /**
     * Picks a 240x320 image (its colours flipped by [flip]) through the gallery picker and confirms
     * the crop, running [onCropper] on the cropper screen first; returns the picked image.
     */
    fun pickImage(flip: Int = 0, onCropper: () -> Unit = {}): Bitmap {
        val image = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)
        for (y in 0 until 320) for (x in 0 until 240) image.setPixel(x, y, 0xFF000000.toInt() or ((x * 0x10101 + y * 0x3F00) xor flip))
        val file = File(activity.cacheDir, "picked.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("Choose Background Photo")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle(1000)
        onCropper()
        tap("Confirm")
        return BitmapFactory.decodeFile(file.path)
    }

    /**
     * Runs the app until [label] shows. Some app delays count real time, and Robolectric's
     * System.currentTimeMillis counts the looper's clock, so this waits until both have passed.
     */
    fun waitFor(label: String, seconds: Int = 15): Boolean {
        val realEnd = Instant.now().plusSeconds(seconds.toLong())
        val end = SystemClock.uptimeMillis() + seconds * 1000L
        while (!shows(label)) {
            if (Instant.now().isAfter(realEnd) && SystemClock.uptimeMillis() > end) return false
            idle(100)
            Thread.sleep(20)
        }
        return true
    }

    private fun attached() = roots.filter { it.view.isAttachedToWindow }

    /** The windows on screen, the activity's first. */
    fun windows(): List<View> = attached().map { it.view.rootView }.distinct()

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return attached()
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.describedAs(label: String) =
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true

    fun find(label: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || node.describedAs(label)
    }

    fun showsIcon(description: String) = nodes().any { it.describedAs(description) }

    fun texts() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    fun shows(label: String) = find(label) != null

    fun tap(label: String, then: Long = 1000) {
        var node: SemanticsNode? = find(label) ?: error("\"$label\" is not on screen: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle(then)
    }

    companion object {
        private val started = mutableListOf<AppDriver>()

        /** Closes every app that this test started; call it after each test. */
        fun closeAll() {
            started.forEach { it.close() }
            started.clear()
        }
    }
}
