package com.mirozo.my_app.my_app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the Dart side of the channels for the tests and the start's example, and Android's part in
 * starting the services that the app asks for.
 */
class Dart {
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = app.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = CopyOnWriteArrayList<Any?>()
    val fromAndroid = ArrayList<String>()
    var vpn: ServiceController<AmneziaVpnService>? = null

    init {
        messenger.dartSide = { _, call -> fromAndroid += call.method }
        messenger.listen("pryanik.vpn/status") { events += it }
    }

    fun cancel() = messenger.cancel("pryanik.vpn/status")

    /** Calls [method] on the control channel, plays Android's part with [android], and waits for the answer. */
    fun call(method: String, arguments: Any? = null, android: () -> Unit = {}): Any? {
        var answer: Any? = NO_ANSWER
        messenger.invokeFromDart("pryanik.vpn/control", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        android()
        waitFor { answer !== NO_ANSWER }
        return answer
    }

    /** Calls connect, answering Android's VPN dialog with [allow] when it asks. */
    fun connect(settings: String, address: String, dns: String, mtu: Int, allow: Boolean = true): Any? {
        val arguments = mapOf("settings" to settings, "address" to address, "dns" to dns, "" to mtu)
        return call("connect", arguments) {
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            startServices()
        }
    }

    /** Hands each intent that the app sent to AmneziaVpnService to the service, as Android does. */
    fun startServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = application.nextStartedService ?: return
            val service = vpn ?: Robolectric.buildService(AmneziaVpnService::class.java).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Runs the UI thread until [done], for the work that the service does on its own thread. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
        error("timed out; events: $events")
    }

    fun awaitEvent(event: String) = waitFor { event in events }

    companion object {
        private val NO_ANSWER = Any()
        val NOT_IMPLEMENTED = Any()

        /** Installs a launcher app in the device's package manager; its icon can be had when [icon]. */
        fun installLauncherApp(pkg: String, label: String, icon: Boolean = true) {
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            packages.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            if (icon) packages.setApplicationIcon(pkg, ColorDrawable(Color.GREEN))
            packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; applicationInfo = app }
            })
        }
    }
}
