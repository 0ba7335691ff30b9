/*
 * Runs a foreground VpnService that builds a TUN interface and hands its descriptor to GoBackend,
 * which runs the tunnel described by a settings text. Start and stop intents from onStartCommand
 * are queued on one worker thread. As a result, startTunnel and stopTunnel run one at a time, in
 * arrival order, and never on the main thread. State is published through companion fields, and
 * progress strings such as connecting, connected, disconnected or error: plus a message go to
 * statusListener on the worker thread. The native handle in tunnelHandle is the record of the live
 * tunnel, and stopTunnel clears it before turning the tunnel off.
 */
package com.mirozo.my_app.my_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import org.amnezia.awg.GoBackend

class AmneziaVpnService : VpnService() {

    companion object {
        @Volatile var connected = false
        /**
         * Wall-clock millis from System.currentTimeMillis when the tunnel came up; 0 while
         * disconnected.
         */
        @Volatile var connectedSince: Long = 0L
        /**
         * Invoked from the worker thread, so a receiver that touches UI must switch threads
         * itself.
         */
        var statusListener: ((String) -> Unit)? = null
        /**
         * Fired with no arguments after a successful start and after every stop.
         */
        var stateCallback: (() -> Unit)? = null

        const val ACTION_START = "com.mirozo.my_app.my_app.START_VPN"
        const val ACTION_STOP = "com.mirozo.my_app.my_app.STOP_VPN"
        const val EXTRA_SETTINGS = "settings"
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_DNS = "dns"
        const val EXTRA_MTU = ""
        private const val CHANNEL_ID = "vpn_channel"
    }

    /**
     * Started at construction so its looper exists before the Handler below is created on it.
     */
    private val workerThread = HandlerThread("VpnWorker").apply { start() }
    private val workerHandler = Handler(workerThread.looper)
    /**
     * -1 means no tunnel; any value >= 0 is a live GoBackend handle that must be passed to
     * awgTurnOff.
     */
    private var tunnelHandle = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or action just returns; START_NOT_STICKY asks the system not to recreate
        // the service after it is killed.
        val action = intent?.action ?: return START_NOT_STICKY
        when (action) {
            ACTION_START -> {
                // Without settings the start is dropped and no foreground notification is shown.
                val settings = intent.getStringExtra(EXTRA_SETTINGS) ?: return START_NOT_STICKY
                val addrStr = intent.getStringExtra(EXTRA_ADDRESS) ?: ""
                val dns = intent.getStringExtra(EXTRA_DNS) ?: "1.1.1.1"
                val mtu = intent.getIntExtra(EXTRA_MTU, 1350)
                // Runs on the main thread before the worker task is posted, since a service
                // started with startForegroundService must call startForeground promptly.
                showForegroundNotification()
                workerHandler.post { startTunnel(settings, addrStr, dns, mtu) }
            }
            ACTION_STOP -> {
                // Posted to the same queue, so a stop sent right after a start runs once that
                // start has finished.
                workerHandler.post { stopTunnel(fromDestroy = false) }
            }
        }
        return START_NOT_STICKY
    }

    private fun showForegroundNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        val stopIntent = Intent(this, AmneziaVpnService::class.java).apply { action = ACTION_STOP }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that delivers
        // ACTION_STOP back to onStartCommand; FLAG_IMMUTABLE is required for PendingIntents from
        // API 31.
        val stopPending = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("VPN подключён")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .addAction(android.R.drawable.ic_media_pause, "", stopPending)
                .setOngoing(true)
                .build()
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("")
                .setContentText("VPN подключён")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .addAction(android.R.drawable.ic_media_pause, "", stopPending)
                .setOngoing(true)
                .build()
        }

        // From API 34 startForeground takes a foreground service type, which must be one declared
        // for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }
    }

    private fun parseAddressWithPrefix(address: String): Pair<String, Int> {
        return if (address.contains('/')) {
            val parts = address.split('/')
            Pair(parts[0], parts[1].toIntOrNull() ?: 32)
        } else {
            Pair(address, 32)
        }
    }

    /**
     * Runs only on the worker thread: it configures the builder with address, MTU, DNS, routes and
     * the per-app filter, establishes the interface, starts GoBackend on the detached descriptor,
     * then protects the tunnel's sockets.
     */
    private fun startTunnel(settings: String, addressStr: String, dns: String, mtu: Int) {
        statusListener?.invoke("connecting")

        try {
            // Failure to create the directory is ignored and the start continues.
            val socketDir = File(applicationContext.dataDir, "wg_uapi")
            socketDir.mkdirs()
        } catch (e: Exception) { }

        try {
            val (ip, prefix) = parseAddressWithPrefix(addressStr)
            val builder = Builder()
                .setSession("PryanikVPN")
                .addAddress(ip, prefix)
                .setMtu(mtu)

            for (d in dns.split(",")) {
                val trimmed = d.trim()
                if (trimmed.isNotEmpty()) {
                    try { builder.addDnsServer(trimmed) } catch (_: Exception) {}
                }
            }

            val allowedIpLines = settings.lines().filter { it.startsWith("allowed_ip=") }
            for (line in allowedIpLines) {
                val cidr = line.removePrefix("allowed_ip=").trim()
                if (cidr.contains('/')) {
                    val cp = cidr.split('/')
                    try { builder.addRoute(cp[0], cp[1].toInt()) } catch (_: Exception) {}
                }
            }

            // With no allowed_ip= text anywhere in the settings, all IPv4 traffic is routed
            // through the tunnel.
            if (!settings.contains("allowed_ip=")) {
                builder.addRoute("0.0.0.0", 0)
            }

            // Split tunneling: через VPN идут только указанные пакеты
            val splitPackages = getSplitTunnelPackages()
            // An empty list adds no app filter, so every app uses the VPN; otherwise only listed
            // apps do, and packages the builder rejects are skipped.
            for (pkg in splitPackages) {
                try { builder.addAllowedApplication(pkg) } catch (_: Exception) {}
            }

            // establish returns null when VPN consent has not been granted or was revoked.
            val pfd: ParcelFileDescriptor? = builder.establish()
            if (pfd == null) {
                statusListener?.invoke("error:Не удалось создать TUN интерфейс")
                stopSelf()
                return
            }

            // detachFd hands the raw descriptor to the code below; pfd no longer closes it.
            val tunFd = pfd.detachFd()
            // A tunnel from an earlier start is turned off before its handle is replaced.
            if (tunnelHandle >= 0) GoBackend.awgTurnOff(tunnelHandle)
            tunnelHandle = GoBackend.awgTurnOn("PryanikVPN", tunFd, settings)
            if (tunnelHandle < 0) {
                Log.e("", "awgTurnOn failed: $tunnelHandle")
                // The raw descriptor is re-wrapped so it can be closed when the start fails.
                try { ParcelFileDescriptor.adoptFd(tunFd).close() } catch (_: Exception) {}
                statusListener?.invoke("error:Ошибка запуска туннеля (код $tunnelHandle)")
                stopSelf()
                return
            }

            var v4Protected = false
            var v6Protected = false
            // Polls up to 10 times, 50 ms apart (about 0.5 s), for the IPv4 and IPv6 sockets; each
            // one found goes to protect so its own packets bypass the VPN, and sockets still
            // missing do not stop the connect.
            for (i in 0 until 10) {
                if (!v4Protected) {
                    val s = GoBackend.awgGetSocketV4(tunnelHandle)
                    if (s >= 0) { protect(s); v4Protected = true }
                }
                if (!v6Protected) {
                    val s6 = GoBackend.awgGetSocketV6(tunnelHandle)
                    if (s6 >= 0) { protect(s6); v6Protected = true }
                }
                if (v4Protected && v6Protected) break
                Thread.sleep(50)
            }
            Log.d("", "Socket protection: v4=$v4Protected$v6Protected handle=$tunnelHandle")

            connected = true
            connectedSince = System.currentTimeMillis()
            statusListener?.invoke("connected")
            stateCallback?.invoke()

        } catch (e: Exception) {
            // Any exception while building or starting is reported as error: plus its message, and
            // the service stops.
            Log.e("", "startTunnel error", e)
            statusListener?.invoke("error:${e.message}")
            stopSelf()
        }
    }

    private fun getSplitTunnelPackages(): List<String> {
        // Reads the store written by Flutter's shared_preferences plugin, whose keys carry a
        // flutter. prefix; the value is a comma-joined package list and empty entries are dropped.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val packages = prefs.getString("flutter.vpn_split_tunneling_packages", null) ?: return emptyList()
        return packages.split(",").filter { it.isNotEmpty() }
    }

    /**
     * The handle is cleared before awgTurnOff, so a repeated call finds -1 and does nothing
     * native.
     */
    private fun stopTunnel(fromDestroy: Boolean) {
        connected = false
        connectedSince = 0L
        val handle = tunnelHandle
        tunnelHandle = -1
        if (handle >= 0) {
            try { GoBackend.awgTurnOff(handle) } catch (e: Exception) { Log.e("", "awgTurnOff error", e) }
        }
        // Called from onDestroy the service is already ending, so leaving foreground and stopSelf
        // are skipped.
        if (!fromDestroy) {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
        statusListener?.invoke("disconnected")
        stateCallback?.invoke()
    }

    override fun onDestroy() {
        // The stop is queued before quitSafely, which still runs messages already due. As a
        // result, the tunnel is shut down on the worker thread after any pending start.
        workerHandler.post { stopTunnel(fromDestroy = true) }
        workerThread.quitSafely()
        super.onDestroy()
    }
}
