/*
 * Runs the signed-in home screen, where one activity shows one of three kinds of content: a field
 * list of orders, a shared web view for business areas, or a personal panel. onCreate builds the
 * panel, the field tabs and the bottom navigation from Session rights, then picks a start mode and
 * calls switchMode. switchMode sets mode and toggles which views are visible. load then fills the
 * order list, or openWeb fills the web view. The listeners share mode, fieldTab, webPageLoaded and
 * loadSeq, and load checks mode and loadSeq so that a late reply cannot overwrite a newer screen.
 */
package com.belrozo.ganhuo.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.R
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.api.OrderListItem
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.databinding.ActivityHomeBinding
import com.belrozo.ganhuo.util.AppUpdater
import com.belrozo.ganhuo.util.BossWebHelper
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch

/** 现场：分拣 / 装车 / 卸货 / 取回；其余底部 Tab 加载 Web 页面，「我的」为个人面板 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding
    private lateinit var adapter: OrderAdapter
    /**
     * OrderAdapter receives this list by reference, so load refills it in place and then notifies
     * the adapter instead of building a new one.
     */
    private val items = mutableListOf<OrderListItem>()
    /**
     * Holds "field", "mine" or a tag in webModes. It decides which content is visible and whether
     * load, refresh and item clicks do anything.
     */
    private var mode = "field"
    /**
     * Holds "pick", "load", "unload" or "return". It chooses both the endpoint used by load and
     * the screen opened when an item is clicked.
     */
    private var fieldTab = "pick"
    /**
     * Maps the generated menu item ids to mode tags. Insertion order matches menu order.
     */
    private val navIds = linkedMapOf<Int, String>()
    /**
     * webReady and webPageLoaded together let openWeb skip setting up the web view again when the
     * same page is shown.
     */
    private var webReady = false
    private var webPageLoaded: String? = null
    /**
     * Bumped by each load. A response is applied only while its number is still the latest.
     */
    private var loadSeq = 0
    private val webModes = setOf("trade", "warehouse", "customer", "ops")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity hands off to login and returns before inflating the
        // layout, so none of the lateinit fields are set.
        if (!Session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setupFieldTabs must run before switchMode so that fieldTab is set. setupBottomNav must
        // run before the start mode is read so that navIds is filled.
        setupMinePanel()
        setupFieldTabs()
        setupBottomNav()

        binding.btnHeaderMine.setOnClickListener { switchMode("mine") }

        // Clicks act only in field mode. "return" opens ReturnPickupActivity, "pick" opens
        // PickDetailActivity, and both "load" and "unload" open DeliveryDetailActivity, each with
        // the order id.
        adapter = OrderAdapter(items) { item ->
            if (mode != "field") return@OrderAdapter
            when (fieldTab) {
                "pick" -> startActivity(Intent(this, PickDetailActivity::class.java)
                    .putExtra("orderId", item.id))
                "return" -> startActivity(Intent(this, ReturnPickupActivity::class.java)
                    .putExtra("orderId", item.id))
                else -> startActivity(Intent(this, DeliveryDetailActivity::class.java)
                    .putExtra("orderId", item.id))
            }
        }
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnRefresh.setOnClickListener {
            // Refresh reloads only the field list. In the mine panel and web modes it does
            // nothing, and switchMode also hides the button there.
            if (mode != "mine" && mode !in webModes) load()
        }
        // The first bottom-nav tag becomes the start mode. navIds is a linked map filled in menu
        // order, so this is the leftmost item. The fallback in setupBottomNav means "mine" is never
        // picked here.
        mode = navIds.values.firstOrNull() ?: "mine"
        if (mode != "mine") selectNavByMode(mode)
        switchMode(mode)
        AppUpdater.check(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the field list each time the activity returns to the front, so the list reflects
        // changes made while another screen was shown.
        if (mode == "field") load()
        AppUpdater.check(this)
    }

    private fun setupFieldTabs() {
        // Tabs are added in a fixed order: pick, then load, unload and return. Delivery rights
        // always add all three delivery tabs together.
        binding.fieldTabs.removeAllTabs()
        if (Session.canPick()) {
            binding.fieldTabs.addTab(
                binding.fieldTabs.newTab().setText(R.string.pick).setTag("pick")
            )
        }
        if (Session.canDelivery()) {
            binding.fieldTabs.addTab(
                binding.fieldTabs.newTab().setText(R.string.load).setTag("load")
            )
            binding.fieldTabs.addTab(
                binding.fieldTabs.newTab().setText(R.string.unload).setTag("unload")
            )
            binding.fieldTabs.addTab(
                binding.fieldTabs.newTab().setText(R.string.return_pickup).setTag("return")
            )
        }
        // With neither right, a lone pick tab is added so that the tab bar and fieldTab are never
        // empty.
        if (binding.fieldTabs.tabCount == 0) {
            binding.fieldTabs.addTab(
                binding.fieldTabs.newTab().setText(R.string.pick).setTag("pick")
            )
        }
        // TabLayout selects the first tab as it is added, before the listener below exists, so
        // fieldTab is set here by hand.
        fieldTab = binding.fieldTabs.getTabAt(0)?.tag as? String ?: "pick"
        binding.fieldTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                fieldTab = tab.tag as? String ?: "pick"
                // Changing tabs in another mode only records fieldTab. The list loads when field
                // mode is shown.
                if (mode == "field") load()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting the current tab works as a manual refresh.
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (mode == "field") load()
            }
        })
    }

    private fun setupBottomNav() {
        val menu = binding.bottomNav.menu
        menu.clear()
        navIds.clear()
        // Ids start at Menu.FIRST and rise by one per added item, so each id is unique and maps
        // back to its tag through navIds.
        var id = Menu.FIRST
        fun addNav(tag: String, titleRes: Int, iconRes: Int) {
            val itemId = id++
            navIds[itemId] = tag
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes).setIcon(iconRes)
        }
        // Each item appears when the session may see at least one of its pages. For example, a
        // session that sees only "count" still gets the warehouse item, whose default page is
        // "stock".
        if (Session.canPick() || Session.canDelivery()) {
            addNav("field", R.string.nav_field, R.drawable.ic_nav_load)
        }
        if (Session.canSeeWebPage("sales") || Session.canSeeWebPage("pos") || Session.canSeeWebPage("products")) {
            addNav("trade", R.string.nav_trade, R.drawable.ic_nav_biz)
        }
        if (Session.canSeeWebPage("stock") || Session.canSeeWebPage("count")) {
            addNav("warehouse", R.string.nav_warehouse, R.drawable.ic_nav_warehouse)
        }
        if (Session.canSeeWebPage("customers")) {
            addNav("customer", R.string.nav_customer, R.drawable.ic_nav_customer)
        }
        if (Session.canSeeWebPage("finance") || Session.canSeeWebPage("analytics")) {
            addNav("ops", R.string.nav_ops, R.drawable.ic_nav_finance)
        }
        if (navIds.isEmpty()) {
            addNav("field", R.string.nav_field, R.drawable.ic_nav_load)
        }

        binding.bottomNav.setOnItemSelectedListener { mi ->
            val tag = navIds[mi.itemId] ?: return@setOnItemSelectedListener false
            switchMode(tag)
            true
        }
        binding.bottomNav.setOnItemReselectedListener { mi ->
            val tag = navIds[mi.itemId] ?: return@setOnItemReselectedListener
            when {
                // From the Mine panel the highlighted tab is a reselect: it goes back to its mode.
                mode == "mine" -> switchMode(tag)
                tag == "field" -> load()
                // force makes openWeb set up the default page again even when it is the page
                // already loaded.
                tag in webModes -> openWeb(defaultPageFor(tag), force = true)
            }
        }
    }

    /**
     * "trade" prefers "pos" when it is visible and otherwise uses "sales", so a session allowed
     * only "products" is sent to "sales". Tags outside the four web modes map to "workbench".
     */
    private fun defaultPageFor(tag: String): String = when (tag) {
        "warehouse" -> "stock"
        "ops" -> "finance"
        "customer" -> "customers"
        "trade" -> if (Session.canSeeWebPage("pos")) "pos" else "sales"
        else -> "workbench"
    }

    private fun openWeb(page: String, force: Boolean = false) {
        // Returning to a web mode whose page is still loaded only shows the view again. All web
        // modes share one view, so trade → ops → trade runs setup three times, because
        // webPageLoaded keeps only the last page.
        if (!force && webReady && webPageLoaded == page) {
            binding.webBusiness.visibility = View.VISIBLE
            return
        }
        BossWebHelper.setup(binding.webBusiness, page)
        webPageLoaded = page
        webReady = true
        binding.webBusiness.visibility = View.VISIBLE
    }

    private fun selectNavByMode(tag: String) {
        // Takes the first id mapped to the tag. A tag with no item, such as "mine", leaves the
        // selection unchanged.
        val id = navIds.entries.firstOrNull { it.value == tag }?.key ?: return
        binding.bottomNav.selectedItemId = id
    }

    private fun setupMinePanel() {
        val disp = Session.displayName
        // Falls back to the username when the display name is blank.
        binding.tvMineName.text = disp.ifBlank { Session.username }
        binding.tvMineAccount.text = "账号 ${Session.username}"
        fillRoleChips(binding.rowMineRoles, dark = true)
        // Progress is shown for boss or clerk. Count, accounts, database and backup are shown only
        // for boss. Buttons not made visible here keep the visibility set in the layout.
        if (Session.isBossOrClerk()) {
            binding.btnMineProgress.visibility = View.VISIBLE
            binding.btnMineProgress.setOnClickListener {
                startActivity(Intent(this, ProgressActivity::class.java))
            }
        }
        if (Session.isBoss()) {
            binding.btnMineCount.visibility = View.VISIBLE
            binding.btnMineCount.setOnClickListener {
                startActivity(Intent(this, CountStatusActivity::class.java))
            }
            binding.btnMineAccounts.visibility = View.VISIBLE
            binding.btnMineAccounts.setOnClickListener {
                openBossWebPage("accounts", getString(R.string.accounts))
            }
            binding.btnMineDatabase.visibility = View.VISIBLE
            binding.btnMineDatabase.setOnClickListener {
                openBossWebPage("database", getString(R.string.database))
            }
            binding.btnMineBackup.visibility = View.VISIBLE
            binding.btnMineBackup.setOnClickListener {
                openBossWebPage("backup", getString(R.string.backup))
            }
        }
        binding.btnMineUpdate.setOnClickListener { AppUpdater.check(this, true) }
        binding.btnMineLogout.setOnClickListener {
            // The session is cleared before login opens, so the guard in onCreate would send a
            // later HomeActivity back to login.
            Session.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun openBossWebPage(page: String, title: String) {
        startActivity(
            Intent(this, BossWebActivity::class.java)
                .putExtra(BossWebActivity.EXTRA_PAGE, page)
                .putExtra(BossWebActivity.EXTRA_TITLE, title)
        )
    }

    private fun fillRoleChips(row: LinearLayout, dark: Boolean) {
        // Chips are rebuilt from scratch on every call. An empty label list hides the whole row.
        row.removeAllViews()
        val labels = roleLabels()
        if (labels.isEmpty()) {
            row.visibility = View.GONE
            return
        }
        row.visibility = View.VISIBLE
        // Converts 8dp to pixels for the current density. Every chip except the first gets this as
        // its start margin.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        labels.forEachIndexed { i, label ->
            val tv = TextView(this).apply {
                text = label
                textSize = 12f
                // Dark chips use primary-colour text on the dark chip background. Otherwise the
                // text is white on the plain chip background.
                if (dark) {
                    setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.primary))
                    background = ContextCompat.getDrawable(this@HomeActivity, R.drawable.bg_role_chip_dark)
                } else {
                    setTextColor(Color.WHITE)
                    background = ContextCompat.getDrawable(this@HomeActivity, R.drawable.bg_role_chip)
                }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            if (i > 0) lp.marginStart = pad
            row.addView(tv, lp)
        }
    }

    private fun roleLabels(): List<String> {
        val out = mutableListOf<String>()
        val u = Session.username.trim()
        val disp = Session.displayName
        // The super label is added for one fixed username, or when the display name contains
        // either of two marker phrases.
        val isSuper = u == "10000000001" || disp.contains("超级管理") || disp.contains("超管")
        if (isSuper) out.add(getString(R.string.role_super))
        if ("boss" in Session.roles) out.add(getString(R.string.role_boss))
        if ("clerk" in Session.roles) out.add(getString(R.string.role_clerk))
        if ("seller" in Session.roles) out.add(getString(R.string.role_seller))
        if ("picker" in Session.roles) out.add(getString(R.string.role_picker))
        if ("delivery" in Session.roles) out.add(getString(R.string.role_delivery))
        // Labels keep the fixed order above. distinct drops any label text that appears twice.
        return out.distinct()
    }

    private fun switchMode(tag: String) {
        mode = tag
        val isMine = tag == "mine"
        val isField = tag == "field"
        val isWeb = tag in webModes

        // Every content view's visibility is derived from the new mode, so views from the previous
        // mode are hidden. The empty text and progress are reset here, and load shows them again
        // when needed.
        binding.fieldTabs.visibility = if (isField) View.VISIBLE else View.GONE
        binding.rv.visibility = if (isField) View.VISIBLE else View.GONE
        binding.panelMine.visibility = if (isMine) View.VISIBLE else View.GONE
        binding.btnRefresh.visibility = if (isField) View.VISIBLE else View.GONE
        binding.btnHeaderMine.alpha = if (isMine) 1f else 0.85f
        binding.tvEmpty.visibility = View.GONE
        binding.progress.visibility = View.GONE

        // openWeb makes webBusiness visible, so it stays shown only in web modes.
        if (isMine) {
            binding.webBusiness.visibility = View.GONE
        } else if (isWeb) {
            openWeb(defaultPageFor(tag))
        } else if (isField) {
            binding.webBusiness.visibility = View.GONE
            load()
        } else {
            binding.webBusiness.visibility = View.GONE
        }
    }

    private fun load() {
        // Also guards calls from listeners that fire outside field mode.
        if (mode != "field") return
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // The tab is captured before launching so the request matches the tab at call time.
        // Example: tapping load then unload quickly gives seq 1 and 2. When reply 1 arrives,
        // loadSeq is already 2, so it is dropped.
        val tab = fieldTab
        val seq = ++loadSeq
        lifecycleScope.launch {
            try {
                val list = when (tab) {
                    "return" -> ApiClient.returnPickupList()
                    "unload" -> ApiClient.deliveryList("delivering")
                    "pick" -> ApiClient.pickList()
                    else -> ApiClient.deliveryList("ready")
                }
                // A reply overtaken by a later request (another tab, say), or one that comes after
                // another mode was shown, is dropped.
                if (seq != loadSeq || mode != "field") return@launch
                items.clear()
                items.addAll(list)
                adapter.notifyDataSetChanged()
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // The empty message is chosen from fieldTab when the reply lands. A reply that
                // passes the seq check belongs to the latest load.
                binding.tvEmpty.text = when (fieldTab) {
                    "return" -> "暂无待取回\n后台销单点「退货」勾选商品后出现"
                    "pick" -> getString(R.string.empty_list)
                    "unload" -> "暂无下货中订单\n装车完成·出发后会出现在此"
                    else -> "暂无待装车订单\n分检完成后会出现在此"
                }
            } catch (e: Exception) {
                // Shows the exception's message in a long toast. The list is not cleared.
                Toast.makeText(this@HomeActivity, e.message, Toast.LENGTH_LONG).show()
            } finally {
                // Progress is hidden on success and failure alike. After a failure the previous
                // items stay on screen. A dropped reply leaves it to the latest request.
                if (seq == loadSeq) binding.progress.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the activity's shared list directly, so positions index that list as it stands after
     * load refills it.
     */
    private class OrderAdapter(
        private val data: List<OrderListItem>,
        private val onClick: (OrderListItem) -> Unit
    ) : RecyclerView.Adapter<OrderAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val customer: TextView = v.findViewById(R.id.tvCustomer)
            val meta: TextView = v.findViewById(R.id.tvMeta)
            val status: TextView = v.findViewById(R.id.tvStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            holder.customer.text = item.customerLabel()
            // Shows the route name and the order's sequence on that route.
            holder.meta.text = "${item.routeName} · 序${item.routeSeq}"
            holder.status.text = item.statusText
            // The click listener is set again on each bind, so a recycled holder always reports
            // its current item.
            holder.itemView.setOnClickListener { onClick(item) }
        }
    }
}
