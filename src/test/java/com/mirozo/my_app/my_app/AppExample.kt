package com.mirozo.my_app.my_app

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start (README): Android starts the app and this plays the Dart side. The test command doesn't run it. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private fun arg(name: String) = System.getProperty(name, "")

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        for (pkg in arg("apps").split(",").filter { it.isNotEmpty() }) Dart.installLauncherApp(pkg, pkg.substringAfterLast('.'))
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.vpn_split_tunneling_packages", arg("split")).commit()
        ShadowLog.stream = System.out
        val dart = Dart()
        var seen = 0
        fun say(what: String, answer: Any?) {
            println("$what -> $answer")
            while (seen < dart.events.size) println("  status event: ${dart.events[seen++]}")
        }

        say("getStatus", dart.call("getStatus"))
        val settings = File(arg("settings")).readText()
        say("connect", dart.connect(settings, arg("address"), arg("dns"), arg("mtu").toInt(), arg("permission") != "deny"))
        dart.waitFor { dart.events.any { it == "connected" || "$it".startsWith("error") } }
        say("getStatus", dart.call("getStatus"))
        say("getConnectedSince", dart.call("getConnectedSince"))
        @Suppress("UNCHECKED_CAST")
        val apps = dart.call("getInstalledApps") as List<Map<String, Any>>
        say("getInstalledApps", apps.map { "${it["appName"]} (${it["packageName"]}, icon ${(it["icon"] as ByteArray?)?.size} bytes)" })
        say("requestTile", dart.call("requestTile"))

        dart.vpn?.let { shadowOf(it.get()).lastForegroundNotification }?.let {
            it.actions[0].actionIntent.send()
            dart.startServices()
            dart.awaitEvent("disconnected")
            say("notification's stop action tapped", "")
        }
        val tile = Robolectric.buildService(VpnQuickSettingsTile::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        say("tile (state ${tile.qsTile.state}) tapped", "opened ${shadowOf(context).nextStartedActivity?.component?.shortClassName}")
        dart.app.newIntent(Intent())
        say("app reopened", "sent to Dart: ${dart.fromAndroid}")
        tile.onStopListening()
    }
}
