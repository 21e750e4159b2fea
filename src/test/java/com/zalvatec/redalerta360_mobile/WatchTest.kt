package com.zalvatec.redalerta360_mobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertApiStub
import stubs.Host

/** Runs each test on a fresh app and a fresh API stand-in, with Ana and Beto of community 1. */
@RunWith(RobolectricTestRunner::class)
abstract class WatchTest {
    lateinit var app: Application
    lateinit var stub: AlertApiStub
    lateinit var host: Host
    lateinit var ana: AlertApiStub.User
    lateinit var beto: AlertApiStub.User

    @Before
    fun startStub() {
        app = RuntimeEnvironment.getApplication()
        stub = AlertApiStub()
        host = Host(app, print = false)
        ana = stub.addUser("Ana", communityId = 1)
        beto = stub.addUser("Beto", communityId = 1, withPhoto = true)
    }

    @After
    fun stopStub() {
        host.stop()
        stub.close()
    }

    /** Signs Ana in as the sign-in screen would, with her community 1 and sector 2. */
    fun signInAna(): Pair<String, String> = stub.signIn(ana).also { (token, refresh) ->
        AlertWatchService.save(app, stub.baseUrl, token, refresh, communityId = 1, sectorId = 2)
        AlertWatchService.setUserId(app, ana.id)
    }

    fun prefs() = app.getSharedPreferences(AlertWatchService.PREFS, Context.MODE_PRIVATE)

    fun notification(id: Int): Notification? =
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications.find { it.id == id }?.notification

    fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    fun text(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** The companion's alarmPlayer or chatPlayer, as the service keeps it. */
    fun player(name: String): MediaPlayer? =
        AlertWatchService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MediaPlayer?

    /** Lets the main looper run the service's 4 s tick until the condition holds. */
    fun pollUntil(condition: () -> Boolean) = waitUntil {
        host.startRequestedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        condition()
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(50)
        }
    }
}
