/*
 * Creates the "alarme_v1" notification channel on which the alarm and the silent notice post, and
 * tells whether the device has a flashlight to blink.
 */
package com.solvador.sosqr

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager

object Canais {
    // Creating an existing channel changes nothing, so each poster may call it before posting.
    // No channel sound: AlarmeService plays its own.
    fun criar(ctx: Context) {
        val canal = NotificationChannel("alarme_v1", "Alarme SOS", NotificationManager.IMPORTANCE_HIGH)
        canal.setSound(null, null)
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }

    fun lanterna(ctx: Context): Boolean = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
}
