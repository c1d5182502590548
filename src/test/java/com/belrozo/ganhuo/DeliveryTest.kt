/*
 * Tests the delivery screen opened from Home's load and unload tabs: loading a whole ready order,
 * unloading each mark with a watermarked photo, closing with the delivery slip, keeping a camera
 * result across recreation, and the call, navigation and line-list buttons. Setup resets the stub
 * server, grants camera and fine location, and fixes the last GPS position. Package helpers sign
 * in, confirm dialogs, play the camera with shoot and read server records with state.
 */
package com.belrozo.ganhuo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.belrozo.ganhuo.ui.DeliveryDetailActivity
import com.google.android.material.tabs.TabLayout
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @Before
    fun seed() {
        StubServer.reset()
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted here, so these tests answer no permission request. The
        // fixed GPS position gives the screen a location to read.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.22
            longitude = 121.46
        })
    }

    @Test
    fun loadAllPutsAReadyOrderOnTheUnloadList() {
        val home = signIn("delivery")
        // Tab 0 is the load tab, where order 103 for C004 waits.
        val detail = open(home, 0, "C004")
        AppHost.waitUntil { text(detail, R.id.tvProgress).startsWith("待装车") }
        // A ready order offers whole-order load on the action button, behind a confirm dialog.
        assertEquals("整单装车", text(detail, R.id.btnAction))
        click(detail, R.id.btnAction)
        confirmDialog()
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "已装车，开始配送" }
        // After loading, the progress switches to unload counts, and the delivery status is read
        // straight from the server record.
        assertTrue(text(detail, R.id.tvProgress).startsWith("下货 0/2 垛"))
        assertEquals("delivering", state("orders", 103).getString("deliveryStatus"))
        // The order left the load list and is now on the unload list.
        home.findViewById<TabLayout>(R.id.fieldTabs).getTabAt(0)!!.select()
        // The load tab now shows its empty text, and the same order opens from tab 1.
        AppHost.waitUntil { home.findViewById<View>(R.id.tvEmpty).isShown }
        assertTrue(open(home, 1, "C004") is DeliveryDetailActivity)
    }

    @Test
    fun eachMarkPhotoThenTheSlipCompletesTheOrder() {
        val detail = open(signIn("delivery"), 1, "C003")
        AppHost.waitUntil { text(detail, R.id.tvProgress).startsWith("下货 0/3") }
        // The slip can't be taken before every mark is unloaded.
        assertFalse(detail.findViewById<View>(R.id.btnAction).isShown)
        // A cancelled shot sends nothing.
        tapRow(detail.findViewById(R.id.rvMarks), "C003-1")
        // Tapping a mark asks first, then opens the camera; a cancelled result leaves markPhotos
        // absent from the order.
        confirmDialog()
        shoot(detail, ok = false)
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "未拍到照片" }
        assertNull(state("orders", 104).optJSONObject("markPhotos"))
        // Marks are unloaded one by one, each with its own photo. The last one changes the toast
        // to the prompt for the slip photo.
        for (mark in listOf("C003-1", "C003-2", "C003-3")) {
            tapRow(detail.findViewById(R.id.rvMarks), mark)
            confirmDialog()
            shoot(detail)
            val done = if (mark == "C003-3") "全部编码已下货，请再拍送货单完结" else "编码 $mark 已下货"
            AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == done }
        }
        // The mark is the first watermark line, enlarged: its band is that of seven lines (mark,
        // 下货分垛, customer, order, operator, location, time) at 28 px with the first at 1.85 times.
        val photo = URL(state("orders", 104).getJSONObject("markPhotos").getString("C003-2")).readBytes()
        val bmp = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        // Counts pixel rows up from the bottom of the right edge while the blue channel (the low
        // byte of the ARGB pixel) stays under 200, which measures the dark band over the white
        // shot.
        val band = (bmp.height - 1 downTo 0).takeWhile { (bmp.getPixel(bmp.width - 1, it) and 0xFF) < 200 }.size
        // 28 × 1.1 + 28 × 1.85 × 1.4 + 6 × 28 × 1.4 = 30.8 + 72.52 + 235.2 ≈ 338.5 px, within 3
        // px.
        assertEquals(28 * 1.1 + 28 * 1.85 * 1.4 + 6 * 28 * 1.4, band.toDouble(), 3.0)

        // With every mark done, the action button takes the slip photo, and the confirmed shot
        // finishes the screen.
        assertEquals("拍送货单完结", text(detail, R.id.btnAction))
        click(detail, R.id.btnAction)
        confirmDialog()
        shoot(detail)
        AppHost.waitUntil { detail.isFinishing }
        val o = state("orders", 104)
        assertEquals("delivered", o.getString("deliveryStatus"))
        // Paper signing is recorded, and the slip is stored as one entry in the order's photo URL
        // list.
        assertTrue(o.getBoolean("paperSigned"))
        assertEquals(1, o.getJSONArray("deliveryPhotoUrls").length())
    }

    @Test
    fun aMarkShotReachesTheScreenRecreatedMeanwhile() {
        // The controller is kept so that shoot can recreate the activity.
        val screen = screen(signIn("delivery"), 1, "C003")
        AppHost.waitUntil { text(screen.get(), R.id.tvProgress).startsWith("下货 0/3") }
        tapRow(screen.get().findViewById(R.id.rvMarks), "C003-2")
        confirmDialog()
        // The screen is recreated (a rotation, say) while the camera app is open.
        shoot(screen.get()) { screen.recreate().get() }
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() == "编码 C003-2 已下货" }
        assertTrue(state("orders", 104).getJSONObject("markPhotos").has("C003-2"))
    }

    @Test
    fun callNavigationAndTheLineToggle() {
        val detail = open(signIn("delivery"), 1, "C003")
        AppHost.waitUntil { text(detail, R.id.tvHead).isNotEmpty() }
        click(detail, R.id.btnCall)
        // Each check consumes one started intent in click order, and only the start of each URI is
        // compared.
        assertStarted(detail, Intent.ACTION_DIAL, "tel:+8613900000003")
        click(detail, R.id.btnNav)
        assertStarted(detail, Intent.ACTION_VIEW, "https://uri.amap.com/navigation?to=121.462,31.221,C003")
        // The toggle swaps the marks list for the lines list and back; its label changes while the
        // lines show.
        click(detail, R.id.btnToggleLines)
        assertTrue(detail.findViewById<View>(R.id.rvLines).isShown)
        assertFalse(detail.findViewById<View>(R.id.rvMarks).isShown)
        assertEquals("收起明细", text(detail, R.id.btnToggleLines))
        click(detail, R.id.btnToggleLines)
        assertTrue(detail.findViewById<View>(R.id.rvMarks).isShown)
        assertFalse(detail.findViewById<View>(R.id.rvLines).isShown)

        // A customer without coordinates is searched by name and address.
        val other = Robolectric.buildActivity(DeliveryDetailActivity::class.java,
            Intent(detail, DeliveryDetailActivity::class.java).putExtra("orderId", 102)).setup().get()
        // Order 102 is opened directly with an orderId extra rather than through Home.
        AppHost.waitUntil { text(other, R.id.tvHead).isNotEmpty() }
        click(other, R.id.btnNav)
        assertStarted(other, Intent.ACTION_VIEW, "https://uri.amap.com/search?keyword=C002+%C2%B7+%E6%83%A0%E6%B0%91")
    }

    private fun assertStarted(a: Activity, action: String, uriStart: String) {
        // Robolectric's nextStartedActivity removes the oldest start from its queue.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(action, i.action)
        assertTrue(i.dataString, i.dataString!!.startsWith(uriStart))
    }

    /** Selects Home's field tab [tab] and taps the row showing [label]; returns the screen it opens. */
    private fun open(home: Activity, tab: Int, label: String): Activity = screen(home, tab, label).get()

    /** The same, with the screen's controller. */
    private fun screen(home: Activity, tab: Int, label: String): ActivityController<Activity> {
        // tapRow waits until the labelled row appears, so a tab switch needs no separate wait.
        home.findViewById<TabLayout>(R.id.fieldTabs).getTabAt(tab)!!.select()
        tapRow(home.findViewById(R.id.rv), label)
        // Returns the controller of the screen the tap started, which callers need for recreate.
        return AppHost.nextController(home)
    }
}
