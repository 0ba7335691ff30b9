/*
 * Application subclass that adds nothing beyond the default onCreate.
 */
package com.mirozo.my_app.my_app

import android.app.Application

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
