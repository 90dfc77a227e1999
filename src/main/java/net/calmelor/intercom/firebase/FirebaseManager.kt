/*
 * Wraps Firebase setup: init registers the FirebaseApp with the application instance, and
 * pushTokenTask returns a task that resolves to the instance ID result.
 */
package net.calmelor.intercom.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.main.MainActivity

object FirebaseManager {

	private val TAG = MainActivity::class.java.simpleName

	private val firebaseInstanceId: FirebaseInstanceId get() = FirebaseInstanceId.getInstance()


	@Synchronized
	fun init() {
		// Throws if MainApplication.instance is still null.
		FirebaseApp.initializeApp(MainApplication.instance!!)
	}

	@JvmStatic
	val pushTokenTask: Task<InstanceIdResult>
		get() = firebaseInstanceId.instanceId

}
