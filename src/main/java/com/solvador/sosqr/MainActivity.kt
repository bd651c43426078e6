/*
 * The launcher screen: opens the web panel in a WebView, on the intent's data URI when one is
 * given (an alert's link), else on the panel's alerts tab.
 */
package com.solvador.sosqr

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The alarm and the silent notice can only post once notifications are allowed.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Keeps the panel's own links inside the app.
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl((intent.data ?: AlarmeService.linkAlerta(null)).toString())
    }
}
