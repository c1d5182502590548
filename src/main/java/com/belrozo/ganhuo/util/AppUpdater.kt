/*
 * Checks a remote version manifest, offers an update dialog and downloads, verifies and installs a
 * newer APK. check() runs on a worker thread: fetchVersionJson tries each manifest URL in turn,
 * and the result is compared with the installed version code. When an update is due, the main
 * thread shows showUpdateDialog, whose button starts startForegroundDownload. That method
 * downloads on another thread, tries each allowed APK URL in order and hands the file to
 * installApk on the main thread. The atomic flags are shared across these threads so that only one
 * dialog and one download run at a time.
 */
package com.belrozo.ganhuo.util

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belrozo.ganhuo.BuildConfig
import com.belrozo.ganhuo.R
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton state lives for the whole process, so the flags and timestamp are shared by every
 * activity that calls check.
 */
object AppUpdater {
    /**
     * Manifest locations, tried in this order by fetchVersionJson; the first one that answers with
     * parseable JSON wins.
     */
    private val VERSION_URLS = listOf(
        "https://mirror-a.updates.example/ganhuo/ganhuo-field.version.json",
        "https://app.updates.example/downloads/ganhuo-field.version.json",
        "https://www.updates.example/downloads/ganhuo-field.version.json",
    )

    /**
     * Automatic checks within 20 seconds of the previous one are skipped. For example, a check at
     * 0 s runs, one at 15 s returns at once and one at 25 s runs.
     */
    private const val CHECK_DEBOUNCE_MS = 20_000L

    /**
     * All UI work, including toasts, dialogs and progress updates, is posted here from the worker
     * threads.
     */
    private val MAIN = Handler(Looper.getMainLooper())
    /**
     * Set by compareAndSet in showUpdateDialog and cleared on dismiss, so a second check cannot
     * stack another update dialog.
     */
    private val dialogShowing = AtomicBoolean(false)
    /**
     * Guards startForegroundDownload against a parallel download. Every exit path must reset it,
     * or later taps only show the "downloading" toast.
     */
    private val downloading = AtomicBoolean(false)
    private val forceBlocking = AtomicBoolean(false)

    /**
     * Volatile because check may be called from several activities; it is written before the
     * worker thread starts.
     */
    @Volatile
    private var lastCheckAt: Long = 0

    /**
     * Must be called on the main thread, because it reads activity state and the worker posts back
     * through MAIN. With notifyIfLatest true, the debounce is bypassed and a result toast is shown
     * even when no update is found.
     */
    fun check(activity: AppCompatActivity, notifyIfLatest: Boolean = false) {
        if (!alive(activity)) return
        val now = System.currentTimeMillis()
        if (!notifyIfLatest) {
            if (now - lastCheckAt < CHECK_DEBOUNCE_MS) return
        }
        // The timestamp is updated before the network call, so a check that fails still counts for
        // the debounce window.
        lastCheckAt = now

        Thread {
            try {
                val v = fetchVersionJson()
                val remoteVersionCode = v.optInt("versionCode", 0)
                val remoteVersionName = v.optString("versionName", "")
                // Up to three candidate keys are read. Blank or disallowed URLs are dropped and
                // duplicates removed before ordering.
                val apkUrls = listOf("apk", "apkFallback", "apkUrl")
                    .map { v.optString(it, "").trim() }
                    .filter { it.isNotEmpty() && isAllowedApkUrl(it) }
                    .distinct()
                    // Prefer mirror-a, then mirror-b, then the rest
                    .sortedBy {
                        // sortedBy is stable, so URLs with equal rank keep key order. If apk and
                        // apkUrl both rank 2 and apkFallback ranks 0, the order becomes
                        // apkFallback, apk, apkUrl.
                        when {
                            it.contains("mirror-a.updates.example") -> 0
                            it.contains("mirror-b.updates.example") -> 1
                            else -> 2
                        }
                    }
                // note takes precedence over message, and the built-in text is used only when
                // neither key is present.
                val message = v.optString(
                    "note",
                    v.optString("message", "发现新版本，建议立即更新。"),
                )
                var force = v.optBoolean("force", false)
                val minVersionCode = v.optInt("minVersionCode", 0)
                // Returns 0 when the package lookup fails, so any positive remote code then counts
                // as newer.
                val localVersionCode = currentVersionCode(activity)

                // With no usable URL or no remote code, nothing can be offered. The toast text
                // tells those two cases apart.
                if (apkUrls.isEmpty() || remoteVersionCode <= 0) {
                    forceBlocking.set(false)
                    MAIN.post {
                        if (notifyIfLatest && alive(activity)) {
                            Toast.makeText(
                                activity,
                                if (remoteVersionCode <= 0) "已是最新版本" else "更新地址无效，已拦截",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    return@Thread
                }
                if (localVersionCode >= remoteVersionCode && (minVersionCode <= 0 || localVersionCode >= minVersionCode)) {
                    forceBlocking.set(false)
                    MAIN.post {
                        if (notifyIfLatest && alive(activity)) {
                            Toast.makeText(
                                activity,
                                "已是最新版本 ${BuildConfig.VERSION_NAME}",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    return@Thread
                }
                // Being below minVersionCode forces the update even if the manifest's force flag
                // is false.
                if (minVersionCode > 0 && localVersionCode < minVersionCode) {
                    force = true
                }
                if (force) forceBlocking.set(true)

                // Builds the version label, for example "v15" when the name is missing, or the
                // name followed by the code in full-width parentheses.
                val verLine = if (remoteVersionName.isEmpty()) {
                    "v$remoteVersionCode"
                } else {
                    "$remoteVersionName（$remoteVersionCode）"
                }
                MAIN.post {
                    if (!alive(activity)) return@post
                    val shown = showUpdateDialog(
                        activity,
                        "发现新版本",
                        verLine,
                        message,
                        apkUrls,
                        force,
                    )
                    // A false result means the dialog could not be built or the activity died. A
                    // forced update then falls back to a toast pointing the user to a browser.
                    if (!shown) {
                        forceBlocking.set(false)
                        if (force) {
                            Toast.makeText(
                                activity,
                                "请用浏览器打开下载页安装最新版",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Network, JSON and package errors all land here. The user is told only on a
                // manual check.
                forceBlocking.set(false)
                MAIN.post {
                    if (notifyIfLatest && alive(activity)) {
                        Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.apply { name = "AppUpdater" }.start()
    }

    /**
     * An activity that is finishing or destroyed must not receive dialogs or toasts, so every
     * posted block re-checks this.
     */
    private fun alive(activity: AppCompatActivity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /**
     * Reads the installed version code, using longVersionCode on API 28 and newer.
     */
    private fun currentVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, which is the plain
                // versionCode part.
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (_: PackageManager.NameNotFoundException) {
            0
        }
    }

    /**
     * Accepts only https URLs whose host exactly matches one of four names, compared
     * case-insensitively. Subdomains of those hosts are rejected, and a URL that cannot be parsed
     * also yields false.
     */
    private fun isAllowedApkUrl(apkUrl: String): Boolean {
        if (apkUrl.isEmpty()) return false
        return try {
            val u = URL(apkUrl)
            if (!"https".equals(u.protocol, true)) return false
            val host = (u.host ?: "").lowercase(Locale.ROOT)
            host == "www.updates.example" ||
                host == "app.updates.example" ||
                host == "mirror-a.updates.example" ||
                host == "mirror-b.updates.example"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reads the signer certificates of the installed app and of the downloaded archive with the
     * same flags. It returns true if any archive signature equals any installed one. A missing
     * archive info, null or empty signer arrays, or any throwable all yield false.
     */
    private fun apkSignaturesMatch(ctx: Context, apkFile: File): Boolean {
        return try {
            val pm = ctx.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val self = pm.getPackageInfo(ctx.packageName, flags)
            // getPackageArchiveInfo returns null for a file it cannot parse as a package, which
            // rejects truncated or corrupt downloads.
            val apk = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
            val selfSigs = signaturesOf(self) ?: return false
            val apkSigs = signaturesOf(apk) ?: return false
            if (selfSigs.isEmpty() || apkSigs.isEmpty()) return false
            apkSigs.any { a -> selfSigs.any { b -> a != null && a == b } }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * On API 28 and newer with signingInfo present, it uses the current content signers when there
     * are several, and otherwise the full rotation history. Without signingInfo it falls back to
     * the deprecated signatures array, which may be null.
     */
    private fun signaturesOf(pi: PackageInfo?): Array<Signature>? {
        pi ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            if (pi.signingInfo.hasMultipleSigners()) {
                pi.signingInfo.apkContentsSigners
            } else {
                pi.signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            pi.signatures
        }
    }

    /**
     * The timestamp query parameter defeats intermediate caches. The error rethrown is the last
     * URL's, and earlier failures are discarded.
     */
    private fun fetchVersionJson(): JSONObject {
        var lastErr: Exception? = null
        for (base in VERSION_URLS) {
            try {
                val url = "$base?t=${System.currentTimeMillis()}"
                return fetchJson(url)
            } catch (e: Exception) {
                lastErr = e
            }
        }
        throw lastErr ?: IllegalStateException("检查更新失败")
    }

    /**
     * For error status codes, reading inputStream throws, so HTTP failures surface as exceptions
     * to fetchVersionJson. Malformed JSON throws JSONException.
     */
    private fun fetchJson(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            useCaches = false
        }
        return try {
            BufferedReader(
                InputStreamReader(conn.inputStream, StandardCharsets.UTF_8),
            ).use { br ->
                var text = br.readText()
                // Strips a leading byte-order mark, which JSONObject would otherwise reject as an
                // unexpected character.
                if (text.isNotEmpty() && text[0] == '\uFEFF') text = text.substring(1)
                JSONObject(text)
            }
        } finally {
            // Runs on success and on failure, so the connection is released whichever way the
            // parse ends.
            conn.disconnect()
        }
    }

    /** @return true if the dialog is shown or one is already showing */
    private fun showUpdateDialog(
        activity: AppCompatActivity,
        title: String,
        versionLine: String,
        message: String,
        apkUrls: List<String>,
        force: Boolean,
    ): Boolean {
        if (!alive(activity)) return false
        // Returning true when a dialog is already up stops check from showing its fallback toast
        // for a duplicate request.
        if (!dialogShowing.compareAndSet(false, true)) return true

        try {
            val content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_update_available, null)
            content.findViewById<TextView>(R.id.updateTitle).text = title
            content.findViewById<TextView>(R.id.updateVersion).text = versionLine
            content.findViewById<TextView>(R.id.updateMessage).text = message
            val btnNow = content.findViewById<TextView>(R.id.btnUpdateNow)
            val btnLater = content.findViewById<TextView>(R.id.btnUpdateLater)
            // A forced update offers only the update button. Together with the non-cancelable
            // settings and the back-key listener, there is no way to close the dialog except by
            // updating.
            if (force) btnLater.visibility = View.GONE

            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(content)
            dialog.setCancelable(!force)
            dialog.setCanceledOnTouchOutside(!force)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is 86% of the screen width; a 1080 px wide screen gives 928 px.
            val w = (activity.resources.displayMetrics.widthPixels * 0.86f).toInt()
            dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (force) {
                // Returning true for back consumes the key, so the dialog ignores back presses.
                dialog.setOnKeyListener { _, keyCode, _ ->
                    keyCode == KeyEvent.KEYCODE_BACK
                }
            }
            // Covers every way the dialog closes, including the lifecycle-driven dismiss below, so
            // the showing flag never stays set.
            dialog.setOnDismissListener {
                dialogShowing.set(false)
                if (!force) forceBlocking.set(false)
            }

            btnNow.setOnClickListener {
                // The flag is cleared before the download starts rather than relying on the
                // dismiss listener alone, so the slot is free for a later check.
                dialogShowing.set(false)
                try { dialog.dismiss() } catch (_: Throwable) {}
                startForegroundDownload(activity, apkUrls, force)
            }
            btnLater.setOnClickListener {
                try { dialog.dismiss() } catch (_: Throwable) {}
            }

            // A screen destroyed under the dialog (a rotation, say) does not dismiss it; this does,
            // so the listener above clears the flag and the next check can show it again.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_DESTROY) dialog.dismiss()
            })
            dialog.show()
            return true
        } catch (_: Throwable) {
            // Any failure while inflating or showing releases the flag, so a later check can try
            // again.
            dialogShowing.set(false)
            forceBlocking.set(false)
            return false
        }
    }

    /**
     * Runs on the main thread; it is reached from the dialog button and from the retry button of
     * the failure dialog.
     */
    private fun startForegroundDownload(
        activity: AppCompatActivity,
        apkUrls: List<String>,
        force: Boolean,
    ) {
        if (!alive(activity)) {
            downloading.set(false)
            return
        }
        // The list is filtered again because the retry path passes the list straight back in.
        val urls = apkUrls.filter { isAllowedApkUrl(it) }
        if (urls.isEmpty()) {
            Toast.makeText(activity, "更新地址无效，已拦截", Toast.LENGTH_LONG).show()
            forceBlocking.set(false)
            return
        }

        // Set to true here; it is cleared on every early return below and by the posted completion
        // or failure block.
        if (!downloading.compareAndSet(false, true)) {
            Toast.makeText(activity, "正在下载中…", Toast.LENGTH_SHORT).show()
            return
        }
        if (force) forceBlocking.set(true)

        try {
            // Without permission to install unknown apps, the download would be useless. The user
            // is sent to that settings screen and must tap update again afterwards.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                downloading.set(false)
                val uri = Uri.parse("package:${activity.packageName}")
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
                Toast.makeText(
                    activity,
                    "请允许安装未知应用后，再点更新",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
        } catch (_: Exception) {
            downloading.set(false)
            Toast.makeText(activity, "无法检查安装权限", Toast.LENGTH_SHORT).show()
            return
        }

        val content = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_update_progress, null)
        val bar = content.findViewById<ProgressBar>(R.id.updateProgress)
        val pct = content.findViewById<TextView>(R.id.updatePercent)
        val status = content.findViewById<TextView>(R.id.updateStatus)
        // The bar stays indeterminate until a positive Content-Length is known.
        bar.isIndeterminate = true
        pct.text = "0%"
        status.text = "正在连接…"

        val progressDialog = try {
            Dialog(activity).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(content)
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val w = (activity.resources.displayMetrics.widthPixels * 0.86f).toInt()
                window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The progress dialog cannot be closed by touch, cancel or back, so it stays up
                // until the download succeeds or fails.
                setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
                show()
            }
        } catch (_: Throwable) {
            // If the progress dialog cannot be shown, the first URL is opened with ACTION_VIEW
            // instead of downloading in-app.
            downloading.set(false)
            Toast.makeText(activity, "无法显示下载进度，请用浏览器安装", Toast.LENGTH_LONG).show()
            try {
                val uri = Uri.parse(urls.first())
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Throwable) {}
            return
        }

        // Uses the app's own external Downloads folder, or the internal cache when external
        // storage is unavailable.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: activity.cacheDir
        // A fixed name means each attempt overwrites the previous file, and a stale partial file
        // is removed first.
        val apkFile = File(dir, "ganhuo-field-update.apk")
        if (apkFile.exists()) apkFile.delete()

        Thread {
            var lastErr: Exception? = null
            // Keeps the URL that finally succeeded, so installApk can fall back to it if the
            // installer cannot be opened.
            var usedUrl = urls.first()
            for ((idx, apkUrl) in urls.withIndex()) {
                var conn: HttpURLConnection? = null
                try {
                    usedUrl = apkUrl
                    MAIN.post {
                        if (!alive(activity)) return@post
                        // The first attempt shows the connecting text, and later indices show the
                        // switching-to-backup text.
                        status.text = if (idx == 0) "正在连接…" else "主线路失败，切换备用…"
                        bar.isIndeterminate = true
                        pct.text = "0%"
                    }
                    conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000
                        readTimeout = 60000
                        // HttpURLConnection does not follow redirects that change protocol even
                        // with this set, so such a 3xx reaches the code below.
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "GanhuoField/${BuildConfig.VERSION_NAME}")
                    }
                    conn.connect()
                    var code = conn.responseCode
                    // Exactly one further hop is followed by hand. A second redirect fails the
                    // HTTP_OK test and moves on to the next URL.
                    if (code / 100 == 3) {
                        val loc = conn.getHeaderField("Location")
                        if (loc.isNullOrEmpty()) throw IllegalStateException("下载重定向失败")
                        conn.disconnect()
                        conn = (URL(loc).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 15000
                            readTimeout = 60000
                        }
                        conn.connect()
                        code = conn.responseCode
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("下载失败 HTTP $code")
                    }
                    // Returns -1 when the server sends no length, which selects the
                    // byte-count-only branch below.
                    val total = conn.contentLengthLong
                    MAIN.post {
                        if (!alive(activity)) return@post
                        if (total > 0) {
                            bar.isIndeterminate = false
                            bar.max = 100
                            bar.progress = 0
                        }
                        status.text = "正在下载…"
                    }
                    if (apkFile.exists()) apkFile.delete()
                    BufferedInputStream(conn.inputStream).use { input ->
                        FileOutputStream(apkFile).use { out ->
                            val buf = ByteArray(16384)
                            var read = 0L
                            var n: Int
                            var lastPct = -1
                            while (input.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n)
                                read += n.toLong()
                                if (total > 0) {
                                    // Integer percent, capped at 100. For example, 5,242,880 of
                                    // 10,485,760 bytes gives 50. Posting only when the value
                                    // changes limits UI updates to about 101 per download.
                                    val p = (read * 100L / total).toInt().coerceAtMost(100)
                                    if (p != lastPct) {
                                        lastPct = p
                                        // The value is copied because the posted lambda would
                                        // otherwise read the later, mutated value of read.
                                        val fr = read
                                        MAIN.post {
                                            if (!alive(activity)) return@post
                                            bar.progress = p
                                            pct.text = "$p%"
                                            status.text = "${formatSize(fr)} / ${formatSize(total)}"
                                        }
                                    }
                                } else {
                                    // Without a known total, the downloaded size is posted after
                                    // every buffer read.
                                    val fr = read
                                    MAIN.post {
                                        if (!alive(activity)) return@post
                                        pct.text = formatSize(fr)
                                    }
                                }
                            }
                            out.flush()
                        }
                    }
                    MAIN.post {
                        // The flag is cleared before the alive check, so a download that finishes
                        // after the activity is gone does not block later attempts.
                        downloading.set(false)
                        if (!alive(activity)) return@post
                        try {
                            bar.isIndeterminate = false
                            bar.progress = 100
                            pct.text = "100%"
                            status.text = "下载完成，准备安装…"
                            progressDialog.dismiss()
                        } catch (_: Throwable) {}
                        // Runs on the main thread, because installApk shows toasts and starts
                        // activities.
                        installApk(activity, apkFile, usedUrl)
                    }
                    // The first successful download ends the thread, so the remaining URLs are
                    // never tried.
                    return@Thread
                } catch (e: Exception) {
                    lastErr = e
                    try { conn?.disconnect() } catch (_: Throwable) {}
                    try {
                        // A partial file is deleted so the next URL, or a later retry, starts from
                        // an empty file.
                        if (apkFile.exists()) apkFile.delete()
                    } catch (_: Throwable) {}
                } finally {
                    try { conn?.disconnect() } catch (_: Throwable) {}
                }
            }
            // Reached only when every URL failed. The message shown is the last attempt's
            // exception text.
            MAIN.post {
                downloading.set(false)
                if (!alive(activity)) return@post
                try { progressDialog.dismiss() } catch (_: Throwable) {}
                val msg = lastErr?.message ?: "下载失败"
                try {
                    AlertDialog.Builder(activity)
                        .setTitle("更新失败")
                        .setMessage("$msg\n也可浏览器打开下载页安装。")
                        .setPositiveButton("重试") { _, _ ->
                            startForegroundDownload(activity, urls, force)
                        }
                        .setNeutralButton("浏览器下载") { _, _ ->
                            try {
                                activity.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(urls.first())),
                                )
                            } catch (_: Throwable) {}
                        }
                        .setNegativeButton(if (force) "退出" else "取消") { _, _ ->
                            if (force) {
                                // In forced mode, leaving means finishing every activity in this
                                // task's affinity, and the dialog cannot be cancelled.
                                try { activity.finishAffinity() } catch (_: Throwable) {}
                            } else {
                                forceBlocking.set(false)
                            }
                        }
                        .setCancelable(!force)
                        .show()
                } catch (_: Throwable) {
                    forceBlocking.set(false)
                }
            }
        }.apply { name = "AppUpdaterDownload" }.start()
    }

    /**
     * Binary units with one decimal: 1536 gives "1.5 KB" and 10,485,760 gives "10.0 MB".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0)
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    }

    private fun installApk(activity: AppCompatActivity, apkFile: File, apkUrl: String) {
        // A missing file or one under 1000 bytes is treated as a failed download, not handed to
        // the installer.
        if (!apkFile.exists() || apkFile.length() < 1000L) {
            Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        // The download is installed only if one of its signers matches the running app; otherwise
        // the file is deleted.
        if (!apkSignaturesMatch(activity, apkFile)) {
            apkFile.delete()
            Toast.makeText(activity, "安装包签名校验失败，已取消安装", Toast.LENGTH_LONG).show()
            forceBlocking.set(false)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // getUriForFile throws IllegalArgumentException if no provider with this authority
            // covers the file's directory. That failure goes to the browser fallback below.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer temporary read access to the content URI; without it the
            // package installer cannot open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        } catch (_: Exception) {
            // The URL is re-checked against the allowed hosts before it is handed to a browser as
            // a last resort.
            if (!isAllowedApkUrl(apkUrl)) {
                Toast.makeText(activity, "无法打开安装界面", Toast.LENGTH_LONG).show()
                return
            }
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
            } catch (_: Exception) {
                Toast.makeText(
                    activity,
                    "无法打开安装界面，请用浏览器下载安装",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
