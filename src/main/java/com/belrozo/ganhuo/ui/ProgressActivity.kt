/*
 * Shows the orders returned by ApiClient.progressList with their pick, load and unload counts, and
 * opens a pick or delivery detail screen for a tapped row. onCreate builds the RecyclerView around
 * the shared items list and starts a load. The refresh button and onResume load again. The adapter
 * reads items directly, so load changes that list in place and then notifies the adapter.
 */
package com.belrozo.ganhuo.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.R
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.api.ProgressItem
import com.belrozo.ganhuo.databinding.ActivityProgressBinding
import kotlinx.coroutines.launch

class ProgressActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProgressBinding
    /**
     * The adapter keeps this same list instance, which is why load empties and refills it instead
     * of handing the adapter a new list.
     */
    private val items = mutableListOf<ProgressItem>()
    private lateinit var adapter: ProgressAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProgressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.progress)
        adapter = ProgressAdapter(items) { openItem(it) }
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter
        binding.btnRefresh.setOnClickListener { load() }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes back to the foreground, such as after a detail screen
        // closes, so changes made there show up in the counts.
        if (::binding.isInitialized) load()
    }

    // Orders not yet fully picked open the pick screen, the rest the delivery screen.
    private fun openItem(item: ProgressItem) {
        val intent = if (!item.pickDone) {
            Intent(this, PickDetailActivity::class.java)
        } else {
            Intent(this, DeliveryDetailActivity::class.java)
        }
        // Both detail screens get the order under the same "orderId" extra key.
        intent.putExtra("orderId", item.id)
        startActivity(intent)
    }

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        // Any exception from the request ends in a toast and leaves the old rows in place. The
        // finally block hides the spinner on both paths.
        lifecycleScope.launch {
            try {
                val list = ApiClient.progressList()
                items.clear()
                items.addAll(list)
                adapter.notifyDataSetChanged()
                // The empty-state text appears only after a successful load that returns zero
                // orders.
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                toast(e.message)
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    /**
     * Falls back to a fixed message when the exception has no message.
     */
    private fun toast(msg: String?) =
        Toast.makeText(this, msg ?: "失败", Toast.LENGTH_LONG).show()

    private class ProgressAdapter(
        private val data: List<ProgressItem>,
        private val onOpen: (ProgressItem) -> Unit
    ) : RecyclerView.Adapter<ProgressAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val customer: TextView = v.findViewById(R.id.tvCustomer)
            val meta: TextView = v.findViewById(R.id.tvMeta)
            val pick: TextView = v.findViewById(R.id.tvPick)
            val load: TextView = v.findViewById(R.id.tvLoad)
            val unload: TextView = v.findViewById(R.id.tvUnload)
            val status: TextView = v.findViewById(R.id.tvStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            // Trimming makes a blank or whitespace-only code count as missing, so only the name is
            // shown. A code of " C12 " shows as "C12 · name".
            val code = item.customerCode.trim()
            holder.customer.text = if (code.isNotEmpty()) {
                "$code · ${item.customerName}"
            } else {
                item.customerName
            }
            holder.meta.text = "${item.orderNo} · ${item.routeName}"
            // For example, pickCount 3, lineCount 5, shortageCount 2 and pickDone false give "分检
            // 3/5 缺2" with no tick.
            val shortage = if (item.shortageCount > 0) " 缺${item.shortageCount}" else ""
            holder.pick.text = "分检 ${item.pickCount}/${item.lineCount}" + shortage +
                (if (item.pickDone) " ✓" else "")
            // Orders without ship lines show a dash as the load/unload total.
            val ship = if (item.shipLineCount > 0) item.shipLineCount else "—"
            // With shipLineCount 0 and loadCount 0 this reads "装车 0/—".
            holder.load.text = "装车 ${item.loadCount}/$ship" + (if (item.loadDone) " ✓" else "")
            holder.unload.text = "下货 ${item.unloadCount}/$ship" + (if (item.unloadDone) " ✓" else "")
            // Three known status values get fixed labels. Any other value is shown as it arrives.
            val st = when (item.deliveryStatus) {
                "delivered" -> "已送达"
                "delivering" -> "配送中"
                "ready" -> "待装车"
                else -> item.deliveryStatus
            }
            val paper = if (item.paperSigned) " · 纸质签收" else ""
            holder.status.text = "$st$paper"
            // The listener is set again on every bind, so a recycled row opens the item it is
            // showing now and not an earlier one.
            holder.itemView.setOnClickListener { onOpen(item) }
            holder.itemView.isClickable = true
            holder.itemView.isFocusable = true
        }
    }
}
