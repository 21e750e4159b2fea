package com.zalvatec.redalerta360_mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Hands new push tokens and push messages to the watch layer. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        AlertWatchService.onFcmToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        AlertWatchService.applyPush(applicationContext, message.data)
    }
}
