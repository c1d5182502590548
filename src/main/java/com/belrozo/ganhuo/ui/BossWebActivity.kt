/*
 * Shows one web business page in a full-screen WebView that BossWebHelper configures from the page
 * and field tab carried in the launching intent. The title comes from the intent or a default
 * string resource. Back presses walk back through web history before leaving the activity.
 */
package com.belrozo.ganhuo.ui

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.belrozo.ganhuo.R
import com.belrozo.ganhuo.util.BossWebHelper

/** 嵌入网页业务页面的 WebView 页。 */
class BossWebActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // A missing or blank title extra falls back to R.string.business.
        title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.business)
        val page = intent.getStringExtra(EXTRA_PAGE)
        val fieldTab = intent.getStringExtra(EXTRA_FIELD_TAB)
        // page and fieldTab are null when their extras are absent and are passed on unchanged.
        BossWebHelper.setup(webView, page, fieldTab)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /**
         * Extra keys a caller must use when building the launching intent.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_PAGE = "page"
        const val EXTRA_FIELD_TAB = "fieldTab"
    }
}
