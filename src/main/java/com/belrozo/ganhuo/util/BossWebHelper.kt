/*
 * Loads the boss web site inside a WebView and hands it the app's login from Session. setup turns
 * on JavaScript and DOM storage, shows JavaScript alert and confirm calls as native dialogs, and
 * loads the address made by buildUrl. When a page under BOSS_URL finishes loading, injectSession
 * writes the token and user JSON into localStorage. The first finished page of each setup call
 * also triggers one reload, so the site starts again with those values already stored.
 */
package com.belrozo.ganhuo.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belrozo.ganhuo.data.Session
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 内嵌加载 Boss Web 端；把 Session 的 token 与用户信息写入 localStorage。
 */
object BossWebHelper {

    const val BOSS_URL = "https://boss.example/"

    /**
     * The query always begins with app=1; page and fieldTab are added only when not blank, UTF-8
     * URL-encoded, so buildUrl("a b") gives BOSS_URL followed by "?app=1&page=a+b".
     */
    fun buildUrl(page: String? = null, fieldTab: String? = null): String {
        val params = mutableListOf("app=1")
        if (!page.isNullOrBlank()) params.add("page=" + URLEncoder.encode(page, "UTF-8"))
        if (!fieldTab.isNullOrBlank()) params.add("fieldTab=" + URLEncoder.encode(fieldTab, "UTF-8"))
        return BOSS_URL + "?" + params.joinToString("&")
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(webView: WebView, page: String? = null, fieldTab: String? = null) {
        // Captured by the WebViewClient below and cleared on the first onPageFinished, so exactly
        // one reload happens per setup call; without the flag each reload would finish and reload
        // again.
        var needsReload = true
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // With no view context, returning false leaves the alert to the WebView's default
                // handling.
                val ctx = view?.context ?: return false
                AlertDialog.Builder(ctx)
                    .setMessage(message ?: "")
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                // Returning true means the app owns the JsResult, so the OK button or cancelling
                // the dialog must confirm or cancel it.
                return true
            }
            // OK confirms; the Cancel button and cancelling the dialog both cancel, so the page's
            // confirm() gets false.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                val ctx = view?.context ?: return false
                AlertDialog.Builder(ctx)
                    .setMessage(message ?: "")
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Only the boss site gets the session; a page followed to another site does not.
                if (url?.startsWith(BOSS_URL) == true) injectSession(view)
                // 首次加载完成后注入会话，再刷新一次让页面读取 localStorage
                if (needsReload) {
                    needsReload = false
                    view.reload()
                }
            }
        }
        // The clients are attached before this load, so the first onPageFinished already reaches
        // the handler above.
        webView.loadUrl(buildUrl(page, fieldTab))
    }

    fun injectSession(webView: WebView) {
        // Without a token nothing is written, and the site's localStorage keeps whatever it held
        // before.
        val token = Session.token ?: return
        val userJson = Session.webUserJson().toString()
        // JSONObject.quote turns the token and user JSON into quoted, escaped string literals, so
        // quotes in them stay inside the strings; ganhuo_user is stored as JSON text.
        webView.evaluateJavascript(
            """
            (function(){
                localStorage.setItem('ganhuo_token', ${JSONObject.quote(token)});
                localStorage.setItem('ganhuo_user', ${JSONObject.quote(userJson)});
                localStorage.setItem('ganhuo_app', '1');
                document.documentElement.classList.add('ganhuo-app');
            })();
            """.trimIndent(),
            null,
        )
    }
}
