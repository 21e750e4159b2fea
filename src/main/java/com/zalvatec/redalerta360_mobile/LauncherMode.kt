package com.zalvatec.redalerta360_mobile

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherMode {
    /** The manifest's activity-alias that opens PanicDispatchActivity from the launcher. */
    const val PANIC_ALIAS = "com.zalvatec.redalerta360_mobile.PanicLauncher"

    /** Muestra u oculta el ícono de pánico sin matar la app. */
    fun setPanicIcon(context: Context, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, PANIC_ALIAS),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
