// The app's start under the stand-in host: `mvn test -Dtest=StartApp` (see README). It launches
// the launcher activity with the server stand-in up, prints the first screen's texts and saves
// target/start.png; with -Daccount= and -Dpassword= it then signs in as a person would and shows
// the next screen the same way (target/start-2.png).
package stubhost

import android.app.Activity
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val login = AppHost.launch()
        show(login, "target/start.png")
        val account = System.getProperty("account") ?: return
        AppHost.typeLogin(login, account, System.getProperty("password").orEmpty())
        val err = login.findViewById<View>(com.belrozo.ganhuo.R.id.tvErr)
        AppHost.waitUntil { login.isFinishing || err.visibility == View.VISIBLE }
        if (!login.isFinishing) return show(login, "target/start-2.png")
        val home = AppHost.next(login)
        val progress = home.findViewById<View>(com.belrozo.ganhuo.R.id.progress)
        AppHost.waitUntil { progress.visibility != View.VISIBLE }
        show(home, "target/start-2.png")
    }

    private fun show(activity: Activity, png: String) {
        AppHost.waitUntil { true }
        println("== ${activity.javaClass.simpleName}")
        AppHost.texts(activity.window.decorView).forEach { println(it) }
        AppHost.screenshot(activity, File(png))
        println("== screenshot: $png")
    }
}
