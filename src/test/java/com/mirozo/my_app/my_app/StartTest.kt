package com.mirozo.my_app.my_app

import android.content.Intent
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.shadows.ShadowTileRequests

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAnswersAndAsksForTheTileOnce() {
        ShadowTileRequests.requested.clear()
        val dart = Dart()
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        assertEquals("disconnected", dart.call("getStatus"))
        assertSame(Dart.NOT_IMPLEMENTED, dart.call("noSuchMethod"))
        assertEquals(1, ShadowTileRequests.requested.size)
        Dart()
        assertEquals(1, ShadowTileRequests.requested.size)
        assertEquals(true, dart.call("requestTile"))
        assertEquals(VpnQuickSettingsTile::class.java.name, ShadowTileRequests.requested[1].className)
    }

    @Test
    fun listsLauncherApps() {
        val dart = Dart()
        Dart.installLauncherApp("org.example.Mail", "Mail")
        Dart.installLauncherApp("org.example.Gone", "Gone", icon = false)
        @Suppress("UNCHECKED_CAST")
        val apps = (dart.call("getInstalledApps") as List<Map<String, Any>>).associateBy { it["packageName"] }
        val icon = apps.getValue("org.example.Mail")["icon"] as ByteArray
        assertEquals("PNG", String(icon, 1, 3))
        assertEquals("Gone", apps.getValue("org.example.Gone")["appName"])
        assertFalse("icon" in apps.getValue("org.example.Gone"))
    }

    @Test
    fun tileFollowsTheTunnel() {
        val dart = Dart()
        val tile = Robolectric.buildService(VpnQuickSettingsTile::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        dart.connect("allowed_ip=0.0.0.0/0", "10.8.0.2/24", "10.8.0.1", 1280)
        dart.waitFor { tile.qsTile.state == Tile.STATE_ACTIVE }
        tile.onClick()
        dart.startServices()
        dart.waitFor { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals("disconnected", dart.call("getStatus"))
        tile.onStopListening()
    }

    @Test
    fun reopeningSendsNavigateToRoot() {
        val dart = Dart()
        dart.app.newIntent(Intent())
        assertEquals(listOf("navigateToRoot"), dart.fromAndroid)
    }
}
