/*
 * Route intents to a point (Waze and Google Maps), the last location saved by AvisoAlerta, and a
 * small street map around a point composed from Web Mercator tiles. The tile address template is
 * the "sosqr" preference "mapa_tiles", OpenStreetMap's by default.
 */
package com.solvador.sosqr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object MapaMini {
    private const val ZOOM = 16
    private const val TILE = 256

    fun waze(lat: Double, lon: Double) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=$lat,$lon&navigate=yes"))

    fun google(lat: Double, lon: Double) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lon"))

    // The last location saved by AvisoAlerta.localRecebido, as the saved texts, or null.
    fun ultima(ctx: Context): Pair<String, String>? {
        val sp = ctx.getSharedPreferences("sosqr", Context.MODE_PRIVATE)
        val lat = sp.getString("aviso_lat", null) ?: return null
        val lon = sp.getString("aviso_lon", null) ?: return null
        return Pair(lat, lon)
    }

    // Downloads the tiles that cover a largura x altura image centred on the point, so it blocks:
    // callers run it off the main thread. Returns null when a tile cannot be had.
    fun gerar(ctx: Context, lat: Double, lon: Double, largura: Int = 512, altura: Int = 256): Bitmap? = try {
        val modelo = ctx.getSharedPreferences("sosqr", Context.MODE_PRIVATE)
            .getString("mapa_tiles", "https://tile.openstreetmap.org/{z}/{x}/{y}.png")!!
        val n = 1 shl ZOOM
        // Pixel position of the point in the whole world map at ZOOM.
        val rad = lat * PI / 180
        val px = (lon + 180) / 360 * n * TILE
        val py = (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * n * TILE
        val esq = floor(px - largura / 2.0).toInt()
        val topo = floor(py - altura / 2.0).toInt()
        val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (ty in Math.floorDiv(topo, TILE)..Math.floorDiv(topo + altura - 1, TILE)) {
            if (ty < 0 || ty >= n) continue
            for (tx in Math.floorDiv(esq, TILE)..Math.floorDiv(esq + largura - 1, TILE)) {
                val url = modelo.replace("{z}", "$ZOOM").replace("{x}", "${Math.floorMod(tx, n)}").replace("{y}", "$ty")
                val con = URL(url).openConnection()
                // Tile servers ask each app to name itself.
                con.setRequestProperty("User-Agent", "sosqr/${BuildConfigInfo.VERSAO}")
                val tile = con.getInputStream().use { BitmapFactory.decodeStream(it) }
                c.drawBitmap(tile, (tx * TILE - esq).toFloat(), (ty * TILE - topo).toFloat(), null)
            }
        }
        // marca o ponto: círculo vermelho com borda branca
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE
        c.drawCircle(largura / 2f, altura / 2f, 11f, p)
        p.color = 0xFFE53935.toInt()
        c.drawCircle(largura / 2f, altura / 2f, 8f, p)
        bmp
    } catch (e: Exception) { null }
}
