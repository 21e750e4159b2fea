/*
 * Checks that MainActivity starts the watch only when a session exists. The service then runs in
 * the foreground under notification 3601, titled RedAlerta360, with a single Pánico action that
 * opens PanicDispatchActivity.
 */
package com.zalvatec.redalerta360_mobile

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : WatchTest() {
    @Test
    fun mainActivityStartsTheWatchInTheForegroundOnlyWithASession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without a session, no service start is requested.
        assertNull(shadowOf(app).peekNextStartedService())

        signInAna()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Host carries out the start request, so the service reaches its foreground call.
        host.startRequestedServices()
        val service = host.services.getValue(AlertWatchService::class.java.name).get()
        assertEquals(3601, shadowOf(service).lastForegroundNotificationId)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("RedAlerta360", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        // single() fails if the notification carries any other action.
        val panic = n.actions.single()
        assertEquals("Pánico", panic.title)
        assertEquals(
            PanicDispatchActivity::class.java.name,
            shadowOf(panic.actionIntent).savedIntent.component!!.className,
        )
    }
}
