/*
 * Robolectric tests walk the return-pickup screen from two entry points and then read the server's
 * order and stock state. Each test resets the server first, so both start from the same seed for
 * product 2 and order 105, and the asserted stock values depend on that. The first test opens the
 * screen from Home's third tab. It checks the photo gate, a refused camera permission and a screen
 * recreation while the camera is open, then confirms good goods. The second opens the screen from
 * a delivered order and confirms damaged goods.
 */
package com.belrozo.ganhuo

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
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
class ReturnTest {
    @Before
    fun seed() {
        StubServer.reset()
    }

    @Test
    fun pickupFromTheReturnTabPutsGoodGoodsBackInStock() {
        val home = signIn("delivery")
        home.findViewById<TabLayout>(R.id.fieldTabs).getTabAt(2)!!.select()
        tapRow(home.findViewById(R.id.rv), "C001")
        // nextController is used rather than next so the same controller can recreate this screen
        // later in the test.
        val screen = AppHost.nextController(home)
        var ret = screen.get()
        // Only the line registered for return is listed.
        val rv = ret.findViewById<RecyclerView>(R.id.rvLines)
        tapRow(rv, "可口可乐 330ml")
        assertEquals(1, rv.childCount)

        click(ret, R.id.btnComplete)
        // Completing before any photo must only toast; the null latest dialog shows the
        // confirmation dialog never opened.
        assertEquals("请先拍照", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        // Without the camera permission no photo is taken.
        click(ret, R.id.btnPhoto)
        // The photo tap asks for the camera permission, and the recorded request is answered by
        // hand with every requested permission denied.
        val req = shadowOf(ret).lastRequestedPermission
        ret.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "需要相机权限" }
        // started drains all activities started for a result, so this checks that no image-capture
        // intent was launched after the refusal.
        assertTrue(started(ret).none { it.action == MediaStore.ACTION_IMAGE_CAPTURE })

        // The screen is recreated (a rotation, say) while the camera app is open: the shot counts.
        ret = photo(ret) { screen.recreate().get() }
        AppHost.waitUntil { text(ret, R.id.tvHead).isNotEmpty() }
        click(ret, R.id.btnComplete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("货况：好货回库"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil { ret.isFinishing }
        assertEquals("取回完成，好货已回库：可口可乐 330ml×1箱", ShadowToast.getTextOfLatestToast())
        // Both tests start from the same seed, and the damaged case leaves this stock at 6. So 30
        // is 6 plus 24 small units, which the toast above shows as one large unit.
        assertEquals(30, state("products", 2).getInt("stock"))
        assertEquals("done", state("orders", 105).getString("returnPickupStatus"))
    }

    @Test
    fun pickupFromADeliveredOrderLeavesDamagedGoodsOutOfStock() {
        // The boss reaches the delivered order through Mine → progress.
        val home = signIn("boss")
        click(home, R.id.btnHeaderMine)
        click(home, R.id.btnMineProgress)
        val progress = AppHost.next(home)
        tapRow(progress.findViewById(R.id.rv), "SO20250531-005")
        val delivery = AppHost.next(progress)
        AppHost.waitUntil { delivery.findViewById<TextView>(R.id.btnAction).text == "去取回退货" }
        click(delivery, R.id.btnAction)
        val ret = AppHost.next(delivery)
        AppHost.waitUntil { ret.findViewById<TextView>(R.id.tvHead).text.isNotEmpty() }

        photo(ret)
        // Choosing damaged is what keeps stock unchanged, because the server adds returned
        // quantities back only for the good condition.
        click(ret, R.id.rbDamaged)
        click(ret, R.id.btnComplete)
        confirmDialog()
        AppHost.waitUntil { ret.isFinishing }
        // This is the seed stock, untouched; compare it with the 30 after a good-goods pickup.
        assertEquals(6, state("products", 2).getInt("stock"))
        assertEquals("damaged", state("orders", 105).getString("returnCondition"))
    }

    /** Takes the pickup photo: camera granted, a JPEG written to the file handed over, RESULT_OK to
     *  [back]; returns the screen that shows it. */
    private fun photo(a: Activity, back: () -> Activity = { a }): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        click(a, R.id.btnPhoto)
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // shown starts as the original screen and is replaced by whatever back returns, so a
        // recreated screen is the one waited on and returned.
        var shown = a
        shoot(a) { back().also { shown = it } }
        AppHost.waitUntil { shown.findViewById<TextView>(R.id.tvPhotoHint).text == "取回照片：已拍（可重拍）" }
        return shown
    }

    /** The activities started for a result so far (the host records them all, permission requests too). */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
}
