/*
 * Tests MapaMini's route intents, the saved location, and tile composition. The map test starts a
 * local tile server script and points the "mapa_tiles" template at it. The test reads from the
 * script's output which tile paths were requested.
 */
package com.solvador.sosqr

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapaMiniTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = app.getSharedPreferences("sosqr", Context.MODE_PRIVATE)

    @Test
    fun routesLeadToThePoint() {
        for (i in listOf(MapaMini.waze(-23.5505, -46.6333), MapaMini.google(-23.5505, -46.6333))) {
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertTrue(i.dataString, i.dataString!!.contains("-23.5505,-46.6333"))
        }
    }

    @Test
    fun ultimaIsTheSavedLocationOrNull() {
        // Robolectric gives each test fresh preferences, so nothing is saved yet.
        assertNull(MapaMini.ultima(app))
        AvisoAlerta.localRecebido(app, "Ana", -23.5505, -46.6333)
        // The pair holds the saved texts, not Doubles.
        assertEquals(Pair("-23.5505", "-46.6333"), MapaMini.ultima(app))
    }

    @Test
    fun mapComesFromTheTilesAroundThePointOrIsNull() {
        val saida = File.createTempFile("tiles", ".log")
        // Port 0 leaves the choice of port to the system. The loop waits for the script's first
        // line and takes its last word as the port.
        val servidor = ProcessBuilder("python3", "stubs/tiles.py", "0").redirectOutput(saida).start()
        while (saida.length() == 0L) Thread.sleep(50)
        val porta = saida.readLines().first().substringAfterLast(' ')
        sp.edit().putString("mapa_tiles", "http://localhost:$porta/{z}/{x}/{y}.png").commit()

        val mapa = MapaMini.gerar(app, -23.5505, -46.6333, 300, 200)!!
        servidor.destroy()
        // Waiting for the process to end makes the log complete before it is read.
        servidor.waitFor()
        assertEquals(300 to 200, mapa.width to mapa.height)
        // At zoom 16 the point lies in tile x 24278, y 37181.
        assertTrue(saida.readLines().contains("/16/24278/37181.png"))

        // Once the server is gone, the first tile download fails and the whole map is null.
        assertNull(MapaMini.gerar(app, -23.5505, -46.6333))
    }
}
