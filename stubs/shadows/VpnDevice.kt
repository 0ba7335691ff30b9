// Stand-in for the parts of Android's VPN device that Robolectric leaves out, as Robolectric shadows
// (listed in src/test/resources/robolectric.properties; compiled for the tests and the start only):
// the TUN interface that VpnService.Builder makes, handing its fd number over and back, the
// PendingIntent form of TileService.startActivityAndCollapse, and the status bar's tile request.
package stubs.shadows

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.util.Log
import com.android.internal.net.VpnConfig
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val dnsServers = ArrayList<String>()
    val apps = ArrayList<String>()
    private val config get() = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
    val mtu get() = config.mtu

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    /** Android refuses an app that isn't installed with NameNotFoundException. */
    @Implementation
    fun addAllowedApplication(packageName: String) = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        apps += packageName
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        Log.i("VpnDevice", "TUN ${config.session}: addresses $addresses, routes $routes, dns $dnsServers, mtu $mtu, apps $apps")
        established = this
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The interface that was last established. */
        @Volatile var established: ShadowVpnBuilder? = null
    }
}

/** detachFd hands the fd's number out; adoptFd takes that number back to its descriptor. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
    @RealObject lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        val fd = ReflectionHelpers.getField<Int>(descriptor.fileDescriptor, "fd")
        detached[fd] = descriptor
        return fd
    }

    companion object {
        private val detached = java.util.concurrent.ConcurrentHashMap<Int, ParcelFileDescriptor>()

        @JvmStatic
        @Implementation
        fun adoptFd(fd: Int): ParcelFileDescriptor = detached.remove(fd)!!
    }
}

@Implements(TileService::class)
class ShadowTileCollapse : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}

/** Records each request to add a tile; the user's answer never comes. */
@Implements(StatusBarManager::class)
class ShadowTileRequests : ShadowStatusBarManager() {
    @Implementation(minSdk = 33)
    fun requestAddTileService(tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
        Log.i("VpnDevice", "asks the user to add the tile $label")
        requested += tile
    }

    companion object {
        val requested = CopyOnWriteArrayList<ComponentName>()
    }
}
