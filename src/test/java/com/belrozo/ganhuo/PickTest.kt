/*
 * Exercises the pick screen opened from Home: confirming, marking short and undoing lines,
 * finishing an order so it moves to the load tab, and the count flow for a line whose stock is too
 * low, which needs camera permission, watermarked photos, a unit and a quantity. Helpers here open
 * a row's screen with or without its controller, tap buttons inside line rows, answer permission
 * requests by hand, and find the count dialog by its photo counter.
 */
package com.belrozo.ganhuo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.util.Watermark
import com.google.android.material.tabs.TabLayout
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PickTest {
    @Before
    fun seed() = StubServer.reset()

    @Test
    fun pickingAnOrderMovesItToTheLoadList() {
        val home = signIn("boss")
        val pick = open(home, 1) // SO…002: line 4 picked, line 5 pending
        assertEquals(listOf("海天生抽 500ml", "金龙鱼调和油 5L"), names(pick))
        val finish = pick.findViewById<View>(R.id.btnFinish)
        // Finish stays disabled until every line is confirmed or marked short.
        assertFalse(finish.isEnabled)
        tap(pick, 0, R.id.btnShortage)
        progress(pick, "已确认 2/2")
        assertTrue(finish.isEnabled)
        // The line just marked short now sits at position 1, so rows are re-sorted after a change.
        assertEquals("缺货", row(pick, 1, R.id.rvLines).findViewById<TextView>(R.id.tvFlag).text.toString())
        // Undo asks first; once undone, the line returns to the top, so row 0 is confirmed next.
        tap(pick, 1, R.id.btnUndo)
        button(BUTTON_POSITIVE)
        progress(pick, "已确认 1/2")
        assertFalse(finish.isEnabled)
        assertEquals("海天生抽 500ml", names(pick)[0])
        tap(pick, 0, R.id.btnOk)
        progress(pick, "已确认 2/2")
        // Finishing also asks first. The order then shows on the load tab, and the pick tab keeps
        // only C001's order.
        finish.performClick()
        button(BUTTON_POSITIVE)
        AppHost.waitUntil { pick.isFinishing }
        val tabs = home.findViewById<TabLayout>(R.id.fieldTabs)
        tabs.getTabAt(1)!!.select()
        AppHost.waitUntil { customers(home).contains("C002 · 惠民超市") }
        tabs.getTabAt(0)!!.select()
        AppHost.waitUntil { customers(home) == listOf("C001 · 城东便利店") }
    }

    @Test
    fun undoAsksFirstAndIsRefusedOncePicked() {
        val home = signIn("picker")
        // Two screens on the same order; stale keeps its view from before the order is finished.
        val stale = open(home, 1)
        val pick = open(home, 1)
        tap(stale, 1, R.id.btnUndo)
        // Cancelling the undo dialog sends nothing, so stale still shows 1/2.
        button(BUTTON_NEGATIVE)
        tap(pick, 0, R.id.btnOk)
        progress(pick, "已确认 2/2")
        pick.findViewById<View>(R.id.btnFinish).performClick()
        button(BUTTON_POSITIVE)
        AppHost.waitUntil { pick.isFinishing }
        // An undo sent after finishing is refused with the server's message, and the stale
        // progress stays unchanged.
        tap(stale, 1, R.id.btnUndo)
        button(BUTTON_POSITIVE)
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "分检已完成，不能撤销" }
        assertEquals("已确认 1/2", text(stale, R.id.tvProgress))
    }

    @Test
    fun aShortLineIsCountedWithAPhotoThenConfirmed() {
        // This position becomes the watermark's location line, printed with five decimals.
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 5f
        })
        val pick = open(signIn("picker"), 0) // SO…001: line 2 has 6 cans for 24
        // The flag marks a line whose book stock is below the order quantity; OK on it starts a
        // count instead of confirming.
        assertEquals("账上不足·须先盘货", row(pick, 1, R.id.rvLines).findViewById<TextView>(R.id.tvFlag).text.toString())
        tap(pick, 1, R.id.btnOk)
        // Fine and coarse location are granted along with the camera; answer refuses anything not
        // listed.
        answer(pick, CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val jpeg = shoot(pick)
        val dialog = countDialog(1)
        dialog.findViewById<Spinner>(R.id.spUnit)!!.setSelection(1)
        dialog.findViewById<EditText>(R.id.etQty)!!.setText("1")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // A count that covers the line confirms it, bringing progress to 1/3.
        progress(pick, "已确认 1/3")
        assertEquals("已盘并确认", ShadowToast.getTextOfLatestToast())
        val p = state("products", 2)
        assertEquals(listOf(true, "1箱", 0, "picker"),
            listOf(p.get("counted"), p.get("countDisplay"), p.get("stock"), p.get("countedBy")))
        // The photo on the stand-in is the shot with exactly these watermark lines.
        val sent = URL(p.getJSONArray("countPhotoUrls").getString(0)).readBytes()
        val shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // The watermark ends with the time in seconds, so the image is rebuilt for each of the
        // last 11 seconds, and one rebuild must match the uploaded bytes exactly.
        assertTrue((0..10).any { s ->
            val lines = listOf("盘货", "可口可乐 330ml", "SO20250601-001", "操作人 张拣货", "定位 31.23040,121.47370",
                fmt.format(Date(System.currentTimeMillis() - s * 1000L)))
            // Compares the base64 text after the data URL's comma with the encoding of the bytes
            // fetched from the server.
            Watermark.toDataUrl(Watermark.burn(shot, lines)).substringAfter(",") == Base64.getEncoder().encodeToString(sent)
        })
    }

    @Test
    fun countRefusesNoPermissionNoPhotoZeroQtyAndASixthPhoto() {
        val screen = screen(signIn("picker"), 0)
        var pick = screen.get()
        tap(pick, 1, R.id.btnOk)
        answer(pick)
        assertEquals("需要相机权限以盘货拍照", ShadowToast.getTextOfLatestToast())
        // With everything refused, no camera opens; peek leaves the queue of started activities
        // untouched.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(pick).peekNextStartedActivityForResult()?.intent?.action)
        // Camera granted, location refused: the camera still opens; a cancelled shot ends the count.
        tap(pick, 1, R.id.btnOk)
        answer(pick, CAMERA)
        shoot(pick, ok = false)
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "未拍到照片" }
        // A cancelled shot ends the count with a toast and no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        tap(pick, 1, R.id.btnOk)
        answer(pick)
        // The screen is recreated (a rotation, say) while the camera app is open: the shot counts.
        shoot(pick) { screen.recreate().get().also { pick = it } }
        var dialog = countDialog(1)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // An empty quantity is refused and the dialog stays open, so countDialog(1) still finds it
        // below.
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "数量无效" }
        // Each extra shot adds one to the counter; after the fifth, the more-photo button is
        // disabled.
        for (n in 2..5) {
            countDialog(n - 1).findViewById<View>(R.id.btnMorePhoto)!!.performClick()
            shoot(pick)
            dialog = countDialog(n)
        }
        assertFalse(dialog.findViewById<View>(R.id.btnMorePhoto)!!.isEnabled)
        // Counted 1 can: the count is kept, but the line is still short and stays unconfirmed.
        dialog.findViewById<EditText>(R.id.etQty)!!.setText("1")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // A count below the line's need is saved on the server, but the line stays unconfirmed and
        // is listed as awaiting count.
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast().startsWith("盘点后库存仍不足") }
        assertEquals("已确认 0/3 · 待盘 1", text(pick, R.id.tvProgress))
        val p = state("products", 2)
        // The stock holds the counted 1, and all five photos are uploaded.
        assertEquals(listOf(true, 1, 5), listOf(p.get("counted"), p.get("stock"), p.getJSONArray("countPhotoUrls").length()))
    }

    /** Taps list row [i] of Home and returns the screen it opens, once its lines are shown. */
    private fun open(home: Activity, i: Int): Activity = screen(home, i).get()

    /** The same, with the screen's controller. */
    private fun screen(home: Activity, i: Int): ActivityController<Activity> {
        // customers waits for Home's list load to end, so the row taken next is current.
        customers(home)
        row(home, i).performClick()
        val screen = AppHost.nextController(home)
        // The progress text being set is the sign that the screen's lines are loaded.
        AppHost.waitUntil { text(screen.get(), R.id.tvProgress).isNotEmpty() }
        return screen
    }

    private fun names(pick: Activity): List<String> {
        val n = pick.findViewById<RecyclerView>(R.id.rvLines).adapter!!.itemCount
        return (0 until n).map { row(pick, it, R.id.rvLines).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    /**
     * row lays the list out first so the holder for position i exists.
     */
    private fun tap(pick: Activity, i: Int, button: Int) = row(pick, i, R.id.rvLines).findViewById<View>(button).performClick()

    private fun progress(pick: Activity, want: String) = AppHost.waitUntil { text(pick, R.id.tvProgress) == want }

    /**
     * Asserts the dialog still shows before clicking, so a dialog already dismissed is not clicked
     * again.
     */
    private fun button(which: Int) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.isShowing)
        d.getButton(which).performClick()
    }

    /** Answers the screen's permission request, granting [granted] and refusing the rest. */
    private fun answer(a: Activity, vararg granted: String) {
        // The shadow records the request but delivers no answer, so the result callback is called
        // here by hand.
        val req = shadowOf(a).lastRequestedPermission!!
        shadowOf(a).nextStartedActivityForResult // the system's permission screen, answered here
        // Granting in the shadow application makes later permission checks agree with the answer
        // given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        val perms = req.requestedPermissions
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        a.onRequestPermissionsResult(req.requestCode, perms, IntArray(perms.size) { if (perms[it] in granted) 0 else -1 })
    }

    /** Waits for the count dialog showing [photos] photos. */
    private fun countDialog(photos: Int): AlertDialog {
        // Matching on the counter text waits past older dialogs until the one with this photo
        // count shows.
        AppHost.waitUntil {
            val d = ShadowDialog.getLatestDialog() as? AlertDialog
            d != null && d.isShowing && d.findViewById<TextView>(R.id.tvPhotoCount)?.text == "已拍 $photos 张（最多 5 张）"
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
