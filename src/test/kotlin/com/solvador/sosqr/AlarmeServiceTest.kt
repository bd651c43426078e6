/*
 * Runs AlarmeService under Robolectric on the intents that AlarmeService.iniciar and parar send.
 * ShadowMediaPlayer records every sound source opened and reports each one as 12 s long. The tests
 * check the posted alarm notification, the saved preferences, the sound's timing and looping, the
 * alarm volume, and what a stop leaves behind. A stop is delivered as a second start command on
 * the same service.
 */
package com.solvador.sosqr

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val am = app.getSystemService(AudioManager::class.java)
    /**
     * Filled by the media info provider, in the order sources are opened, so each test can check
     * which sound was loaded.
     */
    private val fontes = mutableListOf<DataSource>()

    @Before
    fun sons() {
        // MediaInfo(12_000, 0) gives every source a 12 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { fontes += it; ShadowMediaPlayer.MediaInfo(12_000, 0) }
    }

    // Runs the service on the intent that iniciar() sent, as Android does.
    private fun iniciar(som: String = ""): ServiceController<AlarmeService> {
        AlarmeService.iniciar(app, "🚨 Ana pediu ajuda", "Portão", "123", "Socorro", "12:00", som)
        // The service is created, then gets its first start command with start id 1.
        return Robolectric.buildService(AlarmeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Reads the private field "player" by reflection. It is null once the service has let the
     * player go.
     */
    private fun player(s: AlarmeService) =
        AlarmeService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(s) as MediaPlayer?

    private fun som(id: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$id")

    /**
     * Polls up to 50 times, 100 ms apart, for about 5 s, because the notice can appear after the
     * stop call has returned.
     */
    private fun aviso() = (1..50).firstNotNullOfOrNull { shadowOf(nm).getNotification(AvisoAlerta.ID) ?: run { Thread.sleep(100); null } }

    @Test
    fun startPostsTheFullScreenAlarmAndRampsTheAlarmSound() {
        val s = iniciar().get()

        val n = shadowOf(nm).getNotification(4242)
        assertEquals("alarme_v1", n.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("alarme_v1").importance)
        assertTrue(n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(AlarmeActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        assertEquals(AlarmeService.PARAR, shadowOf(n.actions.single { it.title == "PARAR" }.actionIntent).savedIntent.action)
        val sp = app.getSharedPreferences("sosqr", Context.MODE_PRIVATE)
        assertEquals("123", sp.getString("alarme_toque", null))
        assertEquals("Socorro", sp.getString("msg_texto", null))

        assertEquals(listOf(som(R.raw.alarme)), fontes)
        val p = player(s)!!
        // Looper time decides the start. At 5.9 s nothing plays; by 6.1 s the sound plays from at
        // least 8 s into its 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_900))
        assertFalse(p.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(p.isPlaying)
        assertTrue(p.currentPosition >= 8_000)
    }

    @Test
    fun bellLoopsTheBellFromTheStart() {
        // With "campainha" the bell sound is loaded and loops at once, with no delayed start.
        val p = player(iniciar("campainha").get())!!
        assertEquals(listOf(som(R.raw.campainha)), fontes)
        assertTrue(p.isPlaying)
        assertTrue(p.isLooping)
    }

    @Test
    fun stopSilencesRestoresClosesTheScreenAndLeavesTheNotice() {
        // Volume 2 is set first, so the test can see the service change it and then restore it
        // after the stop.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val c = iniciar()
        assertNotEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        val tela = Robolectric.buildActivity(AlarmeActivity::class.java).setup().get()

        AlarmeService.parar(app)
        // The stop intent is fed to the same controller as start id 2, and the looper is idled so
        // the screen can finish.
        c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertNull(player(c.get()))
        assertNull(shadowOf(nm).getNotification(4242))
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(tela.isFinishing)
        val n = aviso()!!
        assertEquals("🚨 Ana pediu ajuda", n.extras.getString("android.title"))
        assertEquals(AlarmeService.linkAlerta("123"), shadowOf(n.contentIntent).savedIntent.data)
    }

    @Test
    fun stopWithNoAlarmSavedShowsNoNotice() {
        AlarmeService.parar(app)
        val s = Robolectric.buildService(AlarmeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Gives any background post time to happen before the test checks that no notice appeared.
        Thread.sleep(300)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertNull(shadowOf(nm).getNotification(AvisoAlerta.ID))
    }

    @Test
    fun linkAlertaTakesOnlyDigitsAsToque() {
        assertEquals("?toque=123", "?" + AlarmeService.linkAlerta("123").query)
        // Non-digit, empty and null toque values all fall back to the panel's alerts tab.
        for (t in listOf("12a", "", null)) assertEquals("aba=alertas", AlarmeService.linkAlerta(t).query)
    }
}
