/*
 * Flutter activity that bridges Dart to the VPN service over the control method channel and the
 * status event channel. A connect call first asks VpnService.prepare. If a consent dialog is
 * needed, the call's Result and arguments are parked in fields until onActivityResult with request
 * code 100 resumes them. Status strings from the service reach Dart through statusListener, which
 * moves to the UI thread before writing to the event sink. It also lists launcher apps with icons
 * for split tunneling and asks once for the quick settings tile.
 */
package com.mirozo.my_app.my_app

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {

    /**
     * Held only while the consent dialog is open; answered and cleared in onActivityResult.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Null until Dart listens; statuses sent while it is null are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Arguments of the connect call waiting on the consent dialog.
     */
    private var pendingSettings = ""
    private var pendingAddress = ""
    private var pendingDns = ""
    private var pendingMtu = 1350
    /**
     * One fixed instance, so onDestroy can check by identity whether the service still points at
     * this activity.
     */
    private val statusListener: (String) -> Unit = { status -> postStatusToUi(status) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Static hook on the service; a newer activity overwrites it.
        AmneziaVpnService.statusListener = statusListener

        // Shows the tile prompt at most once, tracked in vpn_prefs.
        requestTileIfNeeded()

        // MethodChannel
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "pryanik.vpn/control"
        ).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }

        // EventChannel для статусов
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "pryanik.vpn/status"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onDestroy() {
        // The identity check keeps a newer activity's listener if one already replaced this one.
        if (AmneziaVpnService.statusListener === statusListener) AmneziaVpnService.statusListener = null
        super.onDestroy()
    }

    private fun postStatusToUi(status: String) {
        // The service calls this from its worker thread, while EventSink must be used on the main
        // thread.
        runOnUiThread { sendStatusEvent(status) }
    }

    private fun sendStatusEvent(status: String) {
        eventSink?.success(status)
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                val settings = call.argument<String>("settings") ?: ""
                val address = call.argument<String>("address") ?: ""
                val dns = call.argument<String>("dns") ?: "1.1.1.1"
                val mtu = call.argument<Int>("") ?: 1350
                connectVpn(result, settings, address, dns, mtu)
            }
            "disconnect" -> {
                try {
                    val intent = Intent(this, AmneziaVpnService::class.java).apply {
                        action = AmneziaVpnService.ACTION_STOP
                    }
                    // A stop intent goes through startService; if that throws, Dart is told
                    // disconnected directly.
                    startService(intent)
                } catch (_: Exception) {
                    // Fallback: если startService упал, сбрасываем UI напрямую
                    runOnUiThread { sendStatusEvent("disconnected") }
                }
                // Answers at once; the real disconnect arrives later as a status event.
                result.success(null)
            }
            "getStatus" -> {
                // Read straight from the service's companion field, with no call to the service.
                result.success(if (AmneziaVpnService.connected) "connected" else "disconnected")
            }
            "getConnectedSince" -> {
                // Epoch millis of the connect, or 0 when disconnected.
                result.success(AmneziaVpnService.connectedSince)
            }
            "getInstalledApps" -> {
                // PackageManager работает в фоновом потоке — чтобы не блокировать UI
                val executor = Executors.newSingleThreadExecutor()
                // The PackageManager work runs off the UI thread, but the reply is sent on the UI
                // thread.
                executor.execute {
                    val apps = getInstalledApps()
                    runOnUiThread { result.success(apps) }
                }
                // shutdown lets the queued task finish and only stops new tasks.
                executor.shutdown()
            }
            "requestTile" -> {
                result.success(requestQuickSettingsTile())
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 is the request code used in connectVpn.
        if (requestCode == 100) {
            val pending = pendingResult
            pendingResult = null
            if (resultCode == Activity.RESULT_OK) {
                // The parked arguments are used only on RESULT_OK; either way the Dart call
                // completes with null, and a refusal shows up as an error status event.
                startVpnService(pendingSettings, pendingAddress, pendingDns, pendingMtu)
                pending?.success(null)
            } else {
                runOnUiThread { sendStatusEvent("error:Разрешение на ВПН отклонено") }
                pending?.success(null)
            }
        } else {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // При повторном открытии активности Flutter возвращается к корневому экрану
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Tells Dart to return to its root route; if no engine is attached, nothing is sent.
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            MethodChannel(messenger, "pryanik.vpn/control")
                .invokeMethod("navigateToRoot", null)
        }
    }

    private fun connectVpn(result: MethodChannel.Result, settings: String, address: String, dns: String, mtu: Int) {
        // prepare returns an Intent when the user must grant VPN consent, and null when consent is
        // already held.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            pendingResult = result
            pendingSettings = settings
            pendingAddress = address
            pendingDns = dns
            pendingMtu = mtu
            @Suppress("DEPRECATION")
            startActivityForResult(prepareIntent, 100)
        } else {
            startVpnService(settings, address, dns, mtu)
            result.success(null)
        }
    }

    private fun startVpnService(settings: String, address: String, dns: String, mtu: Int) {
        val intent = Intent(this, AmneziaVpnService::class.java).apply {
            action = AmneziaVpnService.ACTION_START
            putExtra(AmneziaVpnService.EXTRA_SETTINGS, settings)
            putExtra(AmneziaVpnService.EXTRA_ADDRESS, address)
            putExtra(AmneziaVpnService.EXTRA_DNS, dns)
            putExtra(AmneziaVpnService.EXTRA_MTU, mtu)
        }
        // From API 26 the service is started with startForegroundService, matched by the service
        // calling startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun getInstalledApps(): List<Map<String, Any>> {
        val pm = packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // API 33 added the ResolveInfoFlags overload; older versions use the int flags form.
        val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mainIntent, 0)
        }
        // 40dp в пикселях для нужной плотности экрана
        val iconSizePx = (40 * resources.displayMetrics.density).toInt()
        // Each launcher activity becomes a map of packageName, appName and PNG icon bytes; for
        // example, density 2.75 gives 110 px icons. If drawing the icon throws, the map has no
        // icon key, and an app with several launcher activities appears more than once.
        return resolveInfoList.mapNotNull { info ->
            val pkg = info.activityInfo.packageName
            val name = info.loadLabel(pm).toString()
            try {
                val drawable = pm.getApplicationIcon(pkg)
                val bmp = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                drawable.setBounds(0, 0, iconSizePx, iconSizePx)
                drawable.draw(canvas)
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 80, baos)
                // Freed right after compress, since only the bytes are kept.
                bmp.recycle()
                mapOf("packageName" to pkg, "appName" to name, "icon" to baos.toByteArray())
            } catch (e: Exception) {
                mapOf("packageName" to pkg, "appName" to name)
            }
        }
    }

    /**
     * Запрашивает добавление плитки в Quick Settings.
     * Android 13+ (API 33): системный диалог.
     * Возвращает true если запрос отправлен, false если версия не поддерживается.
     */
    private fun requestQuickSettingsTile(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val statusBarManager = getSystemService(StatusBarManager::class.java)
            // The callback runs on mainExecutor and discards the user's choice.
            statusBarManager.requestAddTileService(
                ComponentName(this, VpnQuickSettingsTile::class.java),
                "Пряник VPN",
                Icon.createWithResource(this, R.drawable.ic_vpn_notification),
                mainExecutor
            ) { _ -> /* результат системного диалога */ }
            true
        } else {
            false
        }
    }

    // Вызывается при настройке движка; плитка запрашивается только один раз.
    private fun requestTileIfNeeded() {
        val prefs = getSharedPreferences("vpn_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("tile_requested", false)) return
        // The flag is saved before the request, so a denied or failed prompt is not shown again.
        prefs.edit().putBoolean("tile_requested", true).apply()
        requestQuickSettingsTile()
    }
}
