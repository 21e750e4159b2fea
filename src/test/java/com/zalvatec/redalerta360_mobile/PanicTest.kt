/*
 * Covers the panic path end to end. Opening PanicDispatchActivity posts an incident with the
 * stored community and sector and finishes at once. A watch signed in to another account on the
 * same device then raises the alert. A second test checks that setPanicIcon toggles the launcher
 * alias.
 */
package com.zalvatec.redalerta360_mobile

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.AlertApiStub

class PanicTest : WatchTest() {
    @Test
    fun panicPostsTheStoredCommunityAndSectorAndAnotherMembersWatchAlerts() {
        // An earlier incident by the other member gets id 1, so the panic incident becomes id 2.
        val seen = stub.addIncident(beto)
        signInAna()
        val activity = Robolectric.buildActivity(PanicDispatchActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        // The post runs on its own thread, so the test waits for the stub to record it.
        waitUntil { stub.incidents.size == 2 }
        // Id 2, with community 1 and sector 2 as signInAna stored them.
        assertEquals(AlertApiStub.Incident(2, ana.id, 1, 2), stub.incidents.last())

        // The device now is Beto's, whose watch had already seen the earlier incident.
        val (token, refresh) = stub.signIn(beto)
        AlertWatchService.save(app, stub.baseUrl, token, refresh)
        AlertWatchService.setUserId(app, beto.id)
        // Marking the first incident as seen makes the watch treat the panic incident as new, not
        // as its baseline.
        prefs().edit().putInt(AlertWatchService.KEY_LAST, seen.id).commit()
        AlertWatchService.ensureRunning(app)
        pollUntil { title(3602) == "Auxilio urgente · Ana" }
    }

    @Test
    fun panicIconFollowsSetPanicIcon() {
        val alias = ComponentName(app, LauncherMode.PANIC_ALIAS)
        LauncherMode.setPanicIcon(app, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        LauncherMode.setPanicIcon(app, false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
    }
}
