/*
 * Builds a full-screen red emergency alarm screen entirely in code and keeps the display on while
 * it is shown. Title, text and a message bubble are filled from the launching intent. The message
 * and its time fall back to values cached in shared preferences when those are less than 15
 * minutes old. Three broadcast receivers are registered in onCreate and unregistered in onDestroy,
 * so other components can close the screen or push a new location or message while it is open. A
 * location adds a mini map, drawn on a background thread, and two route buttons. Every action
 * button calls AlarmeService.parar before leaving, and a new intent arriving while open replaces
 * the current one and recreates the screen.
 */
package com.solvador.sosqr

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * Tela do alarme de emergência. Mostra a mensagem, o mapa do último local
 * recebido e o botão "PARAR ALARME".
 */
class AlarmeActivity : Activity() {

    /**
     * Broadcast actions for closing, new location and new message; the receivers are registered
     * as not exported (before API 33, behind a signature permission), so these must come from
     * inside the app.
     */
    companion object {
        const val FECHAR = "com.solvador.sosqr.FECHAR_ALARME"
        const val LOCAL = "com.solvador.sosqr.LOCAL"
        const val MENSAGEM = "com.solvador.sosqr.MENSAGEM"
    }

    /**
     * Only finishes the screen; unlike the buttons, it does not call AlarmeService.parar.
     */
    private val fechar = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) = finish()
    }

    private lateinit var mapa: ImageView
    private lateinit var rotas: LinearLayout
    // Counts mini map requests so that only the newest location's map is shown.
    private var mapaPedido = 0
    private val local = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // 999.0 lies outside the valid latitude range, so a null intent or a missing "lat"
            // extra skips the map. Only latitude is checked, so an intent carrying just "lon"
            // shows nothing.
            val la = i?.getDoubleExtra("lat", 999.0) ?: 999.0
            val lo = i?.getDoubleExtra("lon", 999.0) ?: 999.0
            if (la != 999.0) mostrarMapa(la, lo)
        }
    }

    private lateinit var balao: LinearLayout
    private lateinit var balaoTexto: TextView
    private lateinit var balaoHora: TextView

    private val novaMensagem = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // A null intent or missing extra becomes an empty string, which mostrarBalao treats as
            // "hide the bubble".
            val m = i?.getStringExtra("mensagem") ?: ""
            val h = i?.getStringExtra("hora") ?: ""
            mostrarBalao(m, h)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        // tela acordada enquanto o alarme toca
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Sizes below are in dp and multiplied by density; with d = 2.0, the 28 dp side padding
        // becomes 56 px.
        val d = resources.displayMetrics.density
        val ctx: Context = this

        // Only the exact value "campainha" in "som" selects the bell icon; any other value or no
        // extra gives the siren.
        val campainha = intent.getStringExtra("som") == "campainha"
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#B71C1C"))
            setPadding((28 * d).toInt(), (48 * d).toInt(), (28 * d).toInt(), (48 * d).toInt())
        }

        val icone = TextView(ctx).apply {
            text = if (campainha) "🔔" else "🚨"
            textSize = 72f
            gravity = Gravity.CENTER
        }

        val titulo = TextView(ctx).apply {
            textSize = 30f; setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        }

        val texto = TextView(ctx).apply {
            textSize = 18f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(0, (12 * d).toInt(), 0, (36 * d).toInt())
        }

        // balão com a mensagem do celular (destaque)
        balaoTexto = TextView(ctx).apply { textSize = 20f; setTextColor(Color.parseColor("#111111")) }
        balaoHora = TextView(ctx).apply { textSize = 13f; setTextColor(Color.parseColor("#555555")); setPadding(0, (6 * d).toInt(), 0, 0) }
        // Starts hidden; only mostrarBalao with a non-empty message makes it visible.
        balao = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 20 * d }
            setPadding((18 * d).toInt(), (14 * d).toInt(), (18 * d).toInt(), (14 * d).toInt())
            elevation = 6 * d
            visibility = View.GONE
            addView(balaoTexto)
            addView(balaoHora)
        }

        val bParar = Button(ctx).apply {
            text = "PARAR ALARME"
            textSize = 22f
            setTextColor(Color.parseColor("#B71C1C"))
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 40 * d
            }
            setPadding(0, (22 * d).toInt(), 0, (22 * d).toInt())
            // Stops the alarm through AlarmeService.parar before closing the screen.
            setOnClickListener {
                AlarmeService.parar(this@AlarmeActivity)
                finish()
            }
        }

        val bMapa = Button(ctx).apply {
            text = "📍 Ver localização e rota"
            textSize = 16f; setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setStroke((2 * d).toInt(), Color.WHITE)
                cornerRadius = 40 * d
            }
            setOnClickListener {
                AlarmeService.parar(this@AlarmeActivity)
                // Opens MainActivity with a data URI that AlarmeService.linkAlerta builds from the
                // "toque" extra; NEW_TASK is added because the start comes from this alarm screen.
                startActivity(Intent(this@AlarmeActivity, MainActivity::class.java)
                    .setData(AlarmeService.linkAlerta(intent.getStringExtra("toque")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        }

        val aviso = TextView(ctx).apply {
            text = "Se for emergência, ligue 190 (Polícia) ou 192 (SAMU)."
            textSize = 14f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(0, (28 * d).toInt(), 0, 0)
        }

        // Shared full-width params; variants with margins copy it through LayoutParams(row), so
        // their margins never change this instance.
        val row = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // mapa mini do último alerta (aparece assim que chega um alerta com local)
        mapa = ImageView(ctx).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = GradientDrawable().apply { cornerRadius = 16 * d; setColor(Color.parseColor("#E9ECEF")) }
        }
        rotas = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }

        root.addView(icone)
        root.addView(titulo)
        root.addView(texto)
        root.addView(balao, LinearLayout.LayoutParams(row).apply { bottomMargin = (22 * d).toInt() })
        // The map box has a fixed 170 dp height, with CENTER_CROP filling it.
        root.addView(mapa, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (170 * d).toInt()))
        root.addView(rotas, LinearLayout.LayoutParams(row).apply { topMargin = (10 * d).toInt(); bottomMargin = (18 * d).toInt() })
        root.addView(bParar, row)
        root.addView(bMapa, LinearLayout.LayoutParams(row).apply { topMargin = (14 * d).toInt() })
        root.addView(aviso)

        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            setBackgroundColor(Color.parseColor("#B71C1C"))
            addView(root)
        }

        setContentView(scroll)

        // Must run after balao and its texts exist, since it ends by calling mostrarBalao.
        mostrar(intent, titulo, texto)
        // se já havia um local salvo, mostra na hora
        val memlocal = MapaMini.ultima(ctx)
        // Shows the last saved location right away, before any LOCAL broadcast arrives.
        if (memlocal != null) mostrarMapa(memlocal.first.toDouble(), memlocal.second.toDouble())

        val filtro = IntentFilter(FECHAR)
        val fLocal = IntentFilter(LOCAL)
        val fMsg = IntentFilter(MENSAGEM)
        // The export flag is used from API 33; before that ContextCompat requires the app's own
        // signature permission (declared in the manifest) of the sender instead.
        ContextCompat.registerReceiver(this, fechar, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, local, fLocal, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, novaMensagem, fMsg, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    // `getIntent()` continua apontando para a intent da criação; sem
    // atualizar aqui, a recriação leria o alerta antigo, não o que acabou de chegar.
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        // Recreating rebuilds the whole UI from the new intent and runs onDestroy and onCreate, so
        // receivers are unregistered and registered again.
        recreate()
    }

    private fun mostrar(i: Intent, titulo: TextView, texto: TextView) {
        titulo.text = i.getStringExtra("titulo") ?: "Alguém está chamando"
        texto.text = i.getStringExtra("texto") ?: ""

        // mensagem: do intent, ou do cache se for uma reabertura recente
        val prefs = getSharedPreferences("sosqr", MODE_PRIVATE)
        // Recent means saved less than 900000 ms ago; for example, 10 minutes ago gives 600000,
        // which counts. A missing "msg_em" defaults to 0, so it never counts.
        val recente = System.currentTimeMillis() - prefs.getLong("msg_em", 0) < 15 * 60_000L
        val msg = i.getStringExtra("mensagem") ?: ""
        // The intent's value always wins; the cache only fills an empty one. Message and hour fall
        // back independently of each other.
        val mensagem = msg.ifEmpty { if (recente) prefs.getString("msg_texto", "") ?: "" else "" }
        val hora = i.getStringExtra("hora") ?: ""
        val h = hora.ifEmpty { if (recente) prefs.getString("msg_hora", "") ?: "" else "" }
        // tira o prefixo "💬 ...)" do texto principal (já vai no balão)
        if (mensagem.isNotEmpty()) {
            val atual = texto.text.toString()
            // The lazy match removes from a leading "💬 " up to the first ")" plus an optional " ·
            // ", so "💬 Oi (12:00) · Portão" becomes "Portão".
            texto.text = atual.replace(Regex("^💬 .*?\\)( · )?"), "")
        }
        mostrarBalao(mensagem, h)
    }

    private fun mostrarBalao(msg: String, hora: String) {
        if (msg.isEmpty()) { balao.visibility = View.GONE; return }
        balaoTexto.text = msg
        balaoHora.text = if (hora.isEmpty()) "" else "🕒 $hora"
        // An empty hour hides the line so no bare clock icon is shown.
        balaoHora.visibility = if (hora.isEmpty()) View.GONE else View.VISIBLE
        balao.visibility = View.VISIBLE
    }

    private fun mostrarMapa(lat: Double, lon: Double) {
        val d = resources.displayMetrics.density
        // Clearing first makes each new location replace the route buttons instead of adding more.
        rotas.removeAllViews()
        val p = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        rotas.addView(botaoRota(this, d, "🚗 Waze", "#1AA3D9", MapaMini.waze(lat, lon)),
            p.apply { marginEnd = (8 * d).toInt() })
        rotas.addView(botaoRota(this, d, "🗺️ Google Maps", "#1C64D1", MapaMini.google(lat, lon)),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        rotas.visibility = View.VISIBLE
        mapa.visibility = View.VISIBLE
        // gera o mapa mini fora da thread principal e depois mostra
        val pedido = ++mapaPedido
        Thread {
            val bmp = MapaMini.gerar(this, lat, lon)
            if (bmp != null) runOnUiThread { if (pedido == mapaPedido) mapa.setImageBitmap(bmp) }
        }.start()
    }

    private fun botaoRota(a: AlarmeActivity, d: Float, t: String, cor: String, destino: Intent) =
        Button(a).apply {
            text = t; textSize = 16f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { setColor(Color.parseColor(cor)); cornerRadius = 30 * d }
            setOnClickListener {
                AlarmeService.parar(a)
                // If the activity cannot be started, the exception is ignored and the screen still
                // closes.
                try { a.startActivity(destino.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
                a.finish()
            }
        }

    override fun onDestroy() {
        // Each unregister has its own try, so a failure on one receiver still lets the others be
        // unregistered.
        for (r in listOf(local, novaMensagem, fechar)) {
            try { unregisterReceiver(r) } catch (e: Exception) {}
        }
        super.onDestroy()
    }
}
