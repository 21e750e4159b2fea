/*
 * Drives PushService directly to check the push path. A token that arrives before sign-in is only
 * stored, and a later one is registered with the server. Each message type (alert, chat,
 * false_alarm, aviso) produces its own notification, sound or stop.
 */
package com.zalvatec.redalerta360_mobile

import com.google.firebase.messaging.RemoteMessage
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_FCM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : WatchTest() {
    /**
     * Built lazily, so the service is created only on first use, after the base class's setup.
     */
    private val push by lazy { Robolectric.buildService(PushService::class.java).create().get() }

    /**
     * Wraps the pairs in a RemoteMessage data map and hands it to onMessageReceived.
     */
    private fun receive(vararg data: Pair<String, String>) =
        push.onMessageReceived(RemoteMessage.Builder("ra360").setData(mapOf(*data)).build())

    @Test
    fun newPushTokenIsRegisteredWithASessionAndOnlyStoredBeforeSignIn() {
        // With no session yet, the token is only kept under KEY_FCM.
        push.onNewToken("fcm-early")
        assertEquals("fcm-early", prefs().getString(KEY_FCM, null))
        signInAna()
        push.onNewToken("fcm-ana")
        // Registration happens off the calling thread, so the test waits for the stub to map the
        // new token to the user; the early token is never sent.
        waitUntil { stub.pushTokens["fcm-ana"] == ana.id }
        assertFalse(stub.pushTokens.containsKey("fcm-early"))
    }

    @Test
    fun pushMessagesRaiseTheirNotificationAndSound() {
        signInAna()
        receive("type" to "alert", "reporter_name" to "Beto")
        assertEquals("Auxilio urgente · Beto", title(3602))
        assertTrue(player("alarmPlayer")!!.run { isPlaying && isLooping })
        // An alert also requests a start of AlertWatchService.
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        receive("type" to "chat", "incident_id" to "7", "reporter_name" to "Beto", "body" to "Voy")
        assertEquals("Chat alerta #7 · Beto", title(3603))
        assertEquals("Voy", text(3603))
        assertNotNull(player("chatPlayer"))

        // false_alarm stops and clears the alarm player and reuses notification 3603, leaving the
        // alert in 3602 in place.
        receive("type" to "false_alarm", "title" to "Falsa alarma", "body" to "Todo en orden")
        assertNull(player("alarmPlayer"))
        assertEquals("Falsa alarma", title(3603))
        assertEquals("Auxilio urgente · Beto", title(3602))

        // A generic notice shows its own title and body on 3603.
        receive("type" to "aviso", "title" to "Reunión", "body" to "Hoy a las 8")
        assertEquals("Reunión", title(3603))
        assertEquals("Hoy a las 8", text(3603))
    }
}
