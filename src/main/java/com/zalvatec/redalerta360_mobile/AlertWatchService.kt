/*
 * Runs a started foreground service that polls an incidents "watch" endpoint every 4 s and raises
 * an alarm or chat notification when the server reports an incident or message id higher than the
 * last one seen. Its companion holds everything the rest of the app shares: the session stored in
 * a preferences file and mirrored to device-protected storage, the resolved API base,
 * authenticated GET and POST with one token refresh, push-token registration, a 45 s restart
 * watchdog, and the looping alarm and chat sounds. Control enters either through the tick
 * runnable, which hands each poll to a single I/O thread, or through applyPush, which restarts the
 * service and plays the matching sound. The counters lastId and lastMsgId are read in onCreate,
 * compared on every poll and written back, so a restart does not alert again for an id already
 * seen. stopAlarm is the only thing that ends the looping alarm, and clear and false-alarm pushes
 * call it.
 */
package com.zalvatec.redalerta360_mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AlertWatchService : Service() {
    /**
     * The main-looper handler only schedules ticks; all network and decoding work runs on
     * ioExecutor, so no HTTP call happens on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs the submitted polls one after another in submission order;
     * onDestroy shuts it down.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Guards pollOnce so at most one call runs at a time: each submitted task claims it with
     * compareAndSet and releases it in finally, and returns at once if it is already held.
     */
    private val polling = AtomicBoolean(false)
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Highest incident id seen so far, loaded from KEY_LAST in onCreate and persisted whenever a
     * larger latest_id arrives.
     */
    private var lastId = 0
    /**
     * False until this instance's first successful poll; that first poll alerts only when a
     * counter was persisted by an earlier run.
     */
    private var primed = false
    /**
     * Highest chat message id seen, persisted under KEY_LAST_MSG with the same only-grows rule as
     * lastId.
     */
    private var lastMsgId = 0
    /**
     * Same first-poll rule as primed, but for chat messages.
     */
    private var primedMsg = false

    /**
     * Each run submits one poll and reschedules itself INTERVAL_MS later. The period is counted
     * from posting, not from the end of the poll, so a slow poll lets later tasks queue up on the
     * executor.
     */
    private val tick = object : Runnable {
        override fun run() {
            ioExecutor.execute {
                // return@execute leaves only this task; the flag stays with the poll that holds
                // it.
                if (!polling.compareAndSet(false, true)) return@execute
                try {
                    pollOnce()
                } finally {
                    polling.set(false)
                }
            }
            // Only removeCallbacks in onDestroy breaks this self-rescheduling chain.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The order matters. Channels must exist before startAsForeground posts on the watch channel,
     * the counters must be loaded before the first tick compares against them, and startForeground
     * must run soon after startForegroundService.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannels()
        lastId = prefs().getInt(KEY_LAST, 0)
        lastMsgId = prefs().getInt(KEY_LAST_MSG, 0)
        // A partial wake lock keeps the CPU running for the 4 s polls while the screen is off,
        // until onDestroy releases it.
        acquireWakeLock()
        startAsForeground()
        scheduleWatchdog(this)
        // post without a delay runs the first poll immediately instead of after INTERVAL_MS.
        handler.post(tick)
    }

    override fun onDestroy() {
        // Removing the tick first means no new poll is handed to the executor after it has been
        // shut down.
        handler.removeCallbacks(tick)
        // shutdownNow drops queued polls and interrupts the one that is running.
        ioExecutor.shutdownNow()
        releaseWakeLock()
        super.onDestroy()
    }

    /**
     * Without a stored token the service stops and returns START_NOT_STICKY, so the system does
     * not recreate it. Otherwise it re-enters the foreground, pushes the watchdog 45 s forward,
     * runs one extra poll besides the tick, and asks to be recreated with START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hasToken(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        startAsForeground()
        scheduleWatchdog(this)
        // This extra poll goes through the same polling flag, so it cannot overlap a poll started
        // by the tick.
        ioExecutor.execute {
            if (!polling.compareAndSet(false, true)) return@execute
            try {
                pollOnce()
            } finally {
                polling.set(false)
            }
        }
        return START_STICKY
    }

    /**
     * When the app's task is removed while logged in, the service is restarted through
     * ensureRunning and the watchdog is re-armed from the application context.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (hasToken(this)) {
            ensureRunning(applicationContext)
            scheduleWatchdog(applicationContext)
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Delegates to the companion version so the channels are created the same way here and from
     * push handling.
     */
    private fun ensureChannels() = ensureChannels(this)

    /** Consulta el estado de alertas y mensajes con HttpURLConnection. */
    private fun pollOnce(retried: Boolean = false, afterPlainFallback: Boolean = false) {
        // Without a token the poll does nothing. Otherwise it GETs the watch endpoint, refreshes
        // once on 401, and on a 2xx JSON body compares data.latest_id and data.latest_message_id
        // with the counters, notifying and advancing them.
        val token = prefs().getString(KEY_TOKEN, null) ?: return
        val apiBase = resolvedApiBase(this)
        try {
            val communityId = prefs().getInt(KEY_COMMUNITY, 0)
            // A community id of 0 or less means no filter. For example, communityId 12 gives
            // "/incidents/watch?community_id=12".
            val path = if (communityId > 0) "/incidents/watch?community_id=$communityId"
            else "/incidents/watch"
            // trimEnd avoids a double slash: a base ending in "/v1/" plus this path gives
            // ".../v1/incidents/watch".
            val url = URL(apiBase.trimEnd('/') + path)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            // Connection: close asks for no keep-alive, so every poll opens a fresh connection.
            conn.setRequestProperty("Connection", "close")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            // For non-2xx responses the error stream is read instead; it can be null, in which
            // case text becomes "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            // On 401 the poll refreshes once and repeats itself with retried = true, so a second
            // 401 returns without another refresh. If the refresh fails, nothing is notified and
            // the next tick tries again.
            if (code == 401) {
                if (!retried && tryRefresh(this)) {
                    pollOnce(retried = true)
                }
                return
            }
            // Other non-2xx codes end the poll without touching either counter.
            if (code !in 200..299) return
            // A non-JSON body makes JSONObject throw, which goes to the catch below; a missing
            // "data" object just returns.
            val data = JSONObject(text).optJSONObject("data") ?: return
            val latestId = data.optInt("latest_id", 0)
            val reporterId = data.optInt("reporter_id", 0)
            val myId = prefs().getInt(KEY_USER, 0)
            // The reporter counts as someone else unless both ids are positive and equal. With
            // myId 5 and reporterId 5 this is false; with myId 0, because the user is unknown, it
            // is true.
            val isOtherReporter = !(myId > 0 && reporterId > 0 && reporterId == myId)
            // On the first poll, a fresh install (lastId 0) adopts latestId silently so an old
            // incident does not ring. With a stored lastId of 38 and latestId 40, the alert fires.
            if (!primed) {
                primed = true
                if (lastId > 0 && latestId > lastId && latestId > 0 && isOtherReporter) {
                    notifyAlert(
                        incidentId = latestId,
                        reporterName = data.optString("reporter_name"),
                        photoUrl = data.optString("reporter_photo_url"),
                    )
                }
            } else if (latestId > lastId && latestId > 0 && isOtherReporter) {
                notifyAlert(
                    incidentId = latestId,
                    reporterName = data.optString("reporter_name"),
                    photoUrl = data.optString("reporter_photo_url"),
                )
            }
            // The counter advances even for the user's own incident and for the silent first-poll
            // adoption. It never moves back, so a smaller latest_id neither alerts nor lowers it.
            if (latestId > lastId) {
                lastId = latestId
                prefs().edit().putInt(KEY_LAST, lastId).apply()
            }
            val msgId = data.optInt("latest_message_id", 0)
            val msgUserId = data.optInt("latest_message_user_id", 0)
            val msgIncidentId = data.optInt("latest_message_incident_id", 0)
            // The open chat incident is written by setOpenChat; a message for that incident is not
            // notified.
            val openChatIncident = prefs().getInt(KEY_OPEN_CHAT, 0)
            val isOtherSender = !(myId > 0 && msgUserId > 0 && msgUserId == myId)
            // An open-chat value of 0 never matches, so 0 means no chat is open.
            val chatOpen = openChatIncident > 0 && openChatIncident == msgIncidentId
            // On the first poll, with no stored message counter, msgId is adopted as is, even 0,
            // and written without notifying.
            if (!primedMsg) {
                primedMsg = true
                if (lastMsgId <= 0) {
                    lastMsgId = msgId
                    prefs().edit().putInt(KEY_LAST_MSG, lastMsgId).apply()
                } else if (msgId > lastMsgId && msgId > 0 && isOtherSender && !chatOpen) {
                    notifyChat(
                        incidentId = msgIncidentId,
                        senderName = data.optString("latest_message_user_name"),
                        preview = data.optString("latest_message_preview"),
                    )
                }
            } else if (msgId > lastMsgId && msgId > 0 && isOtherSender && !chatOpen) {
                notifyChat(
                    incidentId = msgIncidentId,
                    senderName = data.optString("latest_message_user_name"),
                    preview = data.optString("latest_message_preview"),
                )
            }
            // Like lastId, the message counter only grows and advances even when the notification
            // was suppressed.
            if (msgId > lastMsgId) {
                lastMsgId = msgId
                prefs().edit().putInt(KEY_LAST_MSG, lastMsgId).apply()
            }
        } catch (_: Exception) {
            // Any exception, from network, parsing or notifying, triggers exactly one more
            // pollOnce with afterPlainFallback = true and the same retried value; a second failure
            // is dropped until the next tick.
            if (!afterPlainFallback) {
                pollOnce(retried = retried, afterPlainFallback = true)
            }
        }
    }

    /**
     * Does nothing if the lock is already held. The lock is not reference-counted, so one release
     * frees it however many acquires came before, and it is acquired without a timeout until
     * releaseWakeLock.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "redalerta360:watch",
        ).apply { setReferenceCounted(false); acquire() }
    }

    /**
     * release is wrapped because releasing can throw; nulling the field lets a later acquire
     * create a fresh lock.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    /**
     * Resolved through openPrefs on every call, so it switches from the device-protected file to
     * the credential-encrypted one once the latter holds a token.
     */
    private fun prefs(): SharedPreferences = openPrefs(this)

    /**
     * Posts one ongoing, low-priority notification on the watch channel, with tap-to-open and a
     * panic action. Reusing WATCH_ID means repeated calls update that single notification.
     */
    private fun startAsForeground() {
        val open = openApp()
        val panic = panicHold()
        val n = NotificationCompat.Builder(this, CHANNEL_WATCH)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("RedAlerta360")
            .setContentText("Toque para abrir · dos toques o 3 s el icono para pánico")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_dialog_alert, "Pánico", panic)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From Android Q the foreground service type is passed explicitly; the platform requires
        // it to be one declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                WATCH_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(WATCH_ID, n)
        }
    }

    /**
     * The looping alarm starts before the photo download, which can take up to 8 s to connect plus
     * 8 s to read, so the sound is not held back. ALERT_ID means a newer alert replaces the
     * previous one.
     */
    private fun notifyAlert(incidentId: Int, reporterName: String, photoUrl: String) {
        playLoopingAlarm(this)
        // A blank reporter name falls back to a fixed default.
        val name = reporterName.ifBlank { "Vecino" }
        val photo = downloadPhoto(photoUrl)
        val builder = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setContentTitle("Auxilio urgente · $name")
            .setContentText("Alerta activa. Abra RedAlerta360.")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .setFullScreenIntent(openApp(), true)
            .setSound(Uri.parse("android.resource://$packageName/${R.raw.warning}"))
            .setVibrate(longArrayOf(0, 800, 400, 800, 400, 800))
        // The big-picture style is applied only when a photo was decoded. bigLargeIcon(null) hides
        // the large icon in the expanded view so the photo is not shown twice, and the cast
        // selects the Bitmap overload.
        if (photo != null) {
            builder.setLargeIcon(photo)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(photo)
                    .bigLargeIcon(null as Bitmap?)
                    .setBigContentTitle(name),
            )
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ALERT_ID, builder.build())
    }

    /**
     * Posting under CHAT_ID keeps only the latest chat notification; the sound is played
     * separately by playChatSound after posting.
     */
    private fun notifyChat(incidentId: Int, senderName: String, preview: String) {
        val name = senderName.ifBlank { "Miembro" }
        val body = preview.ifBlank { "Nuevo mensaje en el chat de la alerta." }
        val n = NotificationCompat.Builder(this, CHANNEL_CHAT)
            .setContentTitle("Chat alerta #$incidentId · $name")
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(CHAT_ID, n)
        playChatSound(this)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes this share one slot with
     * showPushNotification's intent, so the latest extras win. An explicit mutability flag is
     * required on Android 12 and later.
     */
    private fun openApp(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            action = Intent.ACTION_MAIN
            putExtra("open_app", true)
        }
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Request code 1 gives the panic intent its own slot. NEW_TASK is set because the intent is
     * launched from a notification rather than from an activity.
     */
    private fun panicHold() = PendingIntent.getActivity(
        this,
        1,
        Intent(this, PanicDispatchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            action = Intent.ACTION_VIEW
            putExtra("hold_panic", true)
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Blank URLs return null without a request. A bad URL, a timeout or an HTTP error, where
     * inputStream throws, also yields null, and decodeStream returns null for data that is not an
     * image.
     */
    private fun downloadPhoto(url: String): Bitmap? {
        if (url.isBlank()) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.inputStream.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val PREFS = "ra360_watch"
        /**
         * Fallback base used whenever the configured base is not a public https URL.
         */
        private const val PROD_API = "https://api.alertservice.example/api/v1"

        /**
         * Device-protected storage is readable before the first unlock; it uses the same name,
         * PREFS, but is a separate file from the credential-encrypted one.
         */
        private fun devicePrefs(context: Context): SharedPreferences =
            context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Copia la sesión al almacenamiento protegido del dispositivo, legible antes del primer desbloqueo. */
        fun mirrorSession(context: Context) {
            // Copies only these session keys from the credential-encrypted file. A null string
            // removes the key, and the last message id and open chat are not copied. commit writes
            // synchronously, so the mirror is on disk before callers continue.
            val ce = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            devicePrefs(context).edit()
                .putString(KEY_API, ce.getString(KEY_API, null))
                .putString(KEY_TOKEN, ce.getString(KEY_TOKEN, null))
                .putString(KEY_REFRESH, ce.getString(KEY_REFRESH, null))
                .putString(KEY_FCM, ce.getString(KEY_FCM, null))
                .putInt(KEY_USER, ce.getInt(KEY_USER, 0))
                .putInt(KEY_COMMUNITY, ce.getInt(KEY_COMMUNITY, 0))
                .putInt(KEY_SECTOR, ce.getInt(KEY_SECTOR, 0))
                .putInt(KEY_LAST, ce.getInt(KEY_LAST, 0))
                .commit()
        }

        /** Normaliza la base de la API; si no es una https pública usa la de producción. */
        fun resolvedApiBase(context: Context, raw: String? = null): String {
            val stored = raw
                ?: openPrefs(context).getString(KEY_API, null)
            val trimmed = stored?.trim()?.trimEnd('/') ?: ""
            if (trimmed.startsWith("https://") && !isPrivateApi(trimmed)) {
                return trimmed
            }
            return PROD_API
        }

        /**
         * The host is matched against fixed names and by plain string prefix, so any host starting
         * with "10." counts; a URL that cannot be parsed is treated as private.
         */
        private fun isPrivateApi(base: String): Boolean {
            return try {
                val host = URL(base).host.lowercase()
                host == "localhost" ||
                    host == "127.0.0.1" ||
                    host == "10.0.2.2" ||
                    host.startsWith("192.168.") ||
                    host.startsWith("10.")
            } catch (_: Exception) {
                true
            }
        }

        /**
         * Prefer the encrypted prefs; fall back to Direct Boot storage so the watch
         * can start right after reboot before the user unlocks once.
         */
        fun openPrefs(context: Context): SharedPreferences {
            // Prefers whichever file holds a token, the credential-encrypted one first. Reading
            // that file before the first unlock throws, and the catch returns the device-protected
            // file instead. Writes made through the returned file go only to that file.
            return try {
                val ce = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                if (!ce.getString(KEY_TOKEN, null).isNullOrEmpty()) return ce
                val de = devicePrefs(context)
                if (!de.getString(KEY_TOKEN, null).isNullOrEmpty()) return de
                ce
            } catch (_: Exception) {
                devicePrefs(context)
            }
        }
        /**
         * Key names in the PREFS file; they are public so other components read and write the same
         * entries.
         */
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH = "refresh"
        const val KEY_API = "api"
        const val KEY_COMMUNITY = "community_id"
        const val KEY_SECTOR = "sector_id"
        const val KEY_USER = "user_id"
        const val KEY_LAST = "last_id"
        const val KEY_LAST_MSG = "last_msg_id"
        const val KEY_OPEN_CHAT = "open_chat_incident"
        const val KEY_FCM = "fcm"
        private const val KEY_ALARM_FILE = "file"
        private const val KEY_ALARM_LABEL = "label"
        /**
         * A separate file for the custom tone; clear() never touches it, so the tone survives
         * logout.
         */
        private const val ALARM_PREFS = "ra360_alarm"
        private const val CHANNEL_WATCH = "ra360_watch"
        /**
         * On Android O and later a channel's sound and vibration are fixed once it is created, so
         * changing them needs a different channel id.
         */
        private const val CHANNEL_ALERT = "ra360_alert_v2"
        private const val CHANNEL_CHAT = "ra360_chat"
        /**
         * Fixed ids make each kind of notification replace its own previous one; polled alerts and
         * alert pushes share ALERT_ID.
         */
        private const val WATCH_ID = 3601
        private const val ALERT_ID = 3602
        private const val CHAT_ID = 3603
        private const val INTERVAL_MS = 4_000L

        /**
         * Below Android O channels do not exist. Calling createNotificationChannel again with an
         * existing id does not change its sound or vibration, so repeated calls are harmless.
         */
        fun ensureChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val appContext = context.applicationContext
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_WATCH,
                    "Servicio RedAlerta360",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ALERT,
                    "Alertas de auxilio",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(true)
                    // No initial delay, then 800 ms on and 400 ms off, ending with a third 800 ms
                    // burst; the same pattern is set on alert notifications for devices without
                    // channels.
                    vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
                    // Sonido oficial bajo contenttype sonification + usage alarm
                    setSound(
                        Uri.parse("android.resource://${appContext.packageName}/${R.raw.warning}"),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    // Public visibility shows the full alert content on the lock screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_CHAT,
                    "Chat de alertas",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    enableVibration(true)
                    setSound(
                        Uri.parse("android.resource://${appContext.packageName}/${R.raw.notificacion}"),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                },
            )
        }

        /**
         * Goes through openPrefs, so before the first unlock it finds the token in the mirrored
         * copy.
         */
        fun hasToken(context: Context): Boolean =
            !openPrefs(context).getString(KEY_TOKEN, null).isNullOrEmpty()

        /**
         * Persiste credenciales y registra el token push.
         */
        fun save(
            context: Context,
            apiBase: String,
            token: String,
            refresh: String,
            communityId: Int = 0,
            sectorId: Int = 0,
        ) {
            // The base is normalized before storing. The credential-encrypted file must be
            // committed before mirrorSession, which reads from it, and the push token is
            // registered last, since that needs hasToken to be true.
            val base = resolvedApiBase(context, apiBase)
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_API, base)
                .putString(KEY_TOKEN, token)
                .putString(KEY_REFRESH, refresh)
            // Ids of 0 or less leave any previously stored membership as it was.
            if (communityId > 0) editor.putInt(KEY_COMMUNITY, communityId)
            if (sectorId > 0) editor.putInt(KEY_SECTOR, sectorId)
            editor.commit()
            mirrorSession(context)
            registerPushToken(context)
        }

        /**
         * Written with apply, asynchronously, and only to the credential-encrypted file; writing 0
         * means no chat is open.
         */
        fun setOpenChat(context: Context, incidentId: Int) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_OPEN_CHAT, incidentId)
                .apply()
        }

        /**
         * Non-positive ids are ignored, so an unknown user id never overwrites a known one.
         */
        fun setUserId(context: Context, userId: Int) {
            if (userId <= 0) return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_USER, userId)
                .commit()
            mirrorSession(context)
        }

        fun updateTokens(context: Context, token: String, refresh: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_REFRESH, refresh)
                .commit()
            mirrorSession(context)
        }

        /**
         * Unlike save, zero values are written as given.
         */
        fun saveMembership(context: Context, communityId: Int, sectorId: Int) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_COMMUNITY, communityId)
                .putInt(KEY_SECTOR, sectorId)
                .commit()
            mirrorSession(context)
        }

        /** Tokens de sesión guardados. */
        fun currentTokens(context: Context): Map<String, String> {
            // Missing tokens come back as empty strings, never null.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return mapOf(
                "accessToken" to (prefs.getString(KEY_TOKEN, "") ?: ""),
                "refreshToken" to (prefs.getString(KEY_REFRESH, "") ?: ""),
            )
        }

        /** POST autenticado con refresh una vez si 401. */
        fun httpPost(
            context: Context,
            path: String,
            json: String,
            extra: Map<String, String> = emptyMap(),
            isRetry: Boolean = false,
        ): Pair<Int, String> {
            // Returns the status code and body. A missing token gives a synthetic (401, "") with
            // no request, and any exception gives (0, ""). The token is read from the
            // credential-encrypted file directly, not through openPrefs.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val api = resolvedApiBase(context)
            val token = prefs.getString(KEY_TOKEN, null) ?: return 401 to ""
            return try {
                val url = URL(api.trimEnd('/') + path)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Extra headers are set after the defaults and replace a default with the same
                // name.
                extra.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val text = if (code in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream
                }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
                // One refresh and one retry at most; the retry reads the newly stored token again
                // from preferences.
                if (code == 401 && !isRetry && tryRefresh(context)) {
                    return httpPost(context, path, json, extra, isRetry = true)
                }
                code to text
            } catch (_: Exception) {
                0 to ""
            }
        }

        /**
         * Same contract as httpPost: (status, body), (401, "") without a token, (0, "") on
         * exceptions, and one retry after a successful refresh.
         */
        fun httpGet(context: Context, path: String, isRetry: Boolean = false): Pair<Int, String> {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val api = resolvedApiBase(context)
            val token = prefs.getString(KEY_TOKEN, null) ?: return 401 to ""
            return try {
                val url = URL(api.trimEnd('/') + path)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 12_000
                conn.readTimeout = 12_000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                val code = conn.responseCode
                val text = if (code in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream
                }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
                if (code == 401 && !isRetry && tryRefresh(context)) {
                    return httpGet(context, path, isRetry = true)
                }
                code to text
            } catch (_: Exception) {
                0 to ""
            }
        }

        /**
         * POSTs the refresh token to /auth/refresh without an Authorization header. It succeeds
         * only on a 2xx response whose data object holds both new tokens. These are committed and
         * mirrored so the next request reads them; on any failure the stored tokens are left
         * unchanged.
         */
        fun tryRefresh(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val refresh = prefs.getString(KEY_REFRESH, null) ?: return false
            val api = resolvedApiBase(context)
            return try {
                val url = URL("${api.trimEnd('/')}/auth/refresh")
                val body = JSONObject().put("refresh_token", refresh).toString()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 12_000
                conn.readTimeout = 12_000
                conn.doOutput = true
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val text = if (code in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream
                }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
                if (code !in 200..299) return false
                val data = JSONObject(text).optJSONObject("data") ?: return false
                val access = data.optString("access_token")
                val newRefresh = data.optString("refresh_token")
                // optString returns "" for a missing key, so an absent token fails this check.
                if (access.isNullOrEmpty() || newRefresh.isNullOrEmpty()) return false
                prefs.edit()
                    .putString(KEY_TOKEN, access)
                    .putString(KEY_REFRESH, newRefresh)
                    .commit()
                mirrorSession(context)
                true
            } catch (_: Exception) {
                false
            }
        }

        /**
         * A blank token is ignored. The token is stored even when logged out, so
         * unregisterPushToken can later find it. It is uploaded only while logged in, on a new
         * thread, and the server's reply is ignored.
         */
        fun onFcmToken(context: Context, token: String) {
            if (token.isBlank()) return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FCM, token)
                .apply()
            if (hasToken(context)) {
                Thread {
                    val body = JSONObject()
                        .put("token", token)
                        .put("platform", "android")
                        .toString()
                    httpPost(context, "/devices/push", body)
                }.start()
            }
        }

        /** Sólo inicia el servicio con credenciales guardadas. */
        fun ensureRunning(context: Context) {
            // Without a token nothing starts. Otherwise the normalized API base is rewritten into
            // whichever file openPrefs picked, before the service starts.
            if (!hasToken(context)) return
            val appCtx = context.applicationContext
            val api = resolvedApiBase(appCtx)
            openPrefs(appCtx)
                .edit()
                .putString(KEY_API, api)
                .apply()
            registerPushToken(appCtx)
            val intent = Intent(appCtx, AlertWatchService::class.java)
            // startForegroundService obliges the service to call startForeground soon, which
            // onCreate and onStartCommand both do.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appCtx.startForegroundService(intent)
            } else {
                appCtx.startService(intent)
            }
        }

        /**
         * The token arrives asynchronously in the Firebase task listener and is passed to
         * onFcmToken. An exception from getInstance, for example when Firebase is not initialized,
         * is swallowed.
         */
        fun registerPushToken(context: Context) {
            if (!hasToken(context)) return
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        task.result?.let { onFcmToken(context.applicationContext, it) }
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * The request runs on the calling thread through httpPost, and any failure is silently
         * dropped; without a stored push token it returns at once.
         */
        fun unregisterPushToken(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val fcm = prefs.getString(KEY_FCM, null) ?: return
            try {
                val body = JSONObject().put("token", fcm).toString()
                httpPost(context, "/devices/push/delete", body)
            } catch (_: Exception) {
            }
        }

        /**
         * Rebuilds the same PendingIntent as scheduleWatchdog (request code, receiver and flags)
         * so AlarmManager matches and cancels that alarm.
         */
        fun cancelWatchdog(context: Context) {
            val appCtx = context.applicationContext
            val alarm = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.cancel(
                PendingIntent.getBroadcast(
                    appCtx,
                    77,
                    Intent(appCtx, WatchRestartReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }

        /**
         * Programa un reinicio del servicio en 45 s; si la alarma exacta falla,
         * usa una inexacta.
         */
        fun scheduleWatchdog(context: Context) {
            // Because the same PendingIntent replaces any earlier alarm, each call pushes the
            // restart 45 s forward: a call at time t and another at t+10 s leave a single alarm at
            // t+55 s.
            if (!hasToken(context)) return
            val appCtx = context.applicationContext
            val alarm = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pending = PendingIntent.getBroadcast(
                appCtx,
                77,
                Intent(appCtx, WatchRestartReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val triggerAt = System.currentTimeMillis() + 45_000L
            // Exact alarms can be refused on recent Android without the exact-alarm permission;
            // the SecurityException falls back to an inexact set, which the system may defer while
            // idle.
            try {
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pending,
                )
            } catch (_: Exception) {
                alarm.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        }

        /**
         * The order matters. Sound stops first, then the push token is unregistered while the
         * session token still exists, since httpPost needs it, and only then is the session wiped
         * and the watchdog cancelled.
         */
        fun clear(context: Context) {
            stopAlarm()
            unregisterPushToken(context)
            // Borra la sesión pero conserva los contadores de último visto.
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastId = prefs.getInt(KEY_LAST, 0)
            val lastMsgId = prefs.getInt(KEY_LAST_MSG, 0)
            // In a SharedPreferences editor clear is applied before any put, whatever the call
            // order, so the two counters survive and the next login does not alert again for old
            // incidents.
            prefs.edit().clear().putInt(KEY_LAST, lastId).putInt(KEY_LAST_MSG, lastMsgId).commit()
            devicePrefs(context).edit().clear().commit()
            cancelWatchdog(context)
            // Desactiva el ícono de pánico.
            LauncherMode.setPanicIcon(context, false)
        }

        /**
         * The stored name is resolved inside filesDir; a missing or blank name gives null. Whether
         * the file exists is not checked here.
         */
        fun customAlarmFile(context: Context): File? =
            context.getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ALARM_FILE, null)
                ?.takeIf { it.isNotBlank() }
                ?.let { File(context.filesDir, it) }

        /**
         * A missing or blank label falls back to a fixed default.
         */
        fun customAlarmLabel(context: Context): String =
            context.getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ALARM_LABEL, null)
                ?.takeIf { it.isNotBlank() } ?: "Predeterminado"

        /**
         * Deletes the file and then the preference, after which playLoopingAlarm uses the bundled
         * sound.
         */
        fun clearCustomAlarm(context: Context) {
            customAlarmFile(context)?.delete()
            context.getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE)
                .edit().clear().commit()
        }

        /**
         * Returns the display name used as the label, or null when the stream cannot be opened or
         * the size is out of range. Exceptions from the resolver are not caught here.
         */
        fun saveCustomAlarm(context: Context, uri: Uri): String? {
            val app = context.applicationContext
            val resolver = app.contentResolver
            var label = "alerta"
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) label = it.getString(0) ?: "alerta" }
            // Always the same file, so a new choice overwrites the previous one once it is
            // accepted; the copy goes to a side file first.
            val outFile = File(app.filesDir, "custom_alarm")
            val copy = File(app.filesDir, "custom_alarm.part")
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copy).use { output -> input.copyTo(output) }
            } ?: return null
            // Accepts 1 to 8,000,000 bytes. An empty or larger copy is deleted and null is
            // returned, and the previous tone and preference stay.
            if (copy.length() <= 0 || copy.length() > 8_000_000) {
                copy.delete()
                return null
            }
            // The preference always names custom_alarm, so playback reads the renamed file rather
            // than the .part copy.
            copy.renameTo(outFile)
            app.getSharedPreferences(ALARM_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ALARM_FILE, outFile.name)
                .putString(KEY_ALARM_LABEL, label)
                .commit()
            return label
        }

        /**
         * Volatile because polls on the worker thread and push handling on other threads both
         * reach it; only startAlarm sets it and stopAlarm clears it.
         */
        @Volatile private var alarmPlayer: MediaPlayer? = null
        /**
         * Holds the current one-shot chat sound so a new message can release the previous one.
         */
        @Volatile private var chatPlayer: MediaPlayer? = null

        /**
         * Reproduce en bucle el sonido personalizado (o el predeterminado) con
         * USAGE_ALARM. Se detiene con [stopAlarm].
         */
        @Synchronized
        fun playLoopingAlarm(context: Context) {
            // Stopping first keeps at most one looping alarm playing; with stopAlarm synchronized
            // too, a push and a poll alerting at once can't leave a player that nothing stops.
            stopAlarm()
            // The volume is raised before playback starts.
            val app = context.applicationContext
            raiseAlarmVolume(app)
            // Reading the tone preference can fail before the first unlock; that failure counts as
            // having no custom tone.
            val custom = try { customAlarmFile(app) } catch (_: Exception) { null }
            // If the custom file is missing, empty or fails to play, the bundled warning sound is
            // used, as also before the first unlock, when its preference cannot be read.
            if (custom != null && custom.exists() && custom.length() > 0 && startAlarm(app, custom.absolutePath)) {
                return
            }
            // The result is ignored: if even the bundled sound fails, nothing plays.
            startAlarm(app, null)
        }

        /**
         * Muestra el push con el sonido que corresponde, para que el vecino se entere
         * aun con la app matada.
         */
        fun applyPush(context: Context, data: Map<String, String>) {
            // A missing type becomes "info" and falls to the else branch; an incident id that is
            // missing or not numeric becomes 0.
            ensureChannels(context)
            val type = data["type"] ?: "info"
            val reporter = data["reporter_name"] ?: ""
            val title = data["title"] ?: "RedAlerta360"
            val body = data["body"] ?: ""
            val incidentId = (data["incident_id"] ?: "").toIntOrNull() ?: 0
            // Asegura el servicio de vigilancia aun con la app matada.
            ensureRunning(context)
            when (type) {
                "alert" -> {
                    // The polled route and this push route both post under ALERT_ID, so only one
                    // alert notification remains.
                    playLoopingAlarm(context)
                    showPushNotification(context, CHANNEL_ALERT, "Auxilio urgente · ${reporter.ifBlank { "Vecino" }}",
                        "Alerta activa. Abra RedAlerta360.", alarm = true, imageUrl = null)
                }
                "chat" -> {
                    playChatSound(context)
                    showPushNotification(context, CHANNEL_CHAT, "Chat alerta #$incidentId · ${reporter.ifBlank { "Miembro" }}",
                        body.ifBlank { "Nuevo mensaje" }, alarm = false, imageUrl = null)
                }
                "false_alarm" -> {
                    // falsa alarma mata el sonido si sigue vivo.
                    stopAlarm()
                    // False-alarm and other pushes use the chat channel with the title and body as
                    // sent.
                    showPushNotification(context, CHANNEL_CHAT, title, body, alarm = false, imageUrl = null)
                }
                else -> showPushNotification(
                    context, CHANNEL_CHAT, title, body,
                    alarm = false, imageUrl = null,
                )
            }
        }

        private fun showPushNotification(
            context: Context,
            channel: String,
            title: String,
            body: String,
            alarm: Boolean,
            imageUrl: String?,
        ) {
            // applyPush always passes imageUrl = null, so the download branch is only reached from
            // other callers. The tap intent shares request code 0 with openApp.
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                action = Intent.ACTION_MAIN
                putExtra("open_app", true)
            }
            val open = PendingIntent.getActivity(
                appCtx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = NotificationCompat.Builder(appCtx, channel)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(
                    if (alarm) android.R.drawable.ic_dialog_alert
                    else android.R.drawable.ic_dialog_email,
                )
                .setPriority(
                    if (alarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH,
                )
                .setCategory(
                    if (alarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE,
                )
                .setAutoCancel(true)
                .setContentIntent(open)
            // Only alarms get the full-screen intent and the explicit vibration; on Android O and
            // later the channel's own settings decide the vibration.
            if (alarm) {
                builder.setFullScreenIntent(open, true)
                builder.setVibrate(longArrayOf(0, 800, 400, 800, 400, 800))
            }
            // The image is fetched on the caller's thread with 4 s timeouts; a failure leaves the
            // notification without a large icon.
            if (!imageUrl.isNullOrBlank()) {
                try {
                    val conn = URL(imageUrl).openConnection() as HttpURLConnection
                    conn.connectTimeout = 4_000
                    conn.readTimeout = 4_000
                    conn.inputStream.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }?.let { builder.setLargeIcon(it) }
                } catch (_: Exception) {
                }
            }
            val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(if (alarm) ALERT_ID else CHAT_ID, builder.build())
        }

        /**
         * Raises the alarm stream to 85% of its maximum, at least 1, and never lowers it. With a
         * maximum of 7 the target is 5: a current volume of 3 becomes 5, while 6 stays. Flag 0
         * shows no volume UI, and any exception leaves the volume as it is.
         */
        private fun raiseAlarmVolume(context: Context) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                val target = (max * 0.85f).toInt().coerceAtLeast(1)
                val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
                if (current < target) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Requests transient audio focus, ignoring the result. It then plays the file at path, or
         * the bundled sound when path is null, in a loop. alarmPlayer is set only after start
         * succeeds; on failure the player is released and false returned, so the caller can fall
         * back.
         */
        private fun startAlarm(context: Context, path: String?): Boolean {
            var player: MediaPlayer? = null
            return try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    am.requestAudioFocus(
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build(),
                            )
                            .build(),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                }
                player = MediaPlayer()
                if (path != null) {
                    player.setDataSource(path)
                } else {
                    // openRawResourceFd returns null for a compressed resource, which makes this
                    // attempt return false.
                    val afd = context.resources.openRawResourceFd(R.raw.warning) ?: return false
                    player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The descriptor can be closed once setDataSource has taken it.
                    afd.close()
                }
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                // The player holds its own partial wake lock while playing, independent of the
                // service's lock.
                player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                player.isLooping = true
                player.setVolume(1f, 1f)
                player.prepare()
                player.start()
                alarmPlayer = player
                true
            } catch (_: Exception) {
                try { player?.release() } catch (_: Exception) {}
                alarmPlayer = null
                false
            }
        }

        /**
         * Releases any earlier chat sound so only one plays. MediaPlayer.create returns null on
         * failure, and then nothing plays. The completion listener clears the field only while it
         * still points to that player, so a newer sound is not dropped.
         */
        fun playChatSound(context: Context) {
            try {
                try { chatPlayer?.release() } catch (_: Exception) {}
                chatPlayer = null
                val mp = MediaPlayer.create(context.applicationContext, R.raw.notificacion)
                    ?: return
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                mp.isLooping = false
                mp.setVolume(1f, 1f)
                mp.setOnCompletionListener { player ->
                    try { player.release() } catch (_: Exception) {}
                    if (chatPlayer === player) chatPlayer = null
                }
                mp.start()
                chatPlayer = mp
            } catch (_: Exception) {
            }
        }

        /** Detiene y suelta el tono de alerta. */
        @Synchronized
        fun stopAlarm() {
            // stop and release can throw when the player is in an invalid state; the field is
            // nulled either way. Being synchronized with playLoopingAlarm, this never runs halfway
            // through starting a new alarm.
            try {
                alarmPlayer?.stop(); alarmPlayer?.release()
            } catch (_: Exception) {
            }
            alarmPlayer = null
        }

    }
}
