/*
 * Checks the session storage and HTTP helpers of AlertWatchService. It covers which base URLs save
 * keeps, and the device-protected copy that is read when credential storage is empty. It also
 * covers the bearer and extra headers on httpGet and httpPost, the single refresh of an expired
 * token, and what clear removes and keeps on logout.
 */
package com.zalvatec.redalerta360_mobile

import android.app.AlarmManager
import android.content.ComponentName
import android.content.pm.PackageManager
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_API
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_COMMUNITY
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_LAST
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_LAST_MSG
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_SECTOR
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_TOKEN
import com.zalvatec.redalerta360_mobile.AlertWatchService.Companion.KEY_USER
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionTest : WatchTest() {
    /**
     * Base expected after save is given a base it does not keep.
     */
    private val prod = "https://api.alertservice.example/api/v1"

    @Test
    fun sessionIsStoredWithAPublicHttpsBaseAndMirroredForDirectBoot() {
        // A plain-http base is replaced by prod.
        AlertWatchService.save(app, "http://${stub.origin.removePrefix("https://")}/api/v1", "t1", "r1", 3, 4)
        assertEquals(prod, prefs().getString(KEY_API, null))
        // A private-range https address is replaced as well, and the community 3 from the first
        // save survives a save without ids.
        AlertWatchService.save(app, "https://192.168.1.10/api/v1", "t1", "r1")
        assertEquals(prod, prefs().getString(KEY_API, null))
        assertEquals(3, prefs().getInt(KEY_COMMUNITY, 0))
        // A public https base is kept with its trailing slash dropped.
        AlertWatchService.save(app, stub.baseUrl + "/", "t1", "r1")
        assertEquals(stub.baseUrl, prefs().getString(KEY_API, null))

        // The later setUserId(0) does not overwrite 7, as the mirrored copy below shows.
        AlertWatchService.setUserId(app, 7)
        AlertWatchService.setUserId(app, 0)
        AlertWatchService.updateTokens(app, "t2", "r2")
        AlertWatchService.saveMembership(app, 5, 6)
        // currentTokens reports the pair from updateTokens under these two keys.
        assertEquals(mapOf("accessToken" to "t2", "refreshToken" to "r2"), AlertWatchService.currentTokens(app))

        // Before the first unlock credential storage reads empty; the device-protected copy answers.
        prefs().edit().clear().commit()
        // With credential prefs cleared, openPrefs returns the device-protected copy, which holds
        // the latest token, user, membership and base.
        val early = AlertWatchService.openPrefs(app)
        assertEquals("t2", early.getString(KEY_TOKEN, null))
        assertEquals(7, early.getInt(KEY_USER, 0))
        assertEquals(5, early.getInt(KEY_COMMUNITY, 0))
        assertEquals(6, early.getInt(KEY_SECTOR, 0))
        assertEquals(stub.baseUrl, early.getString(KEY_API, null))
    }

    @Test
    fun httpGetAndPostSendTheTokenAndExtraHeadersAndReturnCodeAndBody() {
        val (token, _) = signInAna()
        // Returns the status code and raw body; with no incidents yet, latest_id is 0.
        val (code, body) = AlertWatchService.httpGet(app, "/incidents/watch?community_id=1")
        assertEquals(200, code)
        assertEquals(0, JSONObject(body).getJSONObject("data").getInt("latest_id"))
        assertEquals("Bearer $token", stub.takeRequest().headers["Authorization"])

        val posted = AlertWatchService.httpPost(app, "/incidents", """{"community_id":0}""", mapOf("X-Client" to "watch"))
        // A 422 answer comes back as its code and raw body instead of failing.
        assertEquals(422 to """{"message":"community_id is required"}""", posted)
        val request = stub.takeRequest()
        // Extra headers are sent alongside the bearer token.
        assertEquals("watch", request.headers["X-Client"])
        assertEquals("Bearer $token", request.headers["Authorization"])
    }

    @Test
    fun httpCallsRefreshAnExpiredTokenOnceAndARefusedRefreshKeepsTheOldTokens() {
        // The sign-in token is already expired, but the one issued by refresh lives an hour, so
        // the 200 shows a refresh followed by a retry.
        stub.accessTtlMs = 0
        signInAna()
        stub.accessTtlMs = 3_600_000
        assertEquals(200, AlertWatchService.httpGet(app, "/incidents/watch").first)

        stub.accessTtlMs = 0
        signInAna()
        stub.accessTtlMs = 3_600_000
        // The same holds for POST, which retries and gets 201.
        assertEquals(201, AlertWatchService.httpPost(app, "/incidents", """{"community_id":1,"sector_id":2}""").first)

        // The server knows neither token, so the refresh is refused, the call returns 401 and the
        // stored pair stays as it was.
        AlertWatchService.updateTokens(app, "dead-token", "dead-refresh")
        assertEquals(401, AlertWatchService.httpGet(app, "/incidents/watch").first)
        assertEquals(
            mapOf("accessToken" to "dead-token", "refreshToken" to "dead-refresh"),
            AlertWatchService.currentTokens(app),
        )
    }

    @Test
    fun logoutDeletesThePushTokenAndClearsTheSessionButKeepsTheLastIds() {
        signInAna()
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-ana")
        waitUntil { stub.pushTokens["fcm-ana"] == ana.id }
        // Last-seen ids that must outlive logout.
        prefs().edit().putInt(KEY_LAST, 9).putInt(KEY_LAST_MSG, 4).commit()
        // Watchdog, panic icon and alarm are set up so the test can show that clear undoes each
        // one.
        AlertWatchService.scheduleWatchdog(app)
        LauncherMode.setPanicIcon(app, true)
        AlertWatchService.playLoopingAlarm(app)

        // clear deletes the push token on the server, drops the access token, cancels the watchdog
        // alarm, disables the panic alias and stops the alarm, but keeps KEY_LAST and
        // KEY_LAST_MSG.
        AlertWatchService.clear(app)
        assertTrue(stub.pushTokens.isEmpty())
        assertNull(prefs().getString(KEY_TOKEN, null))
        assertEquals(9, prefs().getInt(KEY_LAST, 0))
        assertEquals(4, prefs().getInt(KEY_LAST_MSG, 0))
        assertFalse(AlertWatchService.hasToken(app))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.isEmpty())
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, LauncherMode.PANIC_ALIAS)),
        )
        assertNull(player("alarmPlayer"))
    }
}
