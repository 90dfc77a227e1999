package net.calmelor.intercom.firebase

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.calmelor.voiplib.VoipLib

class MyFirebaseMessagingService : FirebaseMessagingService() {

	companion object {
		private val TAG = FirebaseMessagingService::class.java.simpleName
	}

	override fun onNewToken(token: String) {
		Log.d(TAG, "Refreshed token: $token")
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {

		// All message data becomes Intent extras for VoipLib. A message with no extras is dropped;
		// one with the background-mode key "isEnable" is a settings push, any other a call push.
		val intent = remoteMessage.toIntent()

		val pushExtra = intent.extras

		if (pushExtra != null) {
			if (pushExtra.containsKey("isEnable")) VoipLib.handleBackgroundPush(pushExtra) else VoipLib.handleVoipPush(pushExtra)
		}

	}

}
