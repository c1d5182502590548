/*
 * Robolectric tests drive the app's update check against the version file the server serves. They
 * cover the manual check from the Mine panel, the prompt at launch and its debounce, forced and
 * minimum-version prompts, a prompt lost with its screen, the install-permission and signature
 * gates, and a failing download. seed resets the server and clears AppUpdater's static flags and
 * last-check time, so no test inherits another's debounce or in-progress state. serveNewer
 * publishes a version one above the app. toastAfter and shownDialog wait for a new toast or
 * dialog, not one left by an earlier step.
 */
package com.belrozo.ganhuo

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belrozo.ganhuo.util.AppUpdater
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Before
    fun seed() {
        StubServer.reset()
        // A launch on a device starts a new process; the host keeps AppUpdater's state between
        // tests, so it is cleared here as a new process would have it.
        for (f in AppUpdater::class.java.declaredFields) {
            f.isAccessible = true
            when (f.type) {
                AtomicBoolean::class.java -> (f.get(null) as AtomicBoolean).set(false)
                // A zero last-check time puts the first check of a test outside any debounce
                // window.
                java.lang.Long.TYPE -> if (f.name == "lastCheckAt") f.setLong(null, 0L)
            }
        }
    }

    /** Serves a version file one above the app (0.30.3, 303) with [fields] over the stand-in's. */
    private fun serveNewer(vararg fields: Pair<String, Any>) {
        val v = JSONObject(StubServer.defaultVersion()).put("versionCode", 303).put("versionName", "0.30.3")
        // The extra fields are applied after the version is set, so a caller could also override
        // versionCode or versionName.
        for ((k, x) in fields) v.put(k, x)
        StubServer.setVersion(v.toString())
    }

    private fun toastAfter(action: () -> Unit): String {
        // The toast count is taken before the action so the wait ends on a new toast. In the first
        // test both checks could otherwise match the earlier toast still on record.
        val n = ShadowToast.shownToastCount()
        action()
        AppHost.waitUntil { ShadowToast.shownToastCount() > n }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Taps "check for update" in Home's Mine panel and returns the dialog it brings up. */
    private fun checkFromMine(home: Activity): Dialog {
        val before = ShadowDialog.getLatestDialog()
        tapMineUpdate(home)
        return shownDialog(before)
    }

    private fun tapMineUpdate(home: Activity) {
        home.findViewById<View>(R.id.btnHeaderMine).performClick()
        home.findViewById<View>(R.id.btnMineUpdate).performClick()
    }

    private fun shownDialog(before: Dialog?): Dialog {
        // The identity test skips a dialog that was already latest before the tap, even if it is
        // still showing.
        AppHost.waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog()
    }

    private fun texts(d: Dialog) = AppHost.texts(d.window!!.decorView)

    private fun back(d: Dialog) {
        // A dialog acts on Back only when the key goes up after a matching key-down, so both
        // events are sent.
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun manualCheckFromMineSaysUpToDateOrFailed() {
        val home = signIn("picker")
        // 0.30.2 is the app's own version, as in the default version file, so the check reports it
        // as current.
        assertEquals("已是最新版本 0.30.2", toastAfter { tapMineUpdate(home) })
        // With no version file the server answers 404, which the check reports as a failure.
        StubServer.setVersion(null)
        assertEquals("检查更新失败，请稍后重试", toastAfter { tapMineUpdate(home) })
    }

    @Test
    fun newerVersionAtLaunchShowsDialogOnceAndLaterClosesIt() {
        serveNewer("note" to "新增装车拍照")
        val login = AppHost.launch()
        val d = shownDialog(null)
        // Title, version as name and code, the note, then the Later and Update buttons, in screen
        // order.
        assertEquals(listOf("发现新版本", "0.30.3（303）", "新增装车拍照", "稍后", "立即更新"), texts(d))
        d.findViewById<View>(R.id.btnUpdateLater).performClick()
        assertFalse(d.isShowing)
        // Home's own checks at start and resume fall in the debounce window: no second prompt.
        AppHost.typeLogin(login, "picker", "picker123")
        AppHost.waitUntil { login.isFinishing }
        AppHost.next(login)
        // About a second of idling, 50 rounds of 20 ms, gives Home's start and resume checks time
        // to run before the test asserts that no other dialog appeared.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(ShadowDialog.getLatestDialog() === d)
    }

    @Test
    fun forceOrMinimumAboveTheAppHidesLaterAndHoldsAgainstBack() {
        val home = signIn("picker")
        serveNewer("force" to true)
        val forced = checkFromMine(home)
        // With force set, and with a minimum version of 303 above the app's 302, Later is hidden
        // and Back does not close the prompt. The test dismisses these prompts itself; a plain
        // newer version closes on Back.
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btnUpdateLater).visibility)
        back(forced)
        assertTrue(forced.isShowing)
        forced.dismiss()
        serveNewer("minVersionCode" to 303)
        val below = checkFromMine(home)
        assertEquals(View.GONE, below.findViewById<View>(R.id.btnUpdateLater).visibility)
        back(below)
        assertTrue(below.isShowing)
        below.dismiss()
        serveNewer()
        val optional = checkFromMine(home)
        back(optional)
        assertFalse(optional.isShowing)
    }

    @Test
    fun aDialogLostWithItsScreenIsShownAgainByTheNextCheck() {
        signIn("picker")
        // A launch with the stored session opens Home; its controller recreates it as a rotation does.
        val screen = AppHost.nextController(AppHost.launch())
        serveNewer()
        val d = checkFromMine(screen.get())
        // The screen goes under the dialog: the next check shows one again.
        checkFromMine(screen.recreate().get())
        assertFalse(d.isShowing)
    }

    @Test
    fun updateNowAsksForInstallPermissionThenRefusesAnApkOfAnotherSigner() {
        val home = signIn("picker")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Gives the installed app a signature that the downloaded package is not expected to
        // carry, so installation must be refused after download.
        pm.getInternalMutablePackageInfo(home.packageName).signatures = arrayOf(Signature("0a0b0c0d"))
        serveNewer()
        var d = checkFromMine(home)
        // Install permission is not granted yet, so the tap only toasts and opens the per-app
        // setting for unknown sources.
        val toast = toastAfter { d.findViewById<View>(R.id.btnUpdateNow).performClick() }
        assertEquals("请允许安装未知应用后，再点更新", toast)
        val setting = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.belrozo.ganhuo", setting.dataString)

        pm.setCanRequestPackageInstalls(true)
        d = checkFromMine(home)
        var progress: Dialog? = null
        val refused = toastAfter {
            d.findViewById<View>(R.id.btnUpdateNow).performClick()
            // The progress dialog is captured inside the action, before toastAfter idles the
            // looper, so its first state of 0% is seen.
            progress = ShadowDialog.getLatestDialog()
            assertEquals(listOf("正在更新", "正在连接…", "0%", "下载完成后将打开安装界面"), texts(progress!!))
        }
        assertEquals("安装包签名校验失败，已取消安装", refused)
        // The download reached 100% before the signature check refused it, and no installer
        // activity was started.
        assertEquals("100%", progress!!.findViewById<TextView>(R.id.updatePercent).text.toString())
        assertFalse(progress!!.isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun downloadFailingOnEveryUrlOffersRetryBrowserAndCancelOrExit() {
        val home = signIn("picker")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // Both the main and the fallback URL fail, so the error dialog appears only after every
        // URL has failed.
        val gone = listOf("apkFallback" to "https://app.updates.example/gone/a.apk",
            "apk" to "https://mirror-a.updates.example/gone/a.apk")
        serveNewer(*gone.toTypedArray())
        fun <D : Dialog> failure(d: D, tap: (D) -> Unit): AlertDialog {
            tap(d)
            AppHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !== d && it.isShowing } == true }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        var f = failure(checkFromMine(home)) { it.findViewById<View>(R.id.btnUpdateNow).performClick() }
        assertEquals(listOf("更新失败", "下载失败 HTTP 404\n也可浏览器打开下载页安装。", "浏览器下载", "取消", "重试"), texts(f))
        // The positive button retries, which fails again and brings up a new error dialog.
        f = failure(f) { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        f.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser button opens the apk URL, not the fallback one.
        assertEquals("https://mirror-a.updates.example/gone/a.apk", browser.dataString)

        serveNewer("force" to true, *gone.toTypedArray())
        f = failure(checkFromMine(home)) { it.findViewById<View>(R.id.btnUpdateNow).performClick() }
        back(f)
        assertTrue(f.isShowing)
        // Under force the negative button reads exit, Back does not close the dialog, and tapping
        // exit finishes Home.
        f.getButton(DialogInterface.BUTTON_NEGATIVE).also { assertEquals("退出", it.text) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }
}
