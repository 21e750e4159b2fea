/*
 * Checks how the watch gets restarted. The watchdog alarm, boot completion and removal of the
 * app's task each lead to a start request for AlertWatchService, and cancelWatchdog leaves no
 * alarm scheduled. A locked boot runs the watch from the session kept in device-protected storage.
 */
package com.zalvatec.redalerta360_mobile

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_API
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_COMMUNITY
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_LAST
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_TOKEN
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_USER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WatchdogTest : WatchTest() {
    private fun assertWatchStarted() {
        // Runs pending main-looper work, so the start request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun watchdogAlarmBootAndTaskRemovalRestartTheWatch() {
        signInAna()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        AlertWatchService.scheduleWatchdog(app)
        // Fires the alarm that scheduleWatchdog set, which must lead to a start request.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertWatchStarted()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertWatchStarted()

        val service = Robolectric.buildService(AlertWatchService::class.java).create()
        // onTaskRemoved on a created service must also request a start; the service is destroyed
        // afterwards.
        service.get().onTaskRemoved(null)
        assertWatchStarted()
        service.destroy()

        AlertWatchService.cancelWatchdog(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aLockedBootWatchesWithTheDeviceProtectedSession() {
        // Incident id 1 is stored as seen in the copy below, so only the next incident alerts.
        val seen = stub.addIncident(beto)
        // Before the first unlock only the copy that mirrorSession left is readable; Robolectric
        // doesn't lock credential storage, so here it simply holds no session.
        app.createDeviceProtectedStorageContext().getSharedPreferences(AlertWatchService.PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_API, stub.baseUrl).putString(KEY_TOKEN, stub.signIn(ana).first)
            .putInt(KEY_USER, ana.id).putInt(KEY_COMMUNITY, 1).putInt(KEY_LAST, seen.id).commit()
        stub.addIncident(beto)
        // Only the device-protected prefs hold a session, so the alert below shows the watch read
        // that copy.
        app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        pollUntil { notification(3602) != null }
        assertEquals("Auxilio urgente · Beto", title(3602))
        assertTrue(player("alarmPlayer")!!.isPlaying)
    }
}
