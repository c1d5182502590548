/*
 * Checks Home's field tabs: which tabs each role gets, what each tab lists and which screen a row
 * opens, and the empty texts together with refresh and reselect reloads. One test swaps the stub
 * server's seed through the stub.seed system property before reset. The After hook clears that
 * property and resets again, so a swapped seed does not reach the next test.
 */
package com.belrozo.ganhuo

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.ui.DeliveryDetailActivity
import com.belrozo.ganhuo.ui.PickDetailActivity
import com.belrozo.ganhuo.ui.ReturnPickupActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.AppHost
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    @Before
    fun seed() = StubServer.reset()

    @After
    fun fullSeed() {
        System.clearProperty("stub.seed")
        StubServer.reset()
    }

    @Test
    fun eachRoleGetsItsFieldTabs() {
        for ((user, tabs) in listOf(
            "picker" to "分检", "delivery" to "装车 下货 退货取回",
            "boss" to "分检 装车 下货 退货取回", "clerk" to "分检 装车 下货 退货取回",
        )) {
            val t = signIn(user).findViewById<TabLayout>(R.id.fieldTabs)
            assertEquals(user, tabs, (0 until t.tabCount).joinToString(" ") { t.getTabAt(it)!!.text!! })
            Session.clear()
        }
    }

    @Test
    fun tabsListTheStandInsOrdersAndRowsOpenTheirScreens() {
        val home = signIn("boss")
        val tabs = home.findViewById<TabLayout>(R.id.fieldTabs)
        val want = listOf(
            listOf("C001 · 城东便利店", "C002 · 惠民超市") to PickDetailActivity::class.java,
            listOf("C004 · 好邻居餐馆") to DeliveryDetailActivity::class.java,
            listOf("C003 · 幸福小卖部") to DeliveryDetailActivity::class.java,
            listOf("C001 · 城东便利店") to ReturnPickupActivity::class.java,
        )
        // The order id of each tab's first row, in tab order.
        val ids = listOf(101, 103, 104, 105)
        want.forEachIndexed { i, (names, screen) ->
            tabs.getTabAt(i)!!.select()
            assertEquals(names, customers(home))
            // Only the first row of each tab is opened.
            row(home, 0).performClick()
            val next = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals(ids[i], next.getIntExtra("orderId", 0))
        }
    }

    @Test
    fun emptyTextsAndRefreshAndReselectReload() {
        // Builds a seed with no orders from the checked-in seed file and writes it under target
        // for stub.seed to point at.
        val empty = JSONObject(File("stubs/server/seed.json").readText()).put("orders", JSONArray())
        File("target/empty-seed.json").writeText(empty.toString())
        System.setProperty("stub.seed", "target/empty-seed.json")
        StubServer.reset()
        val home = signIn("boss")
        val tabs = home.findViewById<TabLayout>(R.id.fieldTabs)
        val texts = listOf(
            "暂无待分检订单", "暂无待装车订单\n分检完成后会出现在此",
            "暂无下货中订单\n装车完成·出发后会出现在此", "暂无待取回\n后台销单点「退货」勾选商品后出现",
        )
        texts.forEachIndexed { i, text ->
            tabs.getTabAt(i)!!.select()
            assertEquals(emptyList<String>(), customers(home))
            assertEquals(text, emptyText(home))
        }
        // The orders come back on the server: refresh reloads the tab shown (return).
        System.clearProperty("stub.seed")
        StubServer.reset()
        // Refresh reloads the tab shown, still the last one from the loop, so only its order
        // returns.
        home.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(listOf("C001 · 城东便利店"), customers(home))
        assertEquals(null, emptyText(home))
        // Gone again: tapping the selected tab reloads it.
        System.setProperty("stub.seed", "target/empty-seed.json")
        StubServer.reset()
        // Tab 3 is already selected, so this select is a reselect and has to reload by itself.
        tabs.getTabAt(3)!!.select()
        assertEquals(emptyList<String>(), customers(home))
        assertEquals(texts[3], emptyText(home))
        // A reply that comes once the Mine panel is shown leaves the panel as it is.
        tabs.getTabAt(2)!!.select()
        home.findViewById<View>(R.id.btnHeaderMine).performClick()
        AppHost.waitUntil { (home as AppCompatActivity).lifecycleScope.coroutineContext.job.children.none() }
        assertEquals(null, emptyText(home))
    }

    private fun emptyText(home: Activity): String? =
        home.findViewById<TextView>(R.id.tvEmpty).takeIf { it.isShown }?.text?.toString()
}
