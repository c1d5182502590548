/*
 * Shows one delivery order and moves it through three stages chosen by its deliveryStatus: loading
 * the whole order onto the truck, photographing each customer-code pile as it is unloaded, and
 * photographing the paper delivery slip to close the order. Each server call runs through
 * ApiClient inside lifecycleScope and returns a fresh OrderDetail, which bind() stores in detail
 * and renders; the click handlers read that field. A photo request sets photoMode and
 * pendingMarkKey, then ensureCamera checks permissions, launchCamera points the camera at a new
 * cache file, and the camera result watermarks, uploads and deletes it. Those fields are saved
 * with the instance state so a recreated activity can still finish the shot.
 */
package com.belrozo.ganhuo.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.R
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.api.ApiException
import com.belrozo.ganhuo.api.MarkGroup
import com.belrozo.ganhuo.api.OrderDetail
import com.belrozo.ganhuo.api.OrderLine
import com.belrozo.ganhuo.databinding.ActivityDeliveryDetailBinding
import com.belrozo.ganhuo.util.FieldUi
import com.belrozo.ganhuo.util.Watermark
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.launch

/** 配送单 — 整单/按编码拍照 */
class DeliveryDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDeliveryDetailBinding
    private lateinit var lineAdapter: LineAdapter
    private lateinit var markAdapter: MarkAdapter

    /**
     * Read from the intent extra; 0 or a negative value closes the activity before any view is set
     * up.
     */
    private var orderId = 0
    /**
     * Last OrderDetail from the server; null until load() returns, so the handlers that read it
     * return early before then.
     */
    private var detail: OrderDetail? = null
    /**
     * When true, the order lines list replaces the mark list; bind() resets it to false each time
     * the order is delivering.
     */
    private var showLines = false

    /**
     * Cache file the camera writes into; set in launchCamera, restored from saved state and
     * deleted after a processed result.
     */
    private var photoFile: File? = null
    /**
     * Used only to launch the camera, so it is not written to the saved state.
     */
    private var photoUri: Uri? = null
    /**
     * Customer code of the pile being photographed; MARK mode needs it, and the camera result
     * clears it whatever the outcome.
     */
    private var pendingMarkKey: String? = null
    private var photoMode: PhotoMode = PhotoMode.MARK

    /**
     * MARK uploads one pile photo and keeps the order open; SLIP uploads the delivery slip and
     * finishes the activity.
     */
    private enum class PhotoMode { MARK, SLIP }

    /**
     * Only the camera grant decides whether to go on; location is asked for alongside, but a
     * refusal does not stop the shot. The checkSelfPermission fallback covers a camera permission
     * that was already held and so was not in the request.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val camOk = result[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!camOk) {
            toast("需要相机权限")
            return@registerForActivityResult
        }
        launchCamera()
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val file = photoFile
        val mode = photoMode
        val markKey = pendingMarkKey
        // Cleared before any check so a cancelled or failed shot cannot carry its key into the
        // next one.
        pendingMarkKey = null
        if (!success || file == null || !file.exists()) {
            toast("未拍到照片")
            return@registerForActivityResult
        }
        // A MARK result without a key, for example after state was lost, is discarded and its file
        // removed.
        if (mode == PhotoMode.MARK && markKey.isNullOrBlank()) {
            toast("未拍到照片")
            file.delete()
            return@registerForActivityResult
        }
        lifecycleScope.launch {
            try {
                // decodeFile returns null for an unreadable image; throwing here routes that
                // through the same catch and toast as server errors.
                val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: throw ApiException("读图失败")
                val d = detail
                when (mode) {
                    PhotoMode.SLIP -> {
                        // Watermark lines are the slip title, then the customer label and order
                        // number, each empty if detail has not loaded.
                        val marked = Watermark.burn(
                            bmp,
                            FieldUi.watermarkLines(this@DeliveryDetailActivity, "送货单", listOf(d?.customerLabel() ?: "", d?.orderNo ?: "")),
                        )
                        val dataUrl = Watermark.toDataUrl(marked)
                        // completeDelivery closes the order; the activity finishes right after
                        // rendering the reply.
                        val updated = ApiClient.completeDelivery(orderId, listOf(dataUrl))
                        bind(updated)
                        toast("已拍送货单，本单完结")
                        finish()
                    }
                    PhotoMode.MARK -> {
                        // Safe to force here because the blank-key case returned earlier.
                        val key = markKey!!
                        // highlightFirst enlarges the first watermark line, the customer code, as
                        // the dialog hint in onMarkClick promises.
                        val marked = Watermark.burn(
                            bmp,
                            FieldUi.watermarkLines(
                                this@DeliveryDetailActivity,
                                key,
                                listOf("下货分垛", d?.customerLabel() ?: "", d?.orderNo ?: ""),
                            ),
                            highlightFirst = true,
                        )
                        val dataUrl = Watermark.toDataUrl(marked)
                        val updated = ApiClient.unloadMark(orderId, key, dataUrl)
                        bind(updated)
                        // Same all-done test as bind() and onPrimaryAction: an empty group list
                        // never counts as done.
                        val allDone = updated.markGroups.isNotEmpty() && updated.markGroups.all { it.done }
                        if (allDone) {
                            toast("全部编码已下货，请再拍送货单完结")
                        } else {
                            toast("编码 $key 已下货")
                        }
                    }
                }
            } catch (e: Exception) {
                toast(e.message)
            } finally {
                // Runs after success and failure alike, so no processed photo stays in the cache.
                file.delete()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getIntExtra("orderId", 0)
        // Without a valid id nothing can be loaded, so the screen closes before the layout is
        // inflated.
        if (orderId <= 0) {
            finish()
            return
        }
        // Recreated while the camera app was open: the shot's file, mode and mark key come back.
        savedInstanceState?.let {
            photoFile = it.getString("photoFile")?.let(::File)
            // Falls back to the current mode when nothing was saved; valueOf would throw on a name
            // that is not MARK or SLIP.
            photoMode = PhotoMode.valueOf(it.getString("photoMode") ?: photoMode.name)
            pendingMarkKey = it.getString("pendingMarkKey")
        }
        binding = ActivityDeliveryDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lineAdapter = LineAdapter()
        // Tapping a pile opens the confirm dialog in onMarkClick.
        markAdapter = MarkAdapter { mark -> onMarkClick(mark) }
        binding.rvLines.layoutManager = LinearLayoutManager(this)
        binding.rvLines.adapter = lineAdapter
        binding.rvMarks.layoutManager = LinearLayoutManager(this)
        binding.rvMarks.adapter = markAdapter

        binding.btnCall.setOnClickListener { callPhone() }
        binding.btnNav.setOnClickListener { openNav() }
        binding.btnToggleLines.setOnClickListener {
            showLines = !showLines
            applyListVisibility()
        }
        binding.btnAction.setOnClickListener { onPrimaryAction() }
        // load() is asynchronous; until it returns, detail is null and the action buttons do
        // nothing.
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.path)
        outState.putString("photoMode", photoMode.name)
        outState.putString("pendingMarkKey", pendingMarkKey)
    }

    /**
     * On failure only a toast is shown and detail keeps its previous value.
     */
    private fun load() {
        lifecycleScope.launch {
            try {
                bind(ApiClient.deliveryDetail(orderId))
            } catch (e: Exception) {
                toast(e.message)
            }
        }
    }

    private fun bind(d: OrderDetail) {
        detail = d
        binding.tvHead.text = d.customerLabel()
        // A null route or order number and a blank address are dropped before joining, so no empty
        // segments sit between the separators.
        binding.tvSub.text = listOfNotNull(d.routeName, d.orderNo, d.customerAddress.ifBlank { null })
            .joinToString(" · ")

        // Shortage lines are left out of the count and of the check that enables the load-all
        // button.
        val active = d.lines.filter { !it.shortage }
        when (d.deliveryStatus) {
            "delivering" -> {
                val groups = d.markGroups
                val doneMarks = groups.count { it.done }
                // Keeps the denominator at 1 when there are no groups, giving 0/1 instead of 0/0;
                // the button stays hidden then because unloadAllDone is false.
                val allMarks = groups.size.coerceAtLeast(1)
                val unloadAllDone = groups.isNotEmpty() && groups.all { it.done }
                when {
                    unloadAllDone -> {
                        binding.tvProgress.text = "下货已齐 $doneMarks 垛 · 请拍送货单完结"
                        binding.btnAction.visibility = View.VISIBLE
                        binding.btnAction.setText(R.string.photo_slip_finish)
                        binding.btnAction.isEnabled = true
                    }
                    else -> {
                        binding.tvProgress.text = "下货 $doneMarks/$allMarks 垛 · 点编码拍照；下齐后再拍送货单"
                        binding.btnAction.visibility = View.GONE
                    }
                }
                // While delivering, every bind returns the view to the mark list.
                showLines = false
            }
            "delivered" -> {
                binding.tvProgress.text = "已送达 · ${d.markGroups.size} 垛"
                // The return-pickup button appears only while the pickup status is pending.
                if (d.returnPickupStatus == "pending") {
                    binding.btnAction.visibility = View.VISIBLE
                    binding.btnAction.setText(R.string.go_return_pickup)
                    binding.btnAction.isEnabled = true
                } else {
                    binding.btnAction.visibility = View.GONE
                }
            }
            else -> {
                // Every status other than delivering and delivered is rendered as waiting to load.
                binding.tvProgress.text = "待装车 · ${active.size} 行 · 整单点一次即可"
                binding.btnAction.visibility = View.VISIBLE
                binding.btnAction.setText(R.string.load_all)
                binding.btnAction.isEnabled = active.isNotEmpty()
            }
        }

        // Both lists refresh on every bind; applyListVisibility then decides which one is visible.
        markAdapter.submit(d.markGroups)
        lineAdapter.submit(d.lines)
        applyListVisibility()
    }

    /**
     * The mark list shows only while delivering with lines hidden; otherwise showLines picks the
     * line list, and outside delivering with showLines false both lists are hidden.
     */
    private fun applyListVisibility() {
        val d = detail
        val unloadMode = d?.deliveryStatus == "delivering"
        binding.btnToggleLines.setText(if (showLines) R.string.hide_lines else R.string.show_lines)
        when {
            unloadMode && !showLines -> {
                binding.rvMarks.visibility = View.VISIBLE
                binding.rvLines.visibility = View.GONE
            }
            showLines -> {
                binding.rvMarks.visibility = View.GONE
                binding.rvLines.visibility = View.VISIBLE
            }
            else -> {
                binding.rvMarks.visibility = View.GONE
                binding.rvLines.visibility = View.GONE
            }
        }
    }

    private fun onMarkClick(mark: MarkGroup) {
        // A pile already done offers a retake; confirming sets the mode and key before
        // ensureCamera so the camera result knows which pile it belongs to.
        val title = if (mark.done) "重拍编码 ${mark.markKey}？" else "拍照下货 ${mark.markKey}"
        val hint = "${mark.lineCount} 行货 · 水印将放大客户编码"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(hint)
            .setPositiveButton(if (mark.done) R.string.retake_mark else R.string.photo_mark) { _, _ ->
                photoMode = PhotoMode.MARK
                pendingMarkKey = mark.markKey
                ensureCamera()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * One button with three meanings following deliveryStatus, matching the label that bind() gave
     * it.
     */
    private fun onPrimaryAction() {
        val d = detail ?: return
        when (d.deliveryStatus) {
            "delivered" -> {
                onReturnPickup()
                return
            }
            "delivering" -> {
                val groups = d.markGroups
                // Checked again here because the status can be delivering while piles are still
                // pending.
                val unloadAllDone = groups.isNotEmpty() && groups.all { it.done }
                if (!unloadAllDone) {
                    toast("请先按编码下完货")
                    return
                }
                AlertDialog.Builder(this)
                    .setTitle("拍送货单完结？")
                    .setMessage("整单下货已齐，请拍摄纸质送货单（含水印），确认后本单完结")
                    .setPositiveButton(R.string.photo_slip_finish) { _, _ ->
                        photoMode = PhotoMode.SLIP
                        pendingMarkKey = null
                        ensureCamera()
                    }
                    .setNegativeButton("取消", null)
                    .show()
                return
            }
            "ready", "none" -> {}
            else -> return
        }
        AlertDialog.Builder(this)
            .setTitle("确认已装车？")
            .setMessage("整单标记已装车并进入配送中")
            .setPositiveButton(R.string.load_all) { _, _ ->
                lifecycleScope.launch {
                    try {
                        // The reply moves the order into delivering, so bind() switches the screen
                        // to unloading by code.
                        val updated = ApiClient.loadAllDelivery(orderId)
                        bind(updated)
                        toast("已装车，开始配送")
                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun onReturnPickup() {
        val d = detail ?: return
        // The button already requires pending, but this is rechecked because detail may have
        // changed.
        if (d.returnPickupStatus != "pending") {
            toast("请先在后台「退货」勾选商品")
            return
        }
        startActivity(Intent(this, ReturnPickupActivity::class.java).putExtra("orderId", orderId))
    }

    /**
     * Location is requested only when neither fine nor coarse is held, and then both are asked
     * together; with nothing missing the camera opens directly.
     */
    private fun ensureCamera() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (permissions.isEmpty()) {
            launchCamera()
        } else {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }

    private fun launchCamera() {
        // The timestamped name gives each shot its own file; getUriForFile needs a FileProvider
        // with this authority whose paths include cacheDir.
        val f = File(cacheDir, "del_${System.currentTimeMillis()}.jpg")
        photoFile = f
        photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        cameraLauncher.launch(photoUri)
    }

    private fun callPhone() {
        // Keeps only digits and plus signs, so "(021) 555-01" becomes "02155501"; ACTION_DIAL
        // opens the dialer without placing the call.
        val raw = detail?.customerPhone.orEmpty().replace(Regex("[^\\d+]"), "")
        if (raw.isBlank()) {
            toast("无电话")
            return
        }
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$raw")))
    }

    private fun openNav() {
        val d = detail ?: return
        val label = d.customerLabel()
        val addr = d.customerAddress
        val lat = d.customerLat
        val lng = d.customerLng
        // Coordinates take precedence and the navigation link lists longitude before latitude;
        // with only an address, label and address are joined and URL-encoded as a search keyword.
        val uri = when {
            lat != null && lng != null -> {
                val encoded = URLEncoder.encode(label, "UTF-8")
                Uri.parse("https://uri.amap.com/navigation?to=$lng,$lat,$encoded&mode=car&callnative=1")
            }
            addr.isNotBlank() -> {
                val query = URLEncoder.encode(listOf(label, addr).filter { it.isNotBlank() }.joinToString(" "), "UTF-8")
                Uri.parse("https://uri.amap.com/search?keyword=$query&view=map&callnative=1")
            }
            else -> {
                toast("无地址")
                return
            }
        }
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun toast(msg: String?) {
        // A null message, such as an exception without one, shows a generic failure text.
        Toast.makeText(this, msg ?: "失败", Toast.LENGTH_LONG).show()
    }

    private class MarkAdapter(
        private val onClick: (MarkGroup) -> Unit,
    ) : RecyclerView.Adapter<MarkAdapter.VH>() {
        private val data = ArrayList<MarkGroup>()

        fun submit(list: List<MarkGroup>) {
            data.clear()
            // Pending piles sort before done ones (false before true), then by customer code, so
            // the next pile to shoot is at the top.
            data.addAll(list.sortedWith(compareBy({ it.done }, { it.markKey })))
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val mark: TextView = v.findViewById(R.id.tvMark)
            val meta: TextView = v.findViewById(R.id.tvMarkSub)
            val flag: TextView = v.findViewById(R.id.tvMarkFlag)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mark, parent, false))

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val g = data[position]
            holder.mark.text = g.markKey
            holder.meta.text = "${g.lineCount} 行"
            holder.flag.text = if (g.done) "已拍" else "待拍"
            holder.flag.setTextColor(
                holder.itemView.context.getColor(if (g.done) R.color.accent else R.color.warn),
            )
            // The listener captures the group bound at this position, so a click reports that
            // group.
            holder.itemView.setOnClickListener { onClick(g) }
        }
    }

    private class LineAdapter : RecyclerView.Adapter<LineAdapter.VH>() {
        private val data = ArrayList<OrderLine>()

        fun submit(list: List<OrderLine>) {
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.ivThumb)
            val name: TextView = v.findViewById(R.id.tvName)
            val qty: TextView = v.findViewById(R.id.tvQty)
            val flag: TextView = v.findViewById(R.id.tvFlag)
            val row: View = v.findViewById(R.id.rowActions)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_line, parent, false))

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val line = data[position]
            FieldUi.bindThumb(holder.thumb, line.productImage)
            holder.name.text = line.productName
            holder.qty.text = "${line.markCode.ifBlank { "无编码" }} · ${line.productCode} · ${line.qtyDisplay}" +
                if (line.shortage) " · 缺货" else ""
            // The per-line action row is always hidden on this screen.
            holder.row.visibility = View.GONE
            // Shortage outranks unloaded, which outranks loaded, so a line shows only its most
            // advanced state.
            holder.flag.text = when {
                line.shortage -> "缺货"
                line.unloadConfirmed -> "已下"
                line.loadConfirmed -> "已装"
                else -> ""
            }
        }
    }
}
