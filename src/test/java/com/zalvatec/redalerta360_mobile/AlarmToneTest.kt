/*
 * Checks the alarm sound. A picked tone is copied into a file that the looping alarm then plays,
 * and an empty pick is refused without touching the saved tone. Clearing falls back to another
 * source, and alarms started in parallel leave no player alive after stopAlarm. Tones are offered
 * through Robolectric's content resolver shadow, and the played source is read back from the
 * companion's alarmPlayer field.
 */
package com.zalvatec.redalerta360_mobile

import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class AlarmToneTest : WatchTest() {
    private fun offer(name: String, bytes: Int): Uri {
        val uri = Uri.parse("content://tones/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(bytes) { 7 }))
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = name
            override fun close() {}
        })
        return uri
    }

    /**
     * Data source of the player held in alarmPlayer; the !! fails the test when no alarm is
     * playing.
     */
    private fun playing() = shadowOf(player("alarmPlayer")!!).dataSource

    @Test
    fun customToneIsCopiedAndPlayedAndAnEmptyOneIsRefused() {
        // 2048 bytes, so the copied file's length below shows the whole stream was copied.
        assertEquals("sirena.mp3", AlertWatchService.saveCustomAlarm(app, offer("sirena.mp3", 2048)))
        assertEquals("sirena.mp3", AlertWatchService.customAlarmLabel(app))
        val file = AlertWatchService.customAlarmFile(app)!!
        assertEquals(2048L, file.length())
        AlertWatchService.playLoopingAlarm(app)
        assertEquals(DataSource.toDataSource(file.absolutePath), playing())

        // A zero-byte tone returns null and leaves the earlier label and file unchanged.
        assertNull(AlertWatchService.saveCustomAlarm(app, offer("vacio.mp3", 0)))
        assertEquals("sirena.mp3", AlertWatchService.customAlarmLabel(app))
        assertEquals(2048L, file.length())

        AlertWatchService.clearCustomAlarm(app)
        assertEquals("Predeterminado", AlertWatchService.customAlarmLabel(app))
        assertNull(AlertWatchService.customAlarmFile(app))
        // With no custom file the alarm still loops, but from a source other than the removed
        // copy.
        AlertWatchService.playLoopingAlarm(app)
        assertTrue(player("alarmPlayer")!!.isLooping)
        assertNotEquals(DataSource.toDataSource(file.absolutePath), playing())
        // stopAlarm must leave the alarmPlayer field null.
        AlertWatchService.stopAlarm()
        assertNull(player("alarmPlayer"))
    }

    @Test
    fun alarmsStartedTogetherLeaveNoPlayerThatStopAlarmCannotReach() {
        // Collects every player created on either thread, so any player that a later start
        // replaced without releasing shows up as not in END.
        val created = java.util.Collections.synchronizedList(ArrayList<ShadowMediaPlayer>())
        ShadowMediaPlayer.setCreateListener { _, shadow -> created.add(shadow) }
        // A push alert and a poll alert for the same incident, on two threads at once.
        val threads = List(2) { Thread { repeat(50) { AlertWatchService.playLoopingAlarm(app) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        AlertWatchService.stopAlarm()
        // After one stopAlarm, every created player must have reached END.
        assertEquals(emptyList<ShadowMediaPlayer>(), created.filter { it.state != ShadowMediaPlayer.State.END })
    }
}
