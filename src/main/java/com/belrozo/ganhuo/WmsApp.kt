/*
 * Initializes the global Session with this Application when the app process starts.
 */
package com.belrozo.ganhuo

import android.app.Application
import com.belrozo.ganhuo.data.Session

/** Application 入口：在这里初始化全局单例 Session */
class WmsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
    }
}
