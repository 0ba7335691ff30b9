package com.mirozo.my_app.my_app

import android.content.pm.PackageInfo
import org.amnezia.awg.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.shadows.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val dart = Dart()
    private val key = "private_key=" + "a1".repeat(32)
    private val settings = "$key\nallowed_ip=10.0.0.0/8\nallowed_ip=fd00::/8"

    @After
    fun stop() {
        dart.vpn?.destroy()
        dart.waitFor { GoBackend.tunnels.isEmpty() }
    }

    @Test
    fun connectsWithPermission() {
        dart.connect(settings, "10.8.0.2/24", "10.8.0.1,10.8.0.53", 1280)
        dart.awaitEvent("connected")
        assertEquals(listOf("connecting", "connected"), dart.events)
        assertEquals("connected", dart.call("getStatus"))
        assertTrue(dart.call("getConnectedSince") as Long > 0)
        assertEquals(settings, GoBackend.tunnels.values.single().settings)
        val tun = ShadowVpnBuilder.established!!
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("10.8.0.1", "10.8.0.53"), tun.dnsServers)
        assertEquals(listOf("10.0.0.0/8", "fd00::/8"), tun.routes)
        dart.events.clear()
        dart.connect(key, "10.8.0.3/24", "10.8.0.1", 1280)
        dart.awaitEvent("connected")
        assertEquals(key, GoBackend.tunnels.values.single().settings)
    }

    @Test
    fun refusedPermissionSendsError() {
        dart.connect(settings, "10.8.0.2/24", "10.8.0.1", 1280, allow = false)
        dart.awaitEvent("error:Разрешение на ВПН отклонено")
        assertNull(dart.vpn)
    }

    @Test
    fun disconnectStopActionAndDestroyTurnTheTunnelOff() {
        val stops = listOf<() -> Unit>(
            { dart.call("disconnect") },
            { shadowOf(dart.vpn!!.get()).lastForegroundNotification.actions[0].actionIntent.send() },
            { dart.vpn!!.destroy(); dart.vpn = null },
        )
        for (stop in stops) {
            dart.connect(settings, "10.8.0.2/24", "10.8.0.1", 1280)
            dart.awaitEvent("connected")
            dart.events.clear()
            stop()
            dart.startServices()
            dart.awaitEvent("disconnected")
            assertTrue(GoBackend.tunnels.isEmpty())
            assertEquals("disconnected", dart.call("getStatus"))
            assertEquals(0L, dart.call("getConnectedSince"))
        }
    }

    @Test
    fun tunnelRules() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.mail" })
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.vpn_split_tunneling_packages", "org.example.mail,org.example.gone").commit()
        dart.connect(key, "10.8.0.2", " ,10.8.0.1,", 1280)
        dart.awaitEvent("connected")
        val tun = ShadowVpnBuilder.established!!
        assertEquals(listOf("10.8.0.2/32"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("10.8.0.1"), tun.dnsServers)
        assertEquals(listOf("org.example.mail"), tun.apps)
    }

    @Test
    fun backendRefusalEndsInError() {
        dart.connect("private_key=short", "10.8.0.2/24", "10.8.0.1", 1280)
        dart.awaitEvent("error:Ошибка запуска туннеля (код -2)")
        assertTrue(shadowOf(dart.vpn!!.get()).isStoppedBySelf)
        assertEquals("disconnected", dart.call("getStatus"))
    }

    @Test
    fun noStatusAfterCancel() {
        dart.cancel()
        dart.connect(settings, "10.8.0.2/24", "10.8.0.1", 1280)
        dart.waitFor { AmneziaVpnService.connected }
        dart.waitFor { true }
        assertEquals(emptyList<Any>(), dart.events)
    }
}
