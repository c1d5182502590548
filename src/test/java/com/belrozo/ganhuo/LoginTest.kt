package com.belrozo.ganhuo

import android.widget.TextView
import com.belrozo.ganhuo.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubhost.AppHost

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun emptyAccountOrPasswordIsRefused() {
        val login = AppHost.launch() as LoginActivity
        val err = login.findViewById<TextView>(R.id.tvErr)
        login.findViewById<TextView>(R.id.etUser).text = "picker"
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("请输入账号和密码", err.text.toString())
        assertTrue(err.isShown)
    }
}
