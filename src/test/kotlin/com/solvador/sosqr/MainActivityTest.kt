/*
 * Opens MainActivity with a given intent and reads the WebView's last loaded address. An alert
 * link in the intent data is expected to load as given. Without data, the panel link is expected.
 */
package com.solvador.sosqr

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun abrir(i: Intent): String? {
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // The WebView is the only content view, so it is child 0 of android.R.id.content.
        return shadowOf(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl
    }

    @Test
    fun opensTheAlertLinkElseThePanel() {
        val link = AlarmeService.linkAlerta("77")
        assertEquals(link.toString(), abrir(Intent(Intent.ACTION_VIEW, link)))
        assertEquals(AlarmeService.linkAlerta(null).toString(), abrir(Intent(Intent.ACTION_MAIN)))
    }
}
