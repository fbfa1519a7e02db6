/*
 * Runs the VPN as a foreground service whose only state shared between the main thread and the
 * relay thread is the volatile running flag. onStartCommand either stops the service on
 * com.aldavo.STOP or starts one relay thread for the selected server. That thread builds the tun
 * interface and opens a protected, connected UDP channel. It then polls both in one loop, sending
 * each tun read out as a datagram and writing each datagram back into the tun. Byte counts go out
 * when each window of at least a second ends, and any failure ends the loop with a DROPPED status
 * and stops the service.
 */
package com.aldavo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Locale

/**
 * VPN service that MainActivity starts.
 * Builds the tunnel for the selected server and relays each packet of it as one UDP datagram to that
 * server, writing what comes back into the tunnel. Reports com.aldavo.STATUS and, every second,
 * com.aldavo.SPEED_UPDATE to the screen.
 */
class AldaVoService : VpnService() {

    companion object {
        private const val CHANNEL_ID = "aldavo_vpn"
        /**
         * Port added to the selected server's address when no relay_server preference is set,
         * giving a target such as "host:1194".
         */
        private const val SERVER_PORT = 1194
    }

    /**
     * The main thread writes it and the relay loop reads it on every pass, hence volatile; once
     * false, a later start can launch a new relay thread.
     */
    @Volatile
    private var running = false
    private var relayThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.aldavo.STOP") {
            running = false
            // Blocks until the loop sees running false at the end of its current pass, so relay's
            // finally has closed the socket and tun before the service stops.
            relayThread?.join()
            stopVpn()
            return START_NOT_STICKY
        }
        startForeground(1, buildNotification())
        val server = VpnServerManager.getInstance().getSelectedServer() ?: return START_NOT_STICKY
        // A repeated start while the relay runs only posts the notification again, so there is
        // never a second relay thread.
        if (!running) {
            running = true
            relayThread = Thread { relay(server) }.apply { start() }
        }
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("VPN tunnel active")
            .setOngoing(true)
            .build()
    }

    private fun relay(server: VpnServer) {
        var tunnel: ParcelFileDescriptor? = null
        var channel: DatagramChannel? = null
        try {
            // establish() gives null when the app has no VPN permission, which becomes the
            // IOException below and so a DROPPED status; the /32 address and /0 route send all
            // IPv4 traffic into the tun, and non-blocking mode lets the loop poll it.
            tunnel = Builder()
                .setSession(server.name)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .setBlocking(false)
                .establish() ?: throw IOException("VPN tunnel could not be established")

            // The relay's own socket stays outside the tunnel.
            channel = DatagramChannel.open()
            // Without this, the relay's own datagrams would be routed back into the tun.
            protect(channel.socket())
            // The target is split at the last colon, so "host:5000" gives host "host" and port
            // 5000; a port that is not a number throws into the catch below.
            val target = getSharedPreferences("aldavo", MODE_PRIVATE).getString("relay_server", null)
                ?: "${server.address}:$SERVER_PORT"
            channel.connect(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()))
            // The channel connects in blocking mode and is then switched, so read() returns 0 when
            // no datagram waits.
            channel.configureBlocking(false)
            sendStatus("CONNECTED", "Connected to ${server.name}")

            val input = FileInputStream(tunnel.fileDescriptor)
            val output = FileOutputStream(tunnel.fileDescriptor)
            // One 32767-byte buffer serves both directions; limit and clear below reset it between
            // the two uses.
            val packet = ByteBuffer.allocate(Short.MAX_VALUE.toInt())
            var downBytes = 0L
            var upBytes = 0L
            var secondStart = SystemClock.elapsedRealtime()
            while (running) {
                var idle = true
                // This fills the backing array without moving the buffer's position, so the limit
                // set next alone decides how much write sends.
                val sent = input.read(packet.array())
                if (sent > 0) {
                    packet.limit(sent)
                    channel.write(packet)
                    upBytes += sent
                    idle = false
                }
                packet.clear()
                val received = channel.read(packet)
                if (received > 0) {
                    output.write(packet.array(), 0, received)
                    downBytes += received
                    idle = false
                }
                packet.clear()
                // Counts cover the whole window since secondStart, which can run past 1000 ms; for
                // example, 3000 bytes received go out as "2.9 KB/s" with extra_down_bytes 3000.
                if (SystemClock.elapsedRealtime() - secondStart >= 1000) {
                    sendBroadcast(Intent("com.aldavo.SPEED_UPDATE").setPackage(packageName)
                        .putExtra("extra_down_str", formatSpeed(downBytes))
                        .putExtra("extra_up_str", formatSpeed(upBytes))
                        .putExtra("extra_down_bytes", downBytes))
                    downBytes = 0L
                    upBytes = 0L
                    secondStart = SystemClock.elapsedRealtime()
                }
                // Sleeps only on passes that moved no data in either direction, so an idle loop
                // does not spin.
                if (idle) Thread.sleep(20)
            }
        } catch (e: Exception) {
            // On the STOP path the loop simply ends and never reaches here; clearing running lets
            // a later start launch a fresh thread.
            running = false
            sendStatus("DROPPED", e.message ?: e.toString())
            stopVpn()
        } finally {
            // Runs on every exit; closing the tun descriptor takes the VPN interface down.
            channel?.close()
            tunnel?.close()
        }
    }

    /**
     * Locale.US keeps a decimal point whatever the device locale, so 1536 bytes give "1.5 KB/s".
     */
    private fun formatSpeed(bytes: Long) = String.format(Locale.US, "%.1f KB/s", bytes / 1024.0)

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    private fun sendStatus(status: String, message: String) {
        sendBroadcast(Intent("com.aldavo.STATUS").setPackage(packageName)
            .putExtra("status", status)
            .putExtra("message", message))
    }

    private fun stopVpn() {
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
