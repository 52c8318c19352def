/*
 * Web page screen: createIntent packs a URL and an optional title as extras, and afterCreate shows
 * the title in the white title bar and loads the URL once in the layout's WebView.
 */
package com.valleto.voicemountain.web

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient

import com.valleto.voicemountain.R
import com.valleto.voicemountain.base.BaseActivity

/**
 * 网页：标题栏显示传入的标题，WebView加载传入的地址
 */
class WebActivity : BaseActivity() {

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * A null title is stored as is and read back as null, which afterCreate turns into an
         * empty title.
         */
        fun createIntent(context: Context?, url: String?, title: String? = null): Intent {
            return Intent(context, WebActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_web
    }

    override fun afterCreate() {
        super.afterCreate()
        // Without a title the bar is still shown, empty, for its back button.
        setTitle(intent.getStringExtra(EXTRA_TITLE) ?: "", Color.parseColor("#FFFFFF"))
        val webView = findViewById<WebView>(R.id.web_view)
        // Pages that need JavaScript can run in this view.
        webView.settings.javaScriptEnabled = true
        // Links open inside this WebView instead of a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(EXTRA_URL))
    }
}
