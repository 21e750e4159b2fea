package com.zalvatec.redalerta360_mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the watchdog alarm and boot, and restarts the watch while a session exists. */
class WatchRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AlertWatchService.ensureRunning(context)
    }
}
