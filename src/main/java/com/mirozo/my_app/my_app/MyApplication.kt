package com.mirozo.my_app.my_app

class MyApplication : Y.b_2() {
    override fun onCreate() {
        super.onCreate()
    }
}
