package com.aldavo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: launches MainActivity in Robolectric as the launcher does, connects to the stand-in
 * server through the stand-in tun device and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private fun Connection.printScreen(moment: String) {
        println("--- $moment")
        println("server:   ${text(R.id.tvServerTitle)} (${text(R.id.tvServerPing)})")
        println("status:   ${text(R.id.tvConnectionStatus)}")
        println("download: ${text(R.id.tvDownloadSpeed)}   upload: ${text(R.id.tvUploadSpeed)}")
        println("badge:    ${text(R.id.tvVipBadge)}")
    }

    @Test
    fun start() {
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        Connection(device).use { app ->
            app.idleFor(1000)
            app.printScreen("main screen")
            app.connect()
            app.printScreen("after tapping connect")
            device.appendBytes(ByteArray(4096))
            app.waitUntil { device.length() == 8192L }
            app.idleFor(1000)
            app.waitUntil { app.text(R.id.tvDownloadSpeed).endsWith("KB/s") }
            app.printScreen("after 4096 bytes went through the tunnel and back")
        }
    }
}
