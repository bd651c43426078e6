/*
 * Drives AlarmeActivity under Robolectric. Each test builds the screen from intent extras and the
 * "sosqr" preferences, then reads back only the texts that are actually shown. The helpers walk
 * the window's view tree for TextViews, so buttons are found by their label. Message and location
 * broadcasts arrive once the main looper is idled. Clicks are checked through the service and
 * activity intents that the app records.
 */
package com.solvador.sosqr

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = app.getSharedPreferences("sosqr", Context.MODE_PRIVATE)

    // No map server in these tests: the mini map fails fast and stays empty.
    @Before
    fun semMapa() {
        sp.edit().putString("mapa_tiles", "http://localhost:1/{z}/{x}/{y}.png").commit()
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned screen is
     * already laid out from the extras.
     */
    private fun tela(vararg extras: Pair<String, String>): AlarmeActivity {
        val i = Intent(app, AlarmeActivity::class.java)
        for ((k, v) in extras) i.putExtra(k, v)
        return Robolectric.buildActivity(AlarmeActivity::class.java, i).setup().get()
    }

    /**
     * Recurses through every ViewGroup. Buttons extend TextView, so they are collected too.
     */
    private fun textos(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /**
     * isShown is false when the view or any ancestor is hidden, so route buttons in a hidden block
     * do not count.
     */
    private fun visiveis(a: AlarmeActivity) = textos(a.window.decorView).filter { it.isShown }.map { it.text.toString() }

    /**
     * single() throws when no label, or more than one, matches t, so a duplicate button fails the
     * test.
     */
    private fun botao(a: AlarmeActivity, t: String) = textos(a.window.decorView).single { it.text == t }

    @Test
    fun showsTheAlertAndItsMessageWithoutThePrefix() {
        // The "texto" extra carries a prefix before "·". Only the part after it, "Portão", is
        // expected on screen, and the hour is expected as "🕒 12:00".
        val v = visiveis(tela("titulo" to "🚨 Ana pediu ajuda", "texto" to "💬 Oi (12:00) · Portão", "mensagem" to "Oi", "hora" to "12:00"))
        assertTrue(v.containsAll(listOf("🚨 Ana pediu ajuda", "Portão", "Oi", "🕒 12:00")))
        assertFalse(v.contains("🚗 Waze"))
    }

    @Test
    fun emptyMessageTakesTheCachedOneOnlyUnder15Minutes() {
        val agora = System.currentTimeMillis()
        // A cached message saved 14 minutes ago is shown, and one saved 16 minutes ago is not, so
        // the cut-off lies between them.
        sp.edit().putString("msg_texto", "Guardada").putString("msg_hora", "").putLong("msg_em", agora - 14 * 60_000).commit()
        assertTrue(visiveis(tela("mensagem" to "")).contains("Guardada"))
        sp.edit().putLong("msg_em", agora - 16 * 60_000).commit()
        assertFalse(visiveis(tela("mensagem" to "")).contains("Guardada"))
    }

    @Test
    fun messageAndLocationBroadcastsShowBalloonAndRoutes() {
        val a = tela("titulo" to "Alarme")
        // setPackage limits each broadcast to this app. The receivers run only when the looper is
        // idled on the next lines.
        app.sendBroadcast(Intent(AlarmeActivity.MENSAGEM).setPackage(app.packageName).putExtra("mensagem", "Estou no portão").putExtra("hora", "09:30"))
        app.sendBroadcast(Intent(AlarmeActivity.LOCAL).setPackage(app.packageName).putExtra("lat", -23.5).putExtra("lon", -46.6))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(visiveis(a).containsAll(listOf("Estou no portão", "🕒 09:30", "🚗 Waze", "🗺️ Google Maps")))

        botao(a, "🚗 Waze").performClick()
        // Tapping a route stops the alarm service first, then opens the route to the broadcast
        // point and closes the screen.
        assertEquals(AlarmeService.PARAR, shadowOf(app).nextStartedService.action)
        assertEquals(MapaMini.waze(-23.5, -46.6).data, shadowOf(app).nextStartedActivity.data)
        assertTrue(a.isFinishing)
    }

    @Test
    fun savedLocationShowsRoutesOnOpen() {
        sp.edit().putString("aviso_lat", "-23.5").putString("aviso_lon", "-46.6").commit()
        assertTrue(visiveis(tela()).contains("🗺️ Google Maps"))
    }

    @Test
    fun seeLocationStopsAndOpensThePanelOnTheAlert() {
        val a = tela("toque" to "123")
        botao(a, "📍 Ver localização e rota").performClick()
        assertEquals(AlarmeService.PARAR, shadowOf(app).nextStartedService.action)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals(AlarmeService.linkAlerta("123"), i.data)
        assertTrue(a.isFinishing)
    }
}
