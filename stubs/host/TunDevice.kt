/*
 * Host stand-in for the tun device. Robolectric's VpnService.Builder.establish() returns null and its
 * VpnService can't protect a UDP socket; these shadows, registered in robolectric.properties, hand
 * out a descriptor on TunDevice.file (none while it is null) and answer protect. The relay reads from
 * and writes to that file at one shared position, so bytes appended to it play packets from the apps.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.DatagramSocket

object TunDevice {
    @Volatile
    var file: File? = null
}

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor? =
        TunDevice.file?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket) = true
}
