/*
 * Shows one return-pickup order, fetched by the id passed in the intent, and lets the driver
 * photograph the goods and confirm the pickup. onCreate calls load, and bind then fills the header
 * and the read-only line list. bind also turns the buttons off unless the order is still "pending"
 * and has lines. The photo path runs ensureCamera → launchCamera → cameraLauncher, which
 * watermarks the shot, keeps it as a data URL and deletes the temporary file. onComplete needs
 * that data URL and the pickup lines, asks for confirmation, submits, and closes only if the call
 * succeeds.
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
import com.belrozo.ganhuo.api.OrderDetail
import com.belrozo.ganhuo.api.OrderLine
import com.belrozo.ganhuo.databinding.ActivityReturnPickupBinding
import com.belrozo.ganhuo.util.FieldUi
import com.belrozo.ganhuo.util.Watermark
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * 拍照证明 + 完成取回：清单只读展示；完成时按所选商品入库冲账。
 */
class ReturnPickupActivity : AppCompatActivity() {

    /**
     * Stays 0 when the extra is missing, and onCreate closes the screen for any value of 0 or
     * below.
     */
    private var orderId = 0
    lateinit var binding: ActivityReturnPickupBinding
    private lateinit var lineAdapter: LineAdapter
    /**
     * Null until load succeeds. Until then openNav does nothing, callPhone reports no phone and
     * onComplete finds no lines.
     */
    var detail: OrderDetail? = null
    /**
     * Set only after a shot has been decoded and watermarked. onComplete refuses to submit while
     * it is null or blank.
     */
    var photoDataUrl: String? = null

    private var photoUri: Uri? = null
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so the camera result can still find
     * the file if the activity was recreated.
     */
    private var photoFile: File? = null

    /**
     * The current camera grant is checked again because ensureCamera may have asked only for
     * location. A denied location request does not block the camera.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val cameraOk = result[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (cameraOk) launchCamera() else toast("需要相机权限")
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val file = photoFile
        // TakePicture reports false when the user cancels. The file can also be null if the camera
        // result arrives with no path saved.
        if (!ok || file == null || !file.exists()) {
            toast("未拍到照片")
            return@registerForActivityResult
        }
        lifecycleScope.launch {
            try {
                // decodeFile returns null for an unreadable image. Throwing sends that case to the
                // catch, which shows the message.
                val raw = BitmapFactory.decodeFile(file.absolutePath)
                    ?: throw ApiException("读图失败")
                val d = detail
                // If the detail has not loaded yet, the customer and order number lines of the
                // watermark are empty strings.
                val annotated = Watermark.burn(
                    raw,
                    FieldUi.watermarkLines(
                        this@ReturnPickupActivity,
                        "退货取回",
                        listOf(d?.customerLabel().orEmpty(), d?.orderNo ?: ""),
                    ),
                )
                photoDataUrl = Watermark.toDataUrl(annotated)
                binding.ivPhoto.setImageBitmap(annotated)
                binding.ivPhoto.visibility = View.VISIBLE
                binding.tvPhotoHint.text = "取回照片：已拍（可重拍）"
                binding.btnPhoto.setText(R.string.retake_pickup)
            } catch (e: Exception) {
                toast(e.message)
            } finally {
                // Runs on success and on failure, so the cache never keeps the raw shot. A retake
                // writes a new timestamped file.
                file.delete()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getIntExtra("orderId", 0)
        // Closes before the layout is inflated, so nothing is bound or fetched.
        if (orderId <= 0) {
            finish()
            return
        }
        // Recreated while the camera app was open: the shot's file comes back.
        photoFile = savedInstanceState?.getString("photoFile")?.let(::File)
        binding = ActivityReturnPickupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lineAdapter = LineAdapter()
        binding.rvLines.layoutManager = LinearLayoutManager(this)
        binding.rvLines.adapter = lineAdapter

        binding.btnCall.setOnClickListener { callPhone() }
        binding.btnNav.setOnClickListener { openNav() }
        binding.btnPhoto.setOnClickListener { ensureCamera() }
        binding.btnComplete.setOnClickListener { onComplete() }

        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves null when no shot has been started, and onCreate then restores photoFile as null.
        outState.putString("photoFile", photoFile?.path)
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val d = ApiClient.returnPickupDetail(orderId)
                bind(d)
            } catch (e: Exception) {
                toast(e.message)
            }
        }
    }

    private fun bind(d: OrderDetail) {
        detail = d
        binding.tvHead.text = d.customerLabel()
        // Null parts and blank address or note are left out. For example, route "A", order "R1", a
        // blank address and note "x" give "A · R1 · x".
        binding.tvSub.text = listOfNotNull(
            d.routeName,
            d.orderNo,
            d.customerAddress.takeIf { it.isNotBlank() },
            d.returnPickupNote.takeIf { it.isNotBlank() },
        ).joinToString(" · ")

        val lines = d.pickupLines()
        lineAdapter.submit(lines)

        // A non-pending order disables both completing and taking a photo. An order with no lines
        // disables only completing.
        if (d.returnPickupStatus != "pending") {
            binding.btnComplete.isEnabled = false
            binding.btnPhoto.isEnabled = false
            toast("该单不是待取回状态")
        } else if (lines.isEmpty()) {
            binding.btnComplete.isEnabled = false
            toast("未登记退货商品，请后台勾选后再取回")
        }
    }

    private fun onComplete() {
        val photo = photoDataUrl
        if (photo.isNullOrBlank()) {
            toast("请先拍照")
            return
        }
        // The lines are read again from detail rather than from the adapter, so the check matches
        // what is submitted.
        val pickup = detail?.pickupLines() ?: emptyList()
        if (pickup.isEmpty()) {
            toast("未登记退货商品")
            return
        }
        // Anything other than the damaged radio button counts as "good".
        val goodsCondition = if (binding.rbDamaged.isChecked) "damaged" else "good"
        val goodsLabel = if (goodsCondition == "damaged") "坏货报损" else "好货回库"
        // The count is used only when the joined names are blank, for example one line with an
        // empty name gives "1 件".
        val names = pickup.joinToString("、") { it.productName }.ifBlank { "${pickup.size} 件" }
        AlertDialog.Builder(this)
            .setTitle("确认取回？")
            .setMessage("货况：$goodsLabel\n退货：$names\n确认后按所选商品入库冲账")
            .setPositiveButton(R.string.complete_pickup) { _, _ ->
                lifecycleScope.launch {
                    try {
                        // The photo captured before the dialog opened is sent as a one-item list.
                        val msg = ApiClient.completeReturnPickup(orderId, listOf(photo), goodsCondition)
                        // A blank server message is replaced by a default text. The screen closes
                        // only after a successful call, so on failure the user can retry.
                        toast(msg.ifBlank { "取回完成" })
                        finish()
                    } catch (e: Exception) {
                        toast(e.message)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun ensureCamera() {
        val need = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            need.add(Manifest.permission.CAMERA)
        }
        // Location is requested only when neither fine nor coarse is granted, and then both are
        // requested together.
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
        // The timestamp in the name gives each shot its own file in the app cache.
        val file = File(cacheDir, "ret_${System.currentTimeMillis()}.jpg")
        photoFile = file
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        photoUri = uri
        cameraLauncher.launch(uri)
    }

    private fun callPhone() {
        // Keeps only digits and '+', so "138-0000 1111" becomes "13800001111". ACTION_DIAL only
        // opens the dialer and does not place the call.
        val phone = detail?.customerPhone?.replace(Regex("[^\\d+]"), "").orEmpty()
        if (phone.isBlank()) {
            toast("无电话")
            return
        }
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    private fun openNav() {
        val d = detail ?: return
        val name = d.customerLabel()
        val addr = d.customerAddress
        val lng = d.customerLng
        val lat = d.customerLat
        // Coordinates take priority and are passed as longitude before latitude. Without them, the
        // customer label and the address are used as a search keyword.
        val uri = when {
            lat != null && lng != null ->
                Uri.parse("https://uri.amap.com/navigation?to=$lng,$lat,${URLEncoder.encode(name, "UTF-8")}&mode=car&callnative=1")
            addr.isNotBlank() -> {
                val kw = URLEncoder.encode(if (name.isNotBlank()) "$name $addr" else addr, "UTF-8")
                Uri.parse("https://uri.amap.com/search?keyword=$kw&view=map&callnative=1")
            }
            else -> {
                toast("无地址")
                return
            }
        }
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun toast(msg: String?) {
        // A null message, for example from an exception that has none, is shown as "失败".
        Toast.makeText(this, msg ?: "失败", Toast.LENGTH_LONG).show()
    }

    private class LineAdapter : RecyclerView.Adapter<LineAdapter.VH>() {
        private val data = ArrayList<OrderLine>()

        fun submit(list: List<OrderLine>) {
            data.clear()
            data.addAll(list)
            // The whole list is replaced on each call, so the rows are rebound from scratch.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_line, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val line = data[position]
            FieldUi.bindThumb(holder.thumb, line.productImage)
            holder.name.text = line.productName
            // A blank mark code is shown as "无编码" next to the displayed quantity.
            val code = line.markCode.ifBlank { "无编码" }
            holder.qty.text = "$code · ${line.qtyDisplay}"
            // The shared row layout's action row is hidden, which keeps the list read-only, and
            // each row is tagged "取回" in the warning color.
            holder.row.visibility = View.GONE
            holder.flag.text = "取回"
            holder.flag.setTextColor(holder.itemView.context.getColor(R.color.warn))
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.ivThumb)
            val name: TextView = v.findViewById(R.id.tvName)
            val qty: TextView = v.findViewById(R.id.tvQty)
            val flag: TextView = v.findViewById(R.id.tvFlag)
            val row: View = v.findViewById(R.id.rowActions)
        }
    }
}
