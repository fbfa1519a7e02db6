/*
 * Drives MainActivity and AldaVoService together under Robolectric through Connection. A temp file
 * plays the tun device and a UDP echo server plays the VPN server, so each packet appended to the
 * file comes back and is written after it. Each test starts from the first server in the list and
 * closes the connection afterwards. waitUntil is used wherever the relay thread, not the main
 * looper, has to act.
 */
package com.aldavo

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.TunDevice
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AldaVoServiceTest {

    private val device = File.createTempFile("tun", null).apply { deleteOnExit() }
    private lateinit var app: Connection

    @Before
    fun launch() {
        VpnServerManager.getInstance().let { it.setSelectedServer(it.getServerList()[0]) }
        app = Connection(device)
    }

    @After
    fun close() = app.close()

    private fun speed(id: Int) = app.text(id).removeSuffix(" MB/s").toDouble()

    private fun assertStopped(reason: String) {
        assertTrue(shadowOf(app.service!!.get()).isStoppedBySelf)
        assertTrue(shadowOf(app.service!!.get()).isForegroundStopped)
        assertEquals(app.activity.getString(R.string.tap_to_connect), app.text(R.id.tvConnectionStatus))
        assertEquals("0.0 KB/s", app.text(R.id.tvDownloadSpeed))
        assertEquals("0.0 KB/s", app.text(R.id.tvUploadSpeed))
        assertEquals(reason, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tunnelRelaysPacketsThroughTheServer() {
        app.connect()
        assertNotNull(shadowOf(app.service!!.get()).lastForegroundNotification)
        assertEquals("Connected to Auto (Fastest Server)", ShadowToast.getTextOfLatestToast())
        assertNotNull(app.activity.findViewById<View>(R.id.bgPulse).animation)

        val packet = "a packet from an app".toByteArray()
        device.appendBytes(packet)
        // The relay reads the 20 bytes and writes the echo at the same shared position, the file's
        // end, so the file ends up holding the packet twice.
        app.waitUntil { device.length() == 2L * packet.size }
        assertArrayEquals(packet + packet, device.readBytes())

        // A second after connecting, the screen is expected to send the user to the home screen.
        app.idleFor(1000)
        assertTrue(shadowOf(app.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun speedsRefreshLiveAndShowRelayedBytes() {
        app.connect()
        // The pulse's frames move the host's clock on by whole seconds; without them it keeps time.
        app.activity.findViewById<View>(R.id.bgPulse).clearAnimation()
        val download = app.activity.findViewById<TextView>(R.id.tvDownloadSpeed)
        download.text = "-"
        // Waits in 10 ms steps, for up to 1200 ms, for the next refresh, so each pass below starts
        // right after one.
        repeat(120) { if (download.text == "-") app.idleFor(10) }
        for (i in 1..3) {
            download.text = "-"
            // The labels are expected to refresh every 1200 ms of main-looper time: nothing at
            // 1190 ms, a new figure 10 ms later.
            app.idleFor(1190)
            assertEquals("-", download.text)
            app.idleFor(10)
            assertTrue(speed(R.id.tvDownloadSpeed) in 3.2..16.0 && speed(R.id.tvUploadSpeed) in 1.4..6.6)
        }

        device.appendBytes(ByteArray(3000))
        app.waitUntil { device.length() == 6000L }
        app.idleFor(1000)
        // 3000 bytes relayed in one window give 3000 / 1024 = 2.93, shown as "2.9 KB/s".
        app.waitUntil { app.text(R.id.tvDownloadSpeed) == "2.9 KB/s" }
        assertTrue(app.text(R.id.tvUploadSpeed).endsWith(" KB/s")) // the packet may have gone out in the second before
        app.idleFor(1200)
        assertEquals("2.9 KB/s", app.text(R.id.tvDownloadSpeed)) // the live figures give way to real ones
    }

    @Test
    fun disconnectClosesTunnelAndStopsService() {
        app.connect()
        assertEquals("com.aldavo.STOP", app.tapConnect().action)
        assertStopped("VPN session terminated")

        device.appendBytes(ByteArray(10))
        Thread.sleep(200)
        // After STOP the relay has closed the tun, so appended bytes are not echoed and the file
        // keeps its 10 bytes.
        assertEquals(10L, device.length())
    }

    @Test
    fun tunnelThatCannotBeBuiltDrops() {
        // With no file the builder's establish() gives null, so the service drops with that
        // exception's message.
        TunDevice.file = null
        app.tapConnect()
        app.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertStopped("VPN tunnel could not be established")
    }

    @Test
    fun vipTurboSpeedsAreTwoAndAHalfTimesHigher() {
        // The rewarded ad answers a second after each load and each show, hence one idle before
        // the tap and one after it for the reward.
        app.idleFor(1000)
        app.tap(R.id.tvVipBadge)
        app.idleFor(1000)
        app.connect()
        for (i in 1..10) {
            app.idleFor(1200)
            // Each range is 2.5 times the normal one: 3.2 × 2.5 = 8.0, 16.0 × 2.5 = 40.0, 1.4 ×
            // 2.5 = 3.5, 6.6 × 2.5 = 16.5.
            assertTrue(speed(R.id.tvDownloadSpeed) in 8.0..40.0 && speed(R.id.tvUploadSpeed) in 3.5..16.5)
        }
    }

    @Test
    fun speedUpdateOfFewBytesLeavesLabelsAlone() {
        app.connect()
        val shown = listOf(R.id.tvDownloadSpeed, R.id.tvUploadSpeed).map(app::text)
        // A report of 2048 bytes, unlike the 3000 shown in the test above, is expected to leave
        // both labels as they were.
        app.activity.sendBroadcast(Intent("com.aldavo.SPEED_UPDATE").setPackage("com.aldavo")
            .putExtra("extra_down_str", "2.0 KB/s").putExtra("extra_up_str", "2.0 KB/s").putExtra("extra_down_bytes", 2048L))
        app.idleFor(0)
        assertEquals(shown, listOf(R.id.tvDownloadSpeed, R.id.tvUploadSpeed).map(app::text))
    }
}
