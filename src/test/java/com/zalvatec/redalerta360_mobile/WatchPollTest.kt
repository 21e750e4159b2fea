/*
 * Exercises the watch's polling against the stub. The first poll sets a baseline without alerting.
 * Newer incidents and messages from other members notify and play sounds, while the user's own
 * incidents and messages in an open chat are recorded silently. An expired token is refreshed and
 * the poll retried. pollUntil advances the main looper in 4 s steps, so each step can run a tick.
 */
package com.zalvatec.redalerta360_mobile

import android.app.NotificationManager
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_LAST
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_LAST_MSG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchPollTest : WatchTest() {
    /**
     * Last incident id the watch stored; 0 when none.
     */
    private fun lastId() = prefs().getInt(KEY_LAST, 0)

    /**
     * Clears notifications and the alarm, so later checks start from silence.
     */
    private fun cancelAll() {
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        AlertWatchService.stopAlarm()
    }

    @Test
    fun anotherMembersNewerIncidentAlertsAfterTheBaselineButYourOwnNever() {
        val first = stub.addIncident(beto)
        signInAna()
        AlertWatchService.ensureRunning(app)
        // The first poll stores the existing incident as the baseline and raises nothing.
        pollUntil { lastId() == first.id }
        assertNull(notification(3602))

        val second = stub.addIncident(beto)
        // The newer incident from another member raises 3602 with the reporter's photo as its
        // large icon and a looping alarm.
        pollUntil { notification(3602) != null }
        assertEquals("Auxilio urgente · Beto", title(3602))
        assertNotNull(notification(3602)!!.getLargeIcon())
        assertTrue(player("alarmPlayer")!!.run { isPlaying && isLooping })
        assertEquals(second.id, lastId())

        cancelAll()
        val own = stub.addIncident(ana)
        // The user's own incident advances the stored id without a notification or alarm.
        pollUntil { lastId() == own.id }
        assertNull(notification(3602))
        assertNull(player("alarmPlayer"))

        // A restarted watch alerts at once for an incident newer than the stored id.
        host.stop()
        stub.addIncident(beto)
        AlertWatchService.ensureRunning(app)
        pollUntil { notification(3602) != null }
    }

    @Test
    fun anotherMembersNewMessageNotifiesUnlessThatChatIsOpen() {
        val incident = stub.addIncident(beto)
        stub.addMessage(incident, beto, "Voy para allá")
        signInAna()
        AlertWatchService.ensureRunning(app)
        // Message id 1 becomes the message baseline silently.
        pollUntil { prefs().getInt(KEY_LAST_MSG, 0) == 1 }
        assertNull(notification(3603))

        stub.addMessage(incident, beto, "¿Alguien cerca?")
        pollUntil { notification(3603) != null }
        assertEquals("Chat alerta #${incident.id} · Beto", title(3603))
        assertEquals("¿Alguien cerca?", text(3603))
        waitUntil { player("chatPlayer")?.isPlaying == true }

        cancelAll()
        // While this incident's chat is marked open, its new message (id 3) is recorded without a
        // notification.
        AlertWatchService.setOpenChat(app, incident.id)
        stub.addMessage(incident, beto, "Ya llegué")
        pollUntil { prefs().getInt(KEY_LAST_MSG, 0) == 3 }
        assertNull(notification(3603))
    }

    @Test
    fun anExpiredTokenIsRefreshedAndThePollRetried() {
        val incident = stub.addIncident(beto)
        // The sign-in token expires at once, while tokens issued by refresh live an hour.
        stub.accessTtlMs = 0
        val (token, refresh) = signInAna()
        stub.accessTtlMs = 3_600_000
        AlertWatchService.ensureRunning(app)
        pollUntil { lastId() == incident.id }
        val tokens = AlertWatchService.currentTokens(app)
        // Both tokens differ from the sign-in pair, so the refreshed pair was stored.
        assertNotEquals(token, tokens["accessToken"])
        assertNotEquals(refresh, tokens["refreshToken"])
    }
}
