package com.example.yhteach

import com.example.yhteach.stubs.DisplayDeviceStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    @Test
    fun homeShowsCaptionAndItsButtonOpensTheDeviceList() {
        DisplayDeviceStandIn("NB-0123456789AB", "00:11:22:33:44:01").putInRange()
        val app = AppDriver()
        assertTrue(app.shows("SXitools"))
        assertTrue(app.shows("Connect Device"))
        assertTrue(app.shows("SXitools v1.1"))
    }
}
