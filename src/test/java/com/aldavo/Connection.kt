package com.aldavo

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.EchoServer
import stubs.TunDevice
import java.io.File
import java.time.Duration

/**
 * Runs the app as its host would: MainActivity launched with the VPN permission granted, the relay
 * pointed at the stand-in server, and each service intent that the screen starts handed to
 * AldaVoService.
 */
class Connection(device: File?) : AutoCloseable {
    private val server = EchoServer()
    val activity: MainActivity
    var service: ServiceController<AldaVoService>? = null

    init {
        TunDevice.file = device
        ShadowVpnService.setPrepareResult(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("aldavo", Context.MODE_PRIVATE).edit().putString("relay_server", server.address).commit()
        shadowOf(activity).nextStartedActivity // the battery optimisation request of onCreate
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    fun tapConnect(): Intent {
        tap(R.id.btnConnect)
        val intent = shadowOf(activity.application).nextStartedService
        service = (service?.withIntent(intent) ?: Robolectric.buildService(AldaVoService::class.java, intent).create())
            .startCommand(0, 1)
        return intent
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the main thread take what the service's thread sends until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun connect() {
        tapConnect()
        waitUntil { text(R.id.tvConnectionStatus) == activity.getString(R.string.connected) }
    }

    override fun close() {
        if (service != null && text(R.id.tvConnectionStatus) == activity.getString(R.string.connected)) tapConnect()
        server.close()
    }
}
