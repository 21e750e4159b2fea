/*
 * Stand-in for the device and for the sign-in screen, which are not part of this code: the start.
 * Runs the app under Robolectric against AlertApiStub (port stub.port, default 8443): signs Ana in
 * with save and setUserId, opens MainActivity, brings up the services the app started, keeps the
 * main looper running for start.seconds and prints each notification as it is posted. Beto, of the
 * same community, can raise a panic with the token it writes to target/beto.token (see README).
 * Run with: mvn -B test -Dtest=AppStart
 */
package stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Looper
import com.zalvatec.redalerta360_mobile.AlertWatchService
import com.zalvatec.redalerta360_mobile.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AlertApiStub(Integer.getInteger("stub.port", 8443)).use { stub ->
            val ana = stub.addUser("Ana", communityId = 1)
            val beto = stub.addUser("Beto", communityId = 1, withPhoto = true)
            val (token, refresh) = stub.signIn(ana)
            AlertWatchService.save(app, stub.baseUrl, token, refresh, communityId = 1, sectorId = 1)
            AlertWatchService.setUserId(app, ana.id)
            File("target/beto.token").writeText(stub.signIn(beto).first)
            println("[start] stand-in API at ${stub.baseUrl}; Ana (id ${ana.id}) signed in; Beto's token in target/beto.token")
            val host = Host(app)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val seconds = Integer.getInteger("start.seconds", 120)
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                host.step()
                Thread.sleep(250)
            }
            host.stop()
            println("[start] stopped after $seconds s")
        }
    }
}

/** What the device would do for the app: run the services it starts and the main looper. */
class Host(private val app: Application, private val print: Boolean = true) {
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val shown = HashMap<Int, Notification>()
    private var startId = 0

    init {
        // Robolectric's MediaPlayer plays only sources it has media info for. Ten minutes, so a
        // sound outlasts a run: a looping restart, from a player that another thread started,
        // once kept the main looper busy for good.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    }

    /** Creates or restarts each service the app asked for since the last call. */
    fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }

    /** One turn of the device: services, the main looper's due work (250 ms of it), new notifications. */
    fun step() {
        startRequestedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbn in nm.activeNotifications) {
            val n = sbn.notification
            if (shown[sbn.id] === n) continue
            shown[sbn.id] = n
            if (!print) continue
            val x = n.extras
            val actions = n.actions?.joinToString { it.title } ?: ""
            println(
                "[notification ${sbn.id}] ${x.getCharSequence(Notification.EXTRA_TITLE)} · " +
                    "${x.getCharSequence(Notification.EXTRA_TEXT)}" +
                    (if (actions.isNotEmpty()) " [actions: $actions]" else "") +
                    (if (n.getLargeIcon() != null) " [photo]" else ""),
            )
        }
    }

    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        AlertWatchService.stopAlarm()
    }
}
