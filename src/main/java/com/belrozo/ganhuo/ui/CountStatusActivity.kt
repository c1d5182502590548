/*
 * Shows each product's count status from ApiClient and lets users for whom Session.isBoss() is
 * true reset one product or all of them. onCreate builds the adapter around the shared items list
 * and starts the first load. load replaces that list's contents in place and notifies the adapter,
 * so the adapter must keep pointing at the same list instance. Both reset paths ask for
 * confirmation in a dialog, call the API inside lifecycleScope, then reload. Any API failure is
 * shown as a long toast.
 */
package com.belrozo.ganhuo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.R
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.api.CountItem
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.databinding.ActivityCountStatusBinding
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class CountStatusActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCountStatusBinding
    /**
     * The adapter holds this exact list, so it must only be mutated, never reassigned, or the
     * adapter would keep showing old data.
     */
    private val items = mutableListOf<CountItem>()
    private lateinit var adapter: CountAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCountStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.count_status)

        binding.btnResetAll.visibility =
            if (Session.isBoss()) View.VISIBLE else View.GONE

        // isBoss is read once here, so the reset buttons reflect the session only as it was when
        // the activity was created.
        adapter = CountAdapter(items, Session.isBoss()) { resetOne(it) }
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnRefresh.setOnClickListener { load() }
        binding.btnResetAll.setOnClickListener { resetAll() }

        load()
    }

    /**
     * The progress indicator is hidden in finally on both success and failure. After a failed
     * fetch, the list keeps its previous contents.
     */
    private fun load() {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val r = ApiClient.countStatus()
                items.clear()
                items.addAll(r.items)
                adapter.notifyDataSetChanged()
                // The totals come from the server's counted and uncounted fields, not from the
                // size of items.
                binding.tvStat.text = "已盘 ${r.counted} · 未盘 ${r.uncounted}"
                binding.tvEmpty.visibility =
                    if (r.items.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                toast(e.message)
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun resetOne(item: CountItem) {
        AlertDialog.Builder(this)
            .setTitle("重置盘点？")
            .setMessage(item.productName)
            .setPositiveButton("重置") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // On success the screen reloads so the row's status and the totals
                        // refresh. The toast appears before the reload finishes.
                        ApiClient.resetProductCount(item.productId)
                        toast("已重置")
                        load()
                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * This is reachable only through btnResetAll, which onCreate hides unless isBoss is true.
     */
    private fun resetAll() {
        AlertDialog.Builder(this)
            .setTitle("全部重置未盘？")
            .setMessage("将开启新一轮盘点周期")
            .setPositiveButton("确认") { _, _ ->
                lifecycleScope.launch {
                    try {
                        ApiClient.resetAllProductCount()
                        toast("已全部重置")
                        load()
                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * An exception with a null message falls back to the generic failure text.
     */
    private fun toast(m: String?) =
        Toast.makeText(this, m ?: "失败", Toast.LENGTH_LONG).show()

    private class CountAdapter(
        private val data: List<CountItem>,
        private val canReset: Boolean,
        private val onReset: (CountItem) -> Unit
    ) : RecyclerView.Adapter<CountAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvName)
            val meta: TextView = v.findViewById(R.id.tvMeta)
            val btn: MaterialButton = v.findViewById(R.id.btnAction)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_count_status, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            holder.name.text = item.productName
            // The count is appended only for counted rows with a non-blank display value.
            val stock = if (item.counted && item.countDisplay.isNotBlank()) " · ${item.countDisplay}" else ""
            // ISO timestamp shown as "yyyy-MM-dd HH:mm:ss"
            val at = if (item.countedAt.isNotBlank()) " · ${item.countedAt.replace('T', ' ').take(19)}" else ""
            val st = if (item.counted) "已盘" else "未盘"
            // Blank parts are omitted. For example, an uncounted row with no timestamp shows just
            // the product code and the status label.
            holder.meta.text = "${item.productCode} · $st$stock$at"
            holder.meta.setTextColor(holder.itemView.context.getColor(
                if (item.counted) R.color.ok else R.color.warn))
            // The else branch is needed because holders are recycled. Without it, a view reused
            // from a counted row would still show its button.
            if (item.counted && canReset) {
                holder.btn.visibility = View.VISIBLE
                holder.btn.text = holder.itemView.context.getString(R.string.reset_count)
                // The listener is reassigned on every bind, so it always captures the item
                // currently bound to this holder.
                holder.btn.setOnClickListener { onReset(item) }
            } else {
                holder.btn.visibility = View.GONE
            }
        }
    }
}
