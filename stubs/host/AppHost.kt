// Robolectric plays the Android device here (the stand-in host): it launches the app as the
// launcher does and lets a run see and drive its screens.
package stubhost

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.belrozo.ganhuo.R
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppHost {
    /** Starts the manifest's launcher activity the way Android does; the host created WmsApp. */
    fun launch(): Activity {
        // A new process on a device: FileProvider's static cache would keep an earlier test's data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent).get()
    }

    /** Starts the activity that [from] asked for last, as Android would. */
    fun next(from: Activity): Activity = nextController(from).get()

    /** The same, with its controller, to recreate it as a rotation does. */
    fun nextController(from: Activity): ActivityController<Activity> = start(shadowOf(from).nextStartedActivity!!)

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: android.content.Intent): ActivityController<Activity> {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Types the account and password into the sign-in screen and taps login. */
    fun typeLogin(login: Activity, user: String, pass: String) {
        login.findViewById<TextView>(R.id.etUser).text = user
        login.findViewById<TextView>(R.id.etPass).text = pass
        login.findViewById<TextView>(R.id.btnLogin).performClick()
    }

    /** Runs the main looper until [done] holds (network calls finish on their own threads). */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts and hints that a person sees on the screen, top to bottom. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        if (view !is TextView) return emptyList()
        val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
        return if (text.isBlank()) emptyList() else listOf(text)
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
