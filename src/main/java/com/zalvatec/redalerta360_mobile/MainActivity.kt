package com.zalvatec.redalerta360_mobile

import android.app.Activity
import android.os.Bundle

/** Inicio de la app y destino de las notificaciones ("open_app"): arranca la vigilancia. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertWatchService.ensureRunning(this)
    }
}
