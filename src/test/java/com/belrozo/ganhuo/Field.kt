package com.belrozo.ganhuo

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import stubhost.AppHost

/** Launches the app and signs in with a seed account (password: account + "123"); returns Home. */
fun signIn(user: String): Activity {
    val login = AppHost.launch()
    AppHost.typeLogin(login, user, "${user}123")
    AppHost.waitUntil { login.isFinishing }
    return AppHost.next(login)
}

/** Lays the list out once its rows are there and taps the row showing [label]. */
fun tapRow(rv: RecyclerView, label: String) {
    var row: View? = null
    AppHost.waitUntil {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1600)
        row = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { v -> AppHost.texts(v).any { label in it } }
        row != null
    }
    row!!.performClick()
}
