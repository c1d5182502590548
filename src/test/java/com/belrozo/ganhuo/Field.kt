package com.belrozo.ganhuo

import android.app.Activity
import stubhost.AppHost

/** Launches the app and signs in with a seed account (password: account + "123"); returns Home. */
fun signIn(user: String): Activity {
    val login = AppHost.launch()
    AppHost.typeLogin(login, user, "${user}123")
    AppHost.waitUntil { login.isFinishing }
    return AppHost.next(login)
}
