package com.mirozo.my_app.my_app

import android.app.Application

class Y {
    open class b_2 : Application()
}
