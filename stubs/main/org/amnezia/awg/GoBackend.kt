// Stand-in for the AmneziaWG native backend, a JNI library that no registry serves. It checks the
// settings as the backend's key=value lines and keeps each tunnel under a handle; it opens no
// sockets and moves no packets.
package org.amnezia.awg

import android.util.Log

object GoBackend {
    class Tunnel(val name: String, val tunFd: Int, val settings: String)

    val tunnels = java.util.concurrent.ConcurrentHashMap<Int, Tunnel>()
    private var nextHandle = 0
    private val key = Regex("[0-9a-fA-F]{64}")

    @Synchronized
    fun awgTurnOn(ifName: String, tunFd: Int, settings: String): Int {
        for (line in settings.lines().filter { it.isNotBlank() }) {
            if (!line.contains('=')) return -1
            val (name, value) = line.split('=', limit = 2)
            if ((name == "private_key" || name == "public_key") && !key.matches(value)) return -2
        }
        val handle = nextHandle++
        tunnels[handle] = Tunnel(ifName, tunFd, settings)
        Log.i("GoBackend", "tunnel $handle up: $ifName on fd $tunFd")
        return handle
    }

    @Synchronized
    fun awgTurnOff(handle: Int) {
        tunnels.remove(handle)
    }

    fun awgGetSocketV4(handle: Int) = -1

    fun awgGetSocketV6(handle: Int) = -1
}
