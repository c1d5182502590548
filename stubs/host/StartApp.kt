// The app's start under the stand-in host: `mvn test -Dtest=StartApp` (see README). It launches
// the launcher activity, prints the first screen's texts and saves target/start.png.
package stubhost

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launch()
        AppHost.waitUntil { true }
        println("== ${activity.javaClass.simpleName}")
        AppHost.texts(activity.window.decorView).forEach { println(it) }
        AppHost.screenshot(activity, File("target/start.png"))
        println("== screenshot: target/start.png")
    }
}
