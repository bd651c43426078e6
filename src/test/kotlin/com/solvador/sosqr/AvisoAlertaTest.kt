/*
 * Checks AvisoAlerta's notice, built from the alarm and location saved in the "sosqr" preferences.
 * The alarme helper writes the alarm's title, toque and time as if it came a given number of
 * milliseconds ago. The tests then call localRecebido or mostrar and read back the notice posted
 * under AvisoAlerta.ID. The tests cover the notice's channel, title, link and route actions, and
 * when a location is recent enough to bring routes.
 */
package com.solvador.sosqr

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisoAlertaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = app.getSharedPreferences("sosqr", Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * One hour in milliseconds.
     */
    private val h = 60 * 60_000L

    @Before
    fun semMapa() {
        sp.edit().putString("mapa_tiles", "http://localhost:1/{z}/{x}/{y}.png").commit()
    }

    /**
     * atras is how long ago the alarm came. A negative value places the alarm after the current
     * time, so after a location saved just before.
     */
    private fun alarme(atras: Long) {
        sp.edit().putString("alarme_titulo", "🚨 Ana pediu ajuda").putString("alarme_toque", "55")
            .putLong("alarme_em", System.currentTimeMillis() - atras).commit()
    }

    private fun aviso() = shadowOf(nm).getNotification(AvisoAlerta.ID)

    @Test
    fun receivedLocationGivesNoticeWithLinkAndRoutes() {
        alarme(0)
        AvisoAlerta.localRecebido(app, "Ana", -23.5, -46.6)
        val n = aviso()
        assertEquals("alarme_v1", n.channelId)
        assertEquals("🚨 Ana pediu ajuda", n.extras.getString("android.title"))
        val abrir = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abrir.component!!.className)
        assertEquals(AlarmeService.linkAlerta("55"), abrir.data)
        // Both route actions are expected, Waze first and then Google Maps, each aimed at the
        // received point.
        assertEquals(listOf(MapaMini.waze(-23.5, -46.6).data, MapaMini.google(-23.5, -46.6).data),
            n.actions.map { shadowOf(it.actionIntent).savedIntent.data })
    }

    @Test
    fun locationCountsOnlyWhenRecentAndNotBeforeTheAlarm() {
        AvisoAlerta.localRecebido(app, "Ana", -23.5, -46.6)
        alarme(-30_000)   // the alarm came 30 s after the location: still counts
        AvisoAlerta.mostrar(app)
        assertEquals(2, aviso().actions.size)
        alarme(-90_000)   // 90 s after: the location is stale
        AvisoAlerta.mostrar(app)
        // With no route actions the notification's actions array is null, not empty.
        assertEquals(null, aviso().actions)

        // aviso_em holds the location's time, so moving it back 7 hours makes the location old.
        sp.edit().putLong("aviso_em", System.currentTimeMillis() - 7 * h).commit()
        alarme(7 * h)     // both older than 6 h: no routes, the sender's name, the alerts tab
        AvisoAlerta.mostrar(app)
        val n = aviso()
        assertEquals(null, n.actions)
        assertEquals("🚨 Ana pediu ajuda", n.extras.getString("android.title"))
        assertEquals(AlarmeService.linkAlerta(""), shadowOf(n.contentIntent).savedIntent.data)
    }
}
