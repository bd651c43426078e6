/*
 * Runs the emergency alarm as a foreground service. It plays sound, vibrates and can blink the
 * flashlight until the user stops it or 60 seconds pass. Callers go through iniciar() and parar().
 * These reach onStartCommand(), which saves the alert to the "sosqr" preferences, posts the
 * full-screen notification and calls tocar(). tocar() raises the alarm volume through liberarSom()
 * and chooses between the bell loop and the ramped alarm. Stopping goes through the private
 * parar(): it releases everything, hands the last alert to AvisoAlerta as a silent notice,
 * restores the saved volume and Do Not Disturb mode, and broadcasts a close signal.
 */
package com.solvador.sosqr

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

class AlarmeService : Service() {

    companion object {
        /**
         * LEMBRETE_ID is AvisoAlerta.ID, so cancelling it removes the silent notice.
         */
        private const val NOTIF_ID = 4242
        private const val LEMBRETE_ID = AvisoAlerta.ID
        const val PARAR = "com.solvador.sosqr.PARAR"

        // Posição (ms) do "trecho forte" no alarme.m4a.
        // O arquivo NÃO toca inteiro: toca só a partir desse trecho, repetido.
        private const val TRECHO_FORTE_MS = 8000

        // Silêncio inicial antes da rampa.
        private const val SILENCIO_MS = 6000L

        // Rampa de volume suave de 0% até 100%.
        private const val RAMPA_MS = 10000L
        /**
         * 40 steps over RAMPA_MS gives one volume step every 250 ms.
         */
        private const val PASSOS_RAMPA = 40
        /**
         * Uses toque as a query parameter only when it is non-blank and all digits. For example,
         * "123" gives "?toque=123", while "", "12a" or null fall back to "?aba=alertas".
         */
        fun linkAlerta(toque: String?): Uri {
            val q = if (!toque.isNullOrBlank() && toque.all { it.isDigit() }) "?toque=$toque" else "?aba=alertas"
            return Uri.parse("https://painel.example/sosqap/painel.html$q")
        }

        /**
         * Extras left empty still reach onStartCommand as empty strings. An empty som selects the
         * ramped alarm rather than the bell.
         */
        fun iniciar(ctx: Context, titulo: String, texto: String, toque: String = "", mensagem: String = "", hora: String = "", som: String = "") {
            val i = Intent(ctx, AlarmeService::class.java)
                .putExtra("titulo", titulo).putExtra("texto", texto)
                .putExtra("toque", toque).putExtra("mensagem", mensagem).putExtra("hora", hora).putExtra("som", som)
            // A foreground-service start obliges onStartCommand to call startForeground promptly,
            // so the notification is posted before any sound setup.
            ctx.startForegroundService(i)
        }
        fun parar(ctx: Context) {
            // Sends the PARAR action to the service instead of stopping it directly, so the
            // private parar() runs its full cleanup.
            ctx.startService(Intent(ctx, AlarmeService::class.java).setAction(PARAR))
        }
    }

    private var player: MediaPlayer? = null
    /**
     * The three main-thread handlers are kept apart so each can be cleared alone. handler holds
     * only the 60 s auto-stop, pisca the flashlight loop, and rampa the silence and volume steps.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pisca = Handler(Looper.getMainLooper())
    private val rampa = Handler(Looper.getMainLooper())
    private var vibrador: Vibrator? = null
    private var camera: String? = null
    private var luzAcesa = false
    /**
     * Null means this instance has no active alarm. In that case parar() reads the title, text and
     * toque from preferences instead.
     */
    private var ultimoTitulo: String? = null
    private var ultimoTexto: String = ""
    private var ultimoToque: String = ""
    private var mensagem: String = ""
    private var hora: String = ""
    private var som: String = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request ends here without touching preferences or the notification.
        if (intent?.action == PARAR) { parar(); return START_NOT_STICKY }
        val titulo = intent?.getStringExtra("titulo") ?: "Botão do Pânico SOS QAP"
        val texto = intent?.getStringExtra("texto") ?: ""
        val toque = intent?.getStringExtra("toque") ?: ""
        mensagem = intent?.getStringExtra("mensagem") ?: ""
        hora = intent?.getStringExtra("hora") ?: ""
        val somAtual = intent?.getStringExtra("som") ?: ""
        // A different sound choice discards the current player, so tocar() builds a new one from
        // the right file. With the same choice, the existing player is reused.
        if (somAtual != som) { player?.let { try { it.stop() } catch (e: Exception) {}; it.release() }; player = null }
        som = somAtual
        // guarda a mensagem nas preferências para as telas lerem daqui
        getSharedPreferences("sosqr", MODE_PRIVATE).edit()
            .putString("msg_texto", mensagem).putString("msg_hora", hora)
            .putLong("msg_em", System.currentTimeMillis()).apply()
        // A repeated start while already ringing replaces these values, so the notification, the
        // later notice and the 60 s timer all follow the newest alert.
        ultimoTitulo = titulo; ultimoTexto = texto; ultimoToque = toque
        // guarda no disco também, para o parar() e o AvisoAlerta lerem depois
        getSharedPreferences("sosqr", MODE_PRIVATE).edit()
            .putString("alarme_titulo", titulo).putString("alarme_texto", texto)
            .putString("alarme_toque", toque)
            .putLong("alarme_em", System.currentTimeMillis()).apply()

        // some com qualquer aviso de "toque pra ver" que tenha sobrado na gaveta
        NotificationManagerCompat.from(this).cancel(LEMBRETE_ID)

        // Built before startForeground because the service must be in the foreground before sound
        // and vibration start.
        Canais.criar(this)
        val notif = notificacao(titulo, texto, toque)
        // The media-playback service type is only passed on API 29 and above; older versions get
        // 0.
        val tipo = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        ServiceCompat.startForeground(this, NOTIF_ID, notif, tipo)

        tocar()

        // para sozinho após 60s, mesmo sem o usuário abrir
        handler.removeCallbacksAndMessages(null)
        // Clearing handler first means each new alert restarts the full 60 s countdown instead of
        // stacking stops.
        handler.postDelayed({ parar() }, 60_000)
        return START_NOT_STICKY
    }

    private fun notificacao(titulo: String, texto: String, toque: String): Notification {
        // Carries every extra of the current alert, so AlarmeActivity can show the same data as
        // the notification.
        val telaIntent = Intent(this, AlarmeActivity::class.java).apply {
            putExtra("titulo", titulo); putExtra("texto", texto); putExtra("toque", toque)
            putExtra("mensagem", mensagem); putExtra("hora", hora); putExtra("som", som)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE: nada modifica esse intent depois
        val pTela = PendingIntent.getActivity(this, 1, telaIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Uses request code 2, distinct from the screen intent's 1, so the two PendingIntents
        // never replace each other. FLAG_UPDATE_CURRENT lets a newer alert overwrite the extras.
        val pParar = PendingIntent.getService(this, 2,
            Intent(this, AlarmeService::class.java).setAction(PARAR),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Ongoing and full-screen, on the "alarme_v1" channel, so it can open AlarmeActivity over
        // the lock screen and cannot be swiped away while ringing.
        return NotificationCompat.Builder(this, "alarme_v1")
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(titulo)
            .setContentText(texto.ifEmpty { "Toque para ver" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto.ifEmpty { "Toque para ver" }))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFFE53935.toInt())
            .setOngoing(true)
            .setContentIntent(pTela)
            .setFullScreenIntent(pTela, true)
            .addAction(0, "PARAR", pParar)
            .build()
    }

    // mostra o aviso silencioso depois que o alarme para
    private fun lembrete(titulo: String, texto: String, toque: String) {
        val ctx = applicationContext
        // Passes the application context to a new thread. AvisoAlerta.mostrar() builds the notice
        // from what is saved in preferences, possibly including a map image.
        Thread {
            AvisoAlerta.mostrar(ctx)
            // The saved alert is cleared once the notice has read it, so a later stop with no alarm
            // shows no notice. alarme_em is kept, and AvisoAlerta still dates the alert with it.
            ctx.getSharedPreferences("sosqr", Context.MODE_PRIVATE).edit()
                .remove("alarme_titulo").remove("alarme_texto").remove("alarme_toque").apply()
        }.start()
    }

    // ───────── som ─────────

    // Se o Não Perturbe estiver em prioridade ou silêncio total, passa para
    // "só alarmes", e LEVANTA o volume do canal de ALARME ao máximo enquanto
    // o alerta toca. restaurarSom() devolve os valores anteriores.
    private var volumeAntes = -1
    /**
     * The value -1 means nothing is saved. This lets liberarSom() record the user's original
     * values only once, even if it runs twice, and lets restaurarSom() skip untouched settings.
     */
    private var filtroAntes = -1

    private fun liberarSom() {
        val am = getSystemService(AudioManager::class.java)
        val nm = getSystemService(NotificationManager::class.java)
        try {
            // Without notification-policy access, the Do Not Disturb mode is left as is and only
            // the volume is raised.
            if (nm != null && nm.isNotificationPolicyAccessGranted) {
                val f = nm.getCurrentInterruptionFilter()
                if (f == NotificationManager.INTERRUPTION_FILTER_PRIORITY ||
                    f == NotificationManager.INTERRUPTION_FILTER_NONE) {
                    // Only PRIORITY and NONE are switched to ALARMS. ALL is left alone because it
                    // already lets the alarm through.
                    if (filtroAntes < 0) filtroAntes = f
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
                }
            }
        } catch (e: Exception) {}
        try {
            if (am != null) {
                // Saves the volume only on the first call, so a second alert does not record the
                // already-raised maximum as the "before" value.
                if (volumeAntes < 0) volumeAntes = am.getStreamVolume(AudioManager.STREAM_ALARM)
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            }
        } catch (e: Exception) {}
    }

    private fun restaurarSom() {
        // Each restore has its own try, so a failure on the volume does not skip restoring Do Not
        // Disturb.
        try { if (volumeAntes >= 0) { val am = getSystemService(AudioManager::class.java); if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, volumeAntes, 0) } } catch (e: Exception) {}
        try { if (filtroAntes >= 0) { val nm = getSystemService(NotificationManager::class.java); if (nm != null) nm.setInterruptionFilter(filtroAntes) } } catch (e: Exception) {}
        // Resetting to -1 lets the next alert save fresh originals.
        volumeAntes = -1; filtroAntes = -1
    }

    private fun tocar() {
        // libera o som ANTES de tocar
        liberarSom()
        // The bell path returns early, so it gets no silence, no ramp and no flashlight.
        if (som == "campainha") {
            // campainha: loop contínuo até o usuário apertar PARAR
            tocarCampainha()
            return
        }
        if (player == null) {
            // The strong section starts at 8000 ms of the file. After prepare() the player is only
            // positioned there; rampa starts it later.
            val uri = Uri.parse("android.resource://$packageName/${R.raw.alarme}")
            player = try {
                MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    setDataSource(this@AlarmeService, uri)
                    // toca a partir do trecho forte e, ao terminar, volta para ele
                    // e relança na hora.
                    isLooping = false
                    // Each end of playback jumps back to TRECHO_FORTE_MS and plays again. The
                    // first 8 s of the file are never heard, and isLooping stays false.
                    setOnCompletionListener { mp ->
                        mp.seekTo(TRECHO_FORTE_MS)
                        mp.start()
                    }
                    prepare()
                    seekTo(TRECHO_FORTE_MS)
                }   // sem loop: encadeia o trecho sozinho, sem buraco
            } catch (e: Exception) {
                // If the bundled file fails, the system default alarm sound is used, looping from
                // its start. If that also fails, player stays null and only vibration and
                // flashlight remain.
                try {
                    MediaPlayer().apply {
                        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                        setDataSource(this@AlarmeService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                        isLooping = true
                        prepare()
                    }
                } catch (e2: Exception) { null }
            }
        }

        // RAMPA: silêncio por SILENCIO_MS; depois o player começa em volume 0
        // e sobe até 100% em RAMPA_MS.
        player?.setVolume(0f, 0f)
        // Clears pending ramp steps from a previous alert before scheduling, so two ramps never
        // run at once.
        rampa.removeCallbacksAndMessages(null)
        rampa.postDelayed({
            // Starts silent at 6 s. Because a reused player is reset to volume 0 before this, a
            // repeated alert also restarts from silence.
            player?.let { try { it.setVolume(0f, 0f); it.start() } catch (e: Exception) {} }
            subirVolume(1)
        }, SILENCIO_MS)

        vibrador = if (Build.VERSION.SDK_INT >= 31)
            // API 31 and above gets the default vibrator from VibratorManager; older versions use
            // the Vibrator service directly.
            getSystemService(VibratorManager::class.java).defaultVibrator
            else getSystemService(Vibrator::class.java)
        // The timings are 0 ms off, 700 ms on and 300 ms off, repeated from index 0 until
        // cancel().
        vibrador?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 300), 0))

        // The flashlight blinks only when Canais.lanterna() allows it for this context.
        if (Canais.lanterna(this)) piscarLanterna()
    }

    // campainha.m4a em MediaPlayer com LOOP. Sem silêncio, sem rampa.
    private fun tocarCampainha() {
        // Cancels any ramp left from an earlier ramped alert, so it cannot later change the bell's
        // volume.
        rampa.removeCallbacksAndMessages(null)
        // This runs a second time after tocar(). The guards in liberarSom() keep the first saved
        // values.
        liberarSom()
        if (player == null) {
            player = try {
                MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    setDataSource(this@AlarmeService,
                        Uri.parse("android.resource://$packageName/${R.raw.campainha}"))
                    isLooping = true
                    prepare()
                }
            } catch (e: Exception) { null }
        }
        try {
            player?.setVolume(0.85f, 0.85f)
            // Rewinds so a reused looping player starts the bell from the beginning, at a fixed
            // 0.85 volume.
            player?.seekTo(0)
            player?.start()
        } catch (e: Exception) {}
        vibrador = if (Build.VERSION.SDK_INT >= 31)
            getSystemService(VibratorManager::class.java).defaultVibrator
            else getSystemService(Vibrator::class.java)
        // padrão da campainha: toque, respiro, toque
        vibrador?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 600), 0))
    }

    // sobe o volume do MediaPlayer em PASSOS_RAMPA degraus até 1.0
    private fun subirVolume(passo: Int) {
        // For example, passo 20 gives progresso 0.5 and curva 0.25, a quarter of full volume
        // halfway through the ramp.
        val progresso = passo.toFloat() / PASSOS_RAMPA
        val vol = progresso.coerceAtMost(1f)
        // curva suave (quadrática) — nasce baixo e cresce, não vira escada
        val curva = vol * vol
        try { player?.setVolume(curva, curva) } catch (e: Exception) {}
        // Steps 1 to 40 run 250 ms apart, so full volume is reached about 6000 + 39 × 250 = 15750
        // ms after tocar().
        if (passo < PASSOS_RAMPA) {
            rampa.postDelayed({ subirVolume(passo + 1) }, RAMPA_MS / PASSOS_RAMPA)
        }
    }

    private fun piscarLanterna() {
        val cm = getSystemService(CameraManager::class.java) ?: return
        // The id of the first camera with a flash is cached in camera, so later alerts skip the
        // lookup. With no flash, nothing blinks.
        val cam = camera ?: try {
            cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (e: Exception) { null }
        camera = cam
        if (cam != null) {
            // Clears any earlier blink loop so a repeated alert does not run two loops on the same
            // torch.
            pisca.removeCallbacksAndMessages(null)
            val r = object : Runnable {
                override fun run() {
                    luzAcesa = !luzAcesa
                    // If the torch call fails, the loop returns without rescheduling, which ends
                    // the blinking.
                    try { cm.setTorchMode(cam, luzAcesa) } catch (e: Exception) { return }
                    // The light stays on 250 ms and off 350 ms.
                    pisca.postDelayed(this, if (luzAcesa) 250L else 350L)
                }
            }
            pisca.post(r)
        }
    }

    private fun apagarLanterna() {
        pisca.removeCallbacksAndMessages(null)
        val cam = camera
        // Turns the torch off only if this code left it on.
        if (cam != null && luzAcesa) {
            luzAcesa = false
            try { getSystemService(CameraManager::class.java)?.setTorchMode(cam, false) }
            catch (e: Exception) {}
        }
    }

    private fun parar() {
        // Cancels the auto-stop and the ramp first, so neither can fire against a released player.
        handler.removeCallbacksAndMessages(null)
        rampa.removeCallbacksAndMessages(null)
        player?.let { try { it.stop() } catch (e: Exception) {}; it.release() }
        player = null
        vibrador?.cancel()
        apagarLanterna()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        val alerta = getSharedPreferences("sosqr", Context.MODE_PRIVATE)
        // A fresh instance that received only PARAR has no in-memory title, so the saved copy is
        // used. With neither, no notice is shown.
        val titulo = ultimoTitulo ?: alerta.getString("alarme_titulo", null)
        val texto = if (ultimoTitulo != null) ultimoTexto else alerta.getString("alarme_texto", "") ?: ""
        val toque = if (ultimoTitulo != null) ultimoToque else alerta.getString("alarme_toque", "") ?: ""
        // se houve alerta, mostra o lembrete
        if (titulo != null) lembrete(titulo, texto, toque)
        ultimoTitulo = null
        restaurarSom()
        stopSelf()
        // broadcast limitado ao próprio app
        sendBroadcast(Intent(AlarmeActivity.FECHAR).setPackage(packageName))
    }

    override fun onDestroy() {
        // Also releases everything here for when the service is destroyed without passing through
        // parar().
        rampa.removeCallbacksAndMessages(null)
        restaurarSom()
        player?.release(); player = null; vibrador?.cancel(); apagarLanterna(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
