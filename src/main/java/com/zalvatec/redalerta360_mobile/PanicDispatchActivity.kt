package com.zalvatec.redalerta360_mobile

import android.app.Activity
import android.os.Bundle
import org.json.JSONObject

/**
 * Opened by the watch notification's "Pánico" action and the panic launcher icon. Posts the panic
 * alert for the stored community and sector and closes without showing anything.
 */
class PanicDispatchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext
        val prefs = AlertWatchService.openPrefs(app)
        val body = JSONObject()
            .put("community_id", prefs.getInt(AlertWatchService.KEY_COMMUNITY, 0))
            .put("sector_id", prefs.getInt(AlertWatchService.KEY_SECTOR, 0))
            .toString()
        // httpPost blocks, so it runs off the main thread and outlives this activity.
        Thread { AlertWatchService.httpPost(app, "/incidents", body) }.start()
        finish()
    }
}
