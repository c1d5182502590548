/*
 * Exercises the boss-facing parts of Home and its side screens under Robolectric: the Mine panel
 * with its role buttons and logout, the bottom-navigation web tabs and the script they inject, the
 * order progress list, the count status list with its resets, and the separate web pages with back
 * navigation. Each test signs in through signIn against a freshly reset stub server. Screens are
 * read as the text lists AppHost.texts returns, and started screens are followed with AppHost.next
 * or Robolectric's shadows.
 */
package com.belrozo.ganhuo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.ui.BossWebActivity
import com.belrozo.ganhuo.ui.CountStatusActivity
import com.belrozo.ganhuo.ui.DeliveryDetailActivity
import com.belrozo.ganhuo.ui.LoginActivity
import com.belrozo.ganhuo.ui.PickDetailActivity
import com.belrozo.ganhuo.ui.ProgressActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubhost.AppHost
import stubserver.StubServer

/** Jobs 4, 5, 11, 12, 13: the Mine panel, web tabs, progress, count status and boss web pages. */
@RunWith(RobolectricTestRunner::class)
class BossTest {
    @Before
    fun seed() = StubServer.reset()

    /** Home's Mine panel (the header button), as the texts a person sees. */
    private fun mine(home: Activity): List<String> {
        // Each call taps the header button again, so the helper also reopens the panel on a new
        // Home or after a tab tap hid it.
        home.findViewById<View>(R.id.btnHeaderMine).performClick()
        return AppHost.texts(home.findViewById(R.id.panelMine))
    }

    private fun tap(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        // AppHost.next yields the activity the click started, so callers continue on the new
        // screen rather than on from.
        return AppHost.next(from)
    }

    private fun navTitles(home: Activity): List<String> {
        val menu = home.findViewById<BottomNavigationView>(R.id.bottomNav).menu
        // Titles follow menu item order, so an index here matches the child index tapNav clicks in
        // the nav's menu view.
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun tapNav(home: Activity, title: String) {
        val nav = home.findViewById<BottomNavigationView>(R.id.bottomNav)
        (nav.getChildAt(0) as ViewGroup).getChildAt(navTitles(home).indexOf(title)).performClick()
        // A condition that is already true makes waitUntil return after its first pass, letting
        // the tab's work run before the assertions.
        AppHost.waitUntil { true }
    }

    private fun rows(a: Activity): List<View> =
        (0 until a.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount).map { row(a, it) }

    /**
     * Matches a substring of the row's joined texts, so a partial order number such as "-003"
     * picks that order's row; the first match wins.
     */
    private fun row(a: Activity, text: String) = rows(a).first { text in AppHost.texts(it).joinToString(" | ") }

    private fun rowText(a: Activity, text: String) = AppHost.texts(row(a, text)).joinToString(" | ")

    /**
     * The boss's Mine buttons in display order. The super-admin account sees the same list, while
     * clerk and picker get shorter ones.
     */
    private val bossButtons = listOf("订单进度", "盘点状态", "账号管理", "数据库", "数据备份", "检查更新", "退出登录")

    @Test
    fun minePanelShowsTheUserAndRoleButtonsAndLogsOut() {
        var home = signIn("boss")
        assertEquals(listOf("王老板", "账号 boss", "老板") + bossButtons, mine(home))
        // The highlighted tab leads back from the panel.
        tapNav(home, "现场")
        assertFalse(home.findViewById<View>(R.id.panelMine).isShown)
        assertTrue(home.findViewById<View>(R.id.rv).isShown)

        // Logout finishes Home, clears the login flag and roles, and starts Login. A later launch
        // then stays on Login because no session is left.
        home.findViewById<View>(R.id.btnMineLogout).performClick()
        assertTrue(home.isFinishing)
        assertFalse(Session.isLoggedIn)
        assertEquals(listOf<String>(), Session.roles)
        assertTrue(AppHost.next(home) is LoginActivity)
        val again = AppHost.launch()
        assertTrue(again is LoginActivity && !again.isFinishing)

        home = signIn("10000000001", "admin123")
        // An account with two roles shows both role labels before the buttons and gets the boss's
        // full button set.
        assertEquals(listOf("超级管理员", "账号 10000000001", "超级管理员", "老板") + bossButtons, mine(home))
        // No display name: the account stands in for it (a stored session opens Home at launch).
        Session.displayName = ""
        assertEquals("10000000001", mine(AppHost.next(AppHost.launch()))[0])

        home = signIn("clerk")
        // Fewer roles give fewer buttons; check-update and logout are the only ones every account
        // keeps.
        assertEquals(listOf("李文员", "账号 clerk", "文员", "订单进度", "检查更新", "退出登录"), mine(home))
        assertEquals(listOf("张拣货", "账号 picker", "分检员", "检查更新", "退出登录"), mine(signIn("picker")))
    }

    @Test
    fun webTabsLoadTheDefaultPageAndInjectTheSession() {
        val home = signIn("boss")
        assertEquals(listOf("现场", "销售", "仓库", "客户", "经营"), navTitles(home))
        tapNav(home, "销售")
        val web = home.findViewById<WebView>(R.id.webBusiness)
        val sw = shadowOf(web)
        assertTrue(web.isShown)
        // Every tab loads the same base with a page parameter. For a role holding the pos
        // permission, the sales tab opens pos.
        assertEquals("https://boss.example/?app=1&page=pos", sw.lastLoadedUrl)
        // Robolectric never finishes a page by itself, so onPageFinished is called by hand to
        // trigger the session injection.
        sw.webViewClient.onPageFinished(web, sw.lastLoadedUrl)
        val script = sw.lastEvaluatedJavascript
        // The script stores the token in localStorage, plus the user as JSON inside a quoted
        // string, which is why the username's quotes appear escaped.
        assertTrue(script, script.contains("localStorage.setItem('ganhuo_token', \"${Session.token}\")"))
        assertTrue(script, script.contains("\\\"username\\\":\\\"boss\\\""))
        // The first finished load on the app's host triggers exactly one reload.
        assertEquals(1, sw.reloadInvocations)
        // The reload's own finish injects again but does not reload a second time.
        sw.webViewClient.onPageFinished(web, sw.lastLoadedUrl)
        assertEquals(1, sw.reloadInvocations)
        // A link followed to another site: that page gets no session.
        web.evaluateJavascript("void 0", null)
        sw.webViewClient.onPageFinished(web, "https://other.example/")
        assertEquals("void 0", sw.lastEvaluatedJavascript)

        tapNav(home, "仓库")
        assertEquals("https://boss.example/?app=1&page=stock", sw.lastLoadedUrl)
        // The page moves away from stock; tapping the already selected tab loads the tab's default
        // page again.
        web.loadUrl("https://boss.example/?app=1&page=other")
        tapNav(home, "仓库")
        assertEquals("https://boss.example/?app=1&page=stock", sw.lastLoadedUrl)
        tapNav(home, "客户")
        assertEquals("https://boss.example/?app=1&page=customers", sw.lastLoadedUrl)
        tapNav(home, "经营")
        assertEquals("https://boss.example/?app=1&page=finance", sw.lastLoadedUrl)
    }

    @Test
    fun webTabsFollowRolesAndPermissions() {
        // The clerk lacks retailPos: the trade tab opens sales, not pos.
        val clerk = signIn("clerk")
        assertEquals(listOf("现场", "销售", "仓库", "客户", "经营"), navTitles(clerk))
        tapNav(clerk, "销售")
        assertEquals("https://boss.example/?app=1&page=sales", shadowOf(clerk.findViewById<WebView>(R.id.webBusiness)).lastLoadedUrl)
        // The seller has only the pos page, which opens at start.
        val seller = signIn("seller")
        assertEquals(listOf("销售"), navTitles(seller))
        assertEquals("https://boss.example/?app=1&page=pos", shadowOf(seller.findViewById<WebView>(R.id.webBusiness)).lastLoadedUrl)
        // The picker gets just the field tab and the warehouse tab.
        assertEquals(listOf("现场", "仓库"), navTitles(signIn("picker")))
    }

    @Test
    fun progressListsEveryOrderAndOpensPickOrDelivery() {
        val home = signIn("boss")
        mine(home)
        val progress = tap(home, R.id.btnMineProgress)
        assertTrue(progress is ProgressActivity)
        // Five rows, one for each order in the seed. The first row's last segment is dropped with
        // substringBeforeLast and left unchecked.
        AppHost.waitUntil { rows(progress).size == 5 }
        assertEquals("C001 · 城东便利店 | SO20250601-001 · 东线 | 分检 0/3 | 装车 0/3 | 下货 0/3",
            rowText(progress, "-001").substringBeforeLast(" | "))
        // Row layout: customer code and name, order number and route, then pick, load and unload
        // counts, each with a tick when complete and a short-count note where lines are short, and
        // the delivery status last.
        assertEquals("C004 · 好邻居餐馆 | SO20250601-003 · 西线 | 分检 2/3 缺1 ✓ | 装车 0/2 | 下货 0/2 | 待装车",
            rowText(progress, "-003"))
        assertTrue(rowText(progress, "-004").endsWith("分检 4/4 ✓ | 装车 4/4 ✓ | 下货 0/4 | 配送中"))
        assertTrue(rowText(progress, "-005").endsWith("分检 2/2 ✓ | 装车 2/2 ✓ | 下货 2/2 ✓ | 已送达 · 纸质签收"))

        // The whole order is loaded through ApiClient, outside the screen, so only the refresh
        // button can bring the change in.
        runBlocking { ApiClient.loadAllDelivery(103) }
        progress.findViewById<View>(R.id.btnRefresh).performClick()
        AppHost.waitUntil { rowText(progress, "-003").endsWith("装车 2/2 ✓ | 下货 0/2 | 配送中") }

        // Orders still in picking open the pick screen and the ready order opens delivery. The
        // order id is 100 plus the number's last digit, so "-003" gives 103.
        for ((no, screen) in listOf("-001" to PickDetailActivity::class.java, "-002" to PickDetailActivity::class.java,
                "-003" to DeliveryDetailActivity::class.java)) {
            row(progress, no).performClick()
            val next = shadowOf(progress).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals(100 + no.last().digitToInt(), next.getIntExtra("orderId", 0))
        }
    }

    @Test
    fun countStatusResetsOneAndAllFromTheServer() {
        val home = signIn("boss")
        mine(home)
        val count = tap(home, R.id.btnMineCount)
        assertTrue(count is CountStatusActivity)
        // Re-reads the stat line on each call, since the screen rewrites it after every load.
        val stat = { AppHost.texts(count.findViewById(R.id.tvStat)).firstOrNull() }
        // The seed holds six products, one of them counted.
        AppHost.waitUntil { stat() == "已盘 1 · 未盘 5" && rows(count).size == 6 }
        // A counted row shows code, state, quantity and time plus the reset button; an uncounted
        // row has no button text.
        assertEquals("海天生抽 500ml | 6901005 · 已盘 · 10箱 · 2025-06-01 09:30:00 | 重置", rowText(count, "海天"))
        assertEquals("农夫山泉 550ml | 6901001 · 未盘", rowText(count, "农夫"))

        // Reset asks first; after confirming, both the stat line and the row show the product as
        // uncounted.
        row(count, "海天").findViewById<View>(R.id.btnAction).performClick()
        confirmDialog()
        AppHost.waitUntil { stat() == "已盘 0 · 未盘 6" }
        assertEquals("海天生抽 500ml | 6901005 · 未盘", rowText(count, "海天"))

        val photo = listOf("data:image/jpeg;base64,AAAA")
        runBlocking {
            // Two products are counted straight through ApiClient, so the screen sees them only
            // after refresh.
            ApiClient.countProduct(1, 0, 2.0, "large", photo)
            ApiClient.countProduct(3, 0, 5.0, "small", photo)
        }
        count.findViewById<View>(R.id.btnRefresh).performClick()
        AppHost.waitUntil { stat() == "已盘 2 · 未盘 4" }
        // Reset-all also asks first, and afterwards no row is marked as counted.
        count.findViewById<View>(R.id.btnResetAll).performClick()
        confirmDialog()
        AppHost.waitUntil { stat() == "已盘 0 · 未盘 6" }
        assertFalse(rows(count).any { "已盘" in AppHost.texts(it).joinToString() })
    }

    @Test
    fun bossWebPagesOpenWithTitlesAndBackWalksHistory() {
        val home = signIn("boss")
        mine(home)
        lateinit var web: Activity
        lateinit var view: WebView
        // Each Mine button opens BossWebActivity titled after the button, with a WebView as the
        // content root's first child loading that page.
        for ((id, page, title) in listOf(Triple(R.id.btnMineAccounts, "accounts", "账号管理"),
                Triple(R.id.btnMineDatabase, "database", "数据库"), Triple(R.id.btnMineBackup, "backup", "数据备份"))) {
            web = tap(home, id)
            assertTrue(web is BossWebActivity)
            assertEquals(title, web.title.toString())
            view = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals("https://boss.example/?app=1&page=$page", shadowOf(view).lastLoadedUrl)
        }
        // Two history entries give the WebView a page to go back to. The first back press calls
        // goBack and keeps the screen; the second finishes it.
        shadowOf(view).pushEntryToHistory("https://boss.example/?app=1&page=backup")
        shadowOf(view).pushEntryToHistory("https://boss.example/?app=1&page=backup&id=2")
        @Suppress("DEPRECATION") web.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(web.isFinishing)
        @Suppress("DEPRECATION") web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
