package com.zalvatec.redalerta360_mobile

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WatchdogTest : WatchTest() {
    private fun assertWatchStarted() {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun watchdogAlarmBootAndTaskRemovalRestartTheWatch() {
        signInAna()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        AlertWatchService.scheduleWatchdog(app)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertWatchStarted()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertWatchStarted()

        val service = Robolectric.buildService(AlertWatchService::class.java).create()
        service.get().onTaskRemoved(null)
        assertWatchStarted()
        service.destroy()

        AlertWatchService.cancelWatchdog(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
