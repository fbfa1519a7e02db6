/*
 * Stand-in for the VPN server that AldaVoService relays to: a plain UDP echo on 127.0.0.1 that sends
 * each datagram back where it came from. Tests and the start example point the app's relay_server
 * setting at its address.
 */
package stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class EchoServer : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val address = "127.0.0.1:${socket.localPort}"

    init {
        Thread {
            val buffer = ByteArray(65535)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    socket.send(packet)
                }
            } catch (e: IOException) {
                // closed
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
