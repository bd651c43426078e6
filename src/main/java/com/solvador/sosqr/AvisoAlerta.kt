/*
 * Builds the silent "someone asked for help" notice from what is saved in the "sosqr" preferences.
 * localRecebido() saves a received location and rebuilds the notice. mostrar() decides from
 * timestamps whether the location and the alert's toque are still recent. It then builds one
 * notification under a fixed id, so each call replaces the last. With a fresh location it adds a
 * small map and navigation buttons.
 */
package com.solvador.sosqr

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Aviso silencioso de "alguém pediu ajuda".
//
// Notificação com id próprio (distinto do alarme) e sem som/vibração.
// Abre o painel (com ?toque quando houver) e, com localização recente,
// mostra um mapa pequeno e os botões Waze / Google Maps.
object AvisoAlerta {
    const val ID = 4243
    /**
     * Six hours, equal to 21,600,000 ms.
     */
    private const val VALIDADE_LOCAL_MS = 6 * 60 * 60 * 1000L

    // Guarda a localização recebida e atualiza o aviso.
    fun localRecebido(ctx: Context, quem: String, lat: Double, lon: Double) {
        ctx.getSharedPreferences("sosqr", Context.MODE_PRIVATE).edit()
            .putString("aviso_quem", quem)
            .putString("aviso_lat", lat.toString())
            .putString("aviso_lon", lon.toString())
            .putLong("aviso_em", System.currentTimeMillis())
            .apply()
        // Rebuilds the notice right away, so a newer location replaces the shown map.
        mostrar(ctx)
    }

    fun mostrar(ctx: Context) {
        val sp = ctx.getSharedPreferences("sosqr", Context.MODE_PRIVATE)
        val agora = System.currentTimeMillis()

        // The timestamp is written by AlarmeService on each start. A value of 0 means no alarm was
        // ever saved.
        val alarmeEm = sp.getLong("alarme_em", 0L)
        val localEm = sp.getLong("aviso_em", 0L)
        // A location counts only if it is under 6 h old and no more than 60 s older than the
        // alarm. For example, with an alarm at T, a location at T−30 s is used but one at T−90 s
        // is not.
        val temLocal = localEm > 0 && agora - localEm < VALIDADE_LOCAL_MS && localEm >= alarmeEm - 60000
        val temToque = alarmeEm > 0 && agora - alarmeEm < VALIDADE_LOCAL_MS

        val lat = sp.getString("aviso_lat", null)?.toDoubleOrNull()
        val lon = sp.getString("aviso_lon", null)?.toDoubleOrNull()
        val quem = sp.getString("aviso_quem", "") ?: ""
        val tituloAtual = sp.getString("alarme_titulo", null)
        val toque = if (temToque) (sp.getString("alarme_toque", "") ?: "") else ""

        // Uses the saved alarm title only for a recent alert. Otherwise the title names the sender
        // when one was saved.
        val titulo = if (temToque && !tituloAtual.isNullOrBlank()) tituloAtual else if (quem.isNotBlank()) "🚨 $quem pediu ajuda" else "🚨 Pedido de ajuda"

        // Opens MainActivity on the link from linkAlerta(). An empty toque, for an alert older
        // than 6 h, opens the alerts tab.
        val pAbrir = PendingIntent.getActivity(ctx, 30,
            Intent(ctx, MainActivity::class.java).setData(AlarmeService.linkAlerta(toque)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        Canais.criar(ctx)
        val b = NotificationCompat.Builder(ctx, "alarme_v1")
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(titulo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true).setOnlyAlertOnce(true).setColor(0xFFE53935.toInt())
            .setWhen(if (temToque) alarmeEm else agora).setShowWhen(true).setAutoCancel(false)
            .setContentIntent(pAbrir)

        if (temLocal && lat != null && lon != null) {
            b.setContentText("📍 Localização ao vivo. Toque para ver o mapa.")
                .addAction(0, "🚗 Waze", PendingIntent.getActivity(ctx, 31, MapaMini.waze(lat, lon), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "🗺️ Google Maps", PendingIntent.getActivity(ctx, 32, MapaMini.google(lat, lon), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // mapa pequeno estático
            val mapa = try { MapaMini.gerar(ctx, lat, lon, 512, 256) } catch (e: Exception) { null }
            // Clearing the large icon in the expanded view keeps the map from showing twice.
            if (mapa != null) b.setLargeIcon(mapa).setStyle(NotificationCompat.BigPictureStyle().bigPicture(mapa).bigLargeIcon(null as Bitmap?))
        } else {
            b.setContentText("Toque para ver quem chamou e a localização.")
        }

        // Posting is refused with a SecurityException when notification permission is missing. The
        // notice is then just skipped.
        try { NotificationManagerCompat.from(ctx).notify(ID, b.build()) } catch (e: SecurityException) {}
    }
}
