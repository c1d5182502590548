/*
 * Checks the login screen. Blank fields are refused on the spot, a good sign-in stores the session
 * so a later launch goes straight to Home, and a wrong password shows the server's message and
 * leaves the user signed out.
 */
package com.belrozo.ganhuo

import android.widget.TextView
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun seed() = StubServer.reset()

    @Test
    fun emptyAccountOrPasswordIsRefused() {
        val login = AppHost.launch()
        val err = login.findViewById<TextView>(R.id.tvErr)
        // Only the account is filled, so the blank password is what the error answers.
        login.findViewById<TextView>(R.id.etUser).text = "picker"
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("请输入账号和密码", err.text.toString())
        assertTrue(err.isShown)
    }

    @Test
    fun goodSignInOpensHomeAndStoresTheSession() {
        val home = signIn("delivery")
        assertTrue(home is HomeActivity)
        assertEquals(listOf("delivery"), Session.roles)
        assertEquals("delivery", Session.username)
        assertTrue(Session.isLoggedIn)
        // A new launch with the stored session goes straight to Home.
        assertTrue(AppHost.next(AppHost.launch()) is HomeActivity)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = AppHost.launch()
        AppHost.typeLogin(login, "boss", "wrong")
        val err = login.findViewById<TextView>(R.id.tvErr)
        // The button being enabled again marks the request as finished, so the text is read only
        // after the reply.
        AppHost.waitUntil { err.isShown && login.findViewById<TextView>(R.id.btnLogin).isEnabled }
        assertEquals("账号或密码错误", err.text.toString())
        assertFalse(login.isFinishing)
        assertFalse(Session.isLoggedIn)
    }
}
