/*
 * Loads one pick order by id from ApiClient and lists its lines pending-first, so the user can
 * confirm, mark shortage or undo each line, then finish the pick once all lines are handled. Lines
 * with needCount set and counted unset need a stock count first. The count runs from a permission
 * check to a camera shot into a cache file, then a watermarked data URL added to countPhotos, a
 * count dialog, and finally countProduct followed by confirmPickLine. countLine and countPhotos
 * carry that session across the permission, camera and dialog callbacks, and countLine and
 * photoFile survive recreation through saved state. Each server call returns a fresh OrderDetail
 * that goes through bind, which redraws the header, progress text, list and finish button.
 */
package com.belrozo.ganhuo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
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
import com.belrozo.ganhuo.api.OrderDetail
import com.belrozo.ganhuo.api.OrderLine
import com.belrozo.ganhuo.databinding.ActivityPickDetailBinding
import com.belrozo.ganhuo.util.FieldUi
import com.belrozo.ganhuo.util.Watermark
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.launch

/** 分检执行 + 「盘货并确认分检」+ 完成分检 */
class PickDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPickDetailBinding
    private lateinit var adapter: LineAdapter

    /**
     * Read from the intent extra "orderId". A value of 0 or less closes the activity in onCreate
     * before any view is built.
     */
    private var orderId = 0
    /**
     * Latest OrderDetail from the server, null until the first load finishes. It is read by the
     * adapter's canUndo, onUndoLine and the watermark text.
     */
    private var detail: OrderDetail? = null

    /**
     * Line whose count session is in progress. It is set in onConfirmLine and cleared on cancel,
     * after a submit, or when a shot fails while no photo is held yet.
     */
    private var countLine: OrderLine? = null
    private var photoUri: Uri? = null
    /**
     * Target file for the current camera shot. It is deleted after the shot is handled, whether
     * decoding worked or not.
     */
    private var photoFile: File? = null
    /**
     * Watermarked shots of the current count session. launchCamera and the dialog's more-photo
     * button both keep it at 5 or fewer.
     */
    private val countPhotos = mutableListOf<String>() // data URL
    /**
     * Kept so that each new count dialog can dismiss the previous one.
     */
    private var countDialog: AlertDialog? = null

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val cam = result[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (cam) launchCamera() else toast("需要相机权限以盘货拍照")
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val line = countLine
        val file = photoFile
        // ok alone is not enough: the session line and the file must still exist, for example
        // after recreation restored them.
        if (ok && line != null && file != null && file.exists()) {
            lifecycleScope.launch {
                try {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        ?: throw ApiException("读图失败")
                    // Watermark text uses the label "盘货", the product name and the order number,
                    // which is empty if detail has not loaded.
                    val lines = FieldUi.watermarkLines(
                        this@PickDetailActivity,
                        "盘货",
                        listOf(line.productName, detail?.orderNo ?: ""),
                    )
                    val marked = Watermark.burn(bitmap, lines)
                    // The photo is stored as a data URL, so the temp file can be deleted in
                    // finally.
                    countPhotos.add(Watermark.toDataUrl(marked))
                    showCountDialog(line)
                } catch (e: Exception) {
                    toast(e.message)
                    // A failed later shot keeps the session and its earlier photos. Only a session
                    // with no photos is dropped.
                    if (countPhotos.isEmpty()) countLine = null
                } finally {
                    file.delete()
                }
            }
        } else {
            // Cancelling the camera follows the same rule: the session ends only if no photo has
            // been taken yet.
            if (countPhotos.isEmpty()) countLine = null
            toast("未拍到照片")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getIntExtra("orderId", 0)
        if (orderId <= 0) { finish(); return }
        // Recreated while the camera app was open: the shot's file and its line come back.
        savedInstanceState?.let {
            photoFile = it.getString("photoFile")?.let(::File)
            @Suppress("DEPRECATION")
            countLine = it.getSerializable("countLine") as OrderLine?
        }

        binding = ActivityPickDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = LineAdapter(
            onConfirm = { line -> onConfirmLine(line, false) },
            onShortage = { line -> onConfirmLine(line, true) },
            onUndo = { line -> onUndoLine(line) },
            canUndo = { detail?.pickStatus != "done" && detail?.pickStatus != "picked" },
        )
        binding.rvLines.layoutManager = LinearLayoutManager(this)
        binding.rvLines.adapter = adapter
        binding.btnFinish.setOnClickListener { finishPick() }

        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoFile", photoFile?.path)
        outState.putSerializable("countLine", countLine)
    }

    private fun load() {
        lifecycleScope.launch {
            // Any failure, including the network, only shows a toast and leaves the screen as it
            // was.
            try { bind(ApiClient.pickDetail(orderId)) }
            catch (e: Exception) { toast(e.message) }
        }
    }

    private fun bind(d: OrderDetail) {
        detail = d
        binding.tvHead.text = d.customerLabel()
        binding.tvSub.text = "${d.routeName} · ${d.orderNo}"
        // done counts lines handled either way. need counts lines still waiting for a count.
        // Example: 4 lines, 2 confirmed, 1 shortage and 1 uncounted needCount gives "已确认 3/4 · 待盘
        // 1".
        val done = d.lines.count { it.pickConfirmed || it.shortage }
        val need = d.lines.count { it.needCount && !it.counted }
        binding.tvProgress.text =
            "已确认 $done/${d.lines.size}" + if (need > 0) " · 待盘 $need" else ""
        adapter.submit(d.lines)
        // 订单已完成分检则禁用按钮；进行中则必须全部处理完（含待盘）
        binding.btnFinish.isEnabled =
            d.pickStatus != "done" && d.pickStatus != "picked" && done == d.lines.size && d.lines.isNotEmpty()
    }

    private fun onConfirmLine(line: OrderLine, shortage: Boolean) {
        // A line already handled is ignored, so double taps do not send a second confirm.
        if (line.pickConfirmed || line.shortage) return
        // A shortage skips the count. A normal confirm on an uncounted needCount line starts a new
        // count session with no photos instead of calling the server.
        if (!shortage && line.needCount && !line.counted) {
            countLine = line
            countPhotos.clear()
            ensureCameraThenShoot()
            return
        }
        lifecycleScope.launch {
            try {
                // The server returns the updated order, which replaces detail through bind.
                val d = ApiClient.confirmPickLine(orderId, line.id, shortage)
                bind(d)
            } catch (e: Exception) { toast(e.message) }
        }
    }

    private fun ensureCameraThenShoot() {
        val need = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) need.add(Manifest.permission.CAMERA)
        // Location is requested only when neither fine nor coarse is granted, and then both are
        // asked together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION)
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (need.isEmpty()) launchCamera() else permissionLauncher.launch(need.toTypedArray())
    }

    private fun launchCamera() {
        // At the cap, no shot is taken and the dialog for the session line is shown again.
        if (countPhotos.size >= 5) { toast("最多 5 张照片"); countLine?.let { showCountDialog(it) }; return }
        // The timestamp keeps file names distinct. The URI goes through FileProvider with the
        // authority "<packageName>.fileprovider" so the camera app can write to it.
        val f = File(cacheDir, "pick_${System.currentTimeMillis()}.jpg")
        photoFile = f
        photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        cameraLauncher.launch(photoUri)
    }

    private fun showCountDialog(line: OrderLine) {
        countDialog?.dismiss()
        val view = layoutInflater.inflate(R.layout.dialog_count, null)
        val tvHint = view.findViewById<TextView>(R.id.tvCountHint)
        val spUnit = view.findViewById<Spinner>(R.id.spUnit)
        val etQty = view.findViewById<EditText>(R.id.etQty)
        val tvPhoto = view.findViewById<TextView>(R.id.tvPhotoCount)
        val btnMore = view.findViewById<MaterialButton>(R.id.btnMorePhoto)

        tvHint.text = line.productName
        // Spinner position 0 means the small unit and position 1 the large one; the positive
        // button maps this to "small" or "large".
        spUnit.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf("小规格(${line.smallUnit})", "大规格(${line.largeUnit})"),
        )
        tvPhoto.text = "已拍 ${countPhotos.size} 张（最多 5 张）"
        btnMore.isEnabled = countPhotos.size < 5
        // The dialog is rebuilt after the next shot, so quantity and unit entered so far are not
        // kept.
        btnMore.setOnClickListener {
            countDialog?.dismiss()
            ensureCameraThenShoot()
        }

        countDialog = AlertDialog.Builder(this)
            .setTitle("盘货录入")
            .setView(view)
            .setPositiveButton("确认并分检") { _, _ ->
                val qty = etQty.text?.toString()?.toDoubleOrNull() ?: 0.0
                // The dialog closes on any button press, so invalid input reopens a fresh dialog
                // for the same line.
                if (qty <= 0) { toast("数量无效"); showCountDialog(line); return@setPositiveButton }
                if (countPhotos.isEmpty()) { toast("请先拍照"); showCountDialog(line); return@setPositiveButton }
                val u = if (spUnit.selectedItemPosition == 1) "large" else "small"
                // A copy is passed because submitCountThenConfirm clears countPhotos in finally.
                submitCountThenConfirm(line, qty, u, countPhotos.toList())
            }
            .setNegativeButton("取消") { _, _ ->
                countLine = null; countPhotos.clear()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The count is recorded before the line is confirmed. If countProduct throws, no confirm is
     * sent. The session is cleared either way, so a retry needs new photos.
     */
    private fun submitCountThenConfirm(line: OrderLine, qty: Double, u: String, photos: List<String>) {
        lifecycleScope.launch {
            try {
                ApiClient.countProduct(line.productId, orderId, qty, u, photos)
                val d = ApiClient.confirmPickLine(orderId, line.id, false)
                bind(d)
                toast("已盘并确认")
            } catch (e: Exception) {
                toast(e.message)
            } finally {
                countLine = null; countPhotos.clear()
            }
        }
    }

    private fun onUndoLine(line: OrderLine) {
        // Only a line that is confirmed or marked shortage can be undone.
        if (!line.pickConfirmed && !line.shortage) return
        // The status is checked again here, besides the adapter hiding the button, against a stale
        // row.
        if (detail?.pickStatus == "done" || detail?.pickStatus == "picked") {
            toast("分检已完成，不能撤销"); return
        }
        AlertDialog.Builder(this)
            .setTitle("撤销本行？")
            .setMessage(line.productName)
            .setPositiveButton("撤销") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val d = ApiClient.undoPickLine(orderId, line.id)
                        bind(d)
                        toast("已撤销")
                    } catch (e: Exception) { toast(e.message) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun finishPick() {
        AlertDialog.Builder(this)
            .setTitle("分检完成？")
            .setMessage("确认后进入待装车")
            .setPositiveButton("完成") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // On success the activity closes. On failure it stays open with the
                        // previous state.
                        val d = ApiClient.finishPick(orderId)
                        bind(d)
                        toast("分检完成")
                        finish()
                    } catch (e: Exception) { toast(e.message) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A null message, such as from an exception without one, is shown as "失败".
     */
    private fun toast(msg: String?) = Toast.makeText(this, msg ?: "失败", Toast.LENGTH_LONG).show()

    class LineAdapter(
        private val onConfirm: (OrderLine) -> Unit,
        private val onShortage: (OrderLine) -> Unit,
        private val onUndo: (OrderLine) -> Unit,
        private val canUndo: () -> Boolean,
    ) : RecyclerView.Adapter<LineAdapter.VH>() {

        private val data = mutableListOf<OrderLine>()

        // Replaces the whole list and redraws all rows.
        fun submit(list: List<OrderLine>) {
            data.clear()
            // 待处理在前，已确认在后
            data.addAll(list.sortedWith(
                compareBy({ it.pickConfirmed || it.shortage }, { it.unitNo }),
            ))
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.ivThumb)
            val name: TextView = v.findViewById(R.id.tvName)
            val qty: TextView = v.findViewById(R.id.tvQty)
            val flag: TextView = v.findViewById(R.id.tvFlag)
            val row: View = v.findViewById(R.id.rowActions)
            val btnOk: MaterialButton = v.findViewById(R.id.btnOk)
            val btnShortage: MaterialButton = v.findViewById(R.id.btnShortage)
            val btnUndo: MaterialButton = v.findViewById(R.id.btnUndo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_line, parent, false))

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val line = data[position]
            FieldUi.bindThumb(holder.thumb, line.productImage)
            holder.name.text = line.productName
            holder.qty.text = "${line.productCode} · ${line.qtyDisplay}" +
                if (line.unitNo.isNotBlank()) " · 位${line.unitNo}" else ""

            // Shared by both pending branches: confirm and shortage are visible, undo is hidden.
            fun showPendingActions() {
                holder.row.visibility = View.VISIBLE
                holder.btnOk.visibility = View.VISIBLE
                holder.btnShortage.visibility = View.VISIBLE
                holder.btnUndo.visibility = View.GONE
            }

            // 分发口径：库存够可确认；库存不足才要拍照盘货
            when {
                line.shortage -> {
                    holder.flag.text = "缺货"
                    holder.flag.setTextColor(holder.itemView.context.getColor(R.color.danger))
                    if (canUndo()) {
                        holder.row.visibility = View.VISIBLE
                        holder.btnOk.visibility = View.GONE
                        holder.btnShortage.visibility = View.GONE
                        holder.btnUndo.visibility = View.VISIBLE
                    } else {
                        holder.row.visibility = View.GONE
                    }
                }
                line.pickConfirmed -> {
                    holder.flag.text = "已确认"
                    holder.flag.setTextColor(holder.itemView.context.getColor(R.color.ok))
                    if (canUndo()) {
                        holder.row.visibility = View.VISIBLE
                        holder.btnOk.visibility = View.GONE
                        holder.btnShortage.visibility = View.GONE
                        holder.btnUndo.visibility = View.VISIBLE
                    } else {
                        holder.row.visibility = View.GONE
                    }
                }
                line.needCount && !line.counted -> {
                    holder.flag.text = "账上不足·须先盘货"
                    holder.flag.setTextColor(holder.itemView.context.getColor(R.color.warn))
                    showPendingActions()
                    // Only the label differs. The same onConfirm routes this line into the count
                    // flow in onConfirmLine.
                    holder.btnOk.text = "盘货并确认"
                }
                else -> {
                    holder.flag.text = "待确认（库存够可直分检）"
                    holder.flag.setTextColor(holder.itemView.context.getColor(R.color.muted))
                    showPendingActions()
                    // Resets the label, because a recycled holder may still carry the count label
                    // from another line.
                    holder.btnOk.setText(R.string.confirm_line)
                }
            }

            // Listeners are set again on every bind, so a recycled holder acts on its current
            // line.
            holder.btnOk.setOnClickListener { onConfirm(line) }
            holder.btnShortage.setOnClickListener { onShortage(line) }
            holder.btnUndo.setOnClickListener { onUndo(line) }
        }
    }
}
