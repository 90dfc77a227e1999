/*
 * Base fragment for call screens that talks to the call service both ways. Commands go out as
 * action-only intents through VoipManager.sendAction, and status comes back through a
 * VoipStatusReceiver registered with LocalBroadcastManager for the service's action. The receiver
 * and this fragment's listener role are set in onCreate and removed in onDestroy, so status
 * callbacks arrive only in that span. Each onStart requests the call status, so the screen
 * refreshes whenever it becomes visible.
 */
package net.calmelor.voiplib.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.SurfaceView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.VoipPhotoLoader
import net.calmelor.voiplib.receivers.VoipStatusReceiver
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.service.VoipService

abstract class VoipCallFragment : Fragment(), VoipStatusReceiver.OnReceiveListener {
    private val mVoipStatusReceiver: VoipStatusReceiver = VoipStatusReceiver()

    /**
     * Created in onAttach, which runs before onCreate, so it is ready before any later lifecycle
     * callback uses it.
     */
    lateinit var voipPhotoLoader: VoipPhotoLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val lbm = LocalBroadcastManager.getInstance(requireContext())

        val intentFilter = IntentFilter().apply {
            addAction("com.calmelor.voip.VoipService")
        }

        lbm.registerReceiver(mVoipStatusReceiver, intentFilter)
        mVoipStatusReceiver.registerReceiveListener(this)
    }

    /**
     * The returned intent is the same object that was sent, so callers can inspect the action they
     * dispatched.
     */
    fun sendCallAction(callAction: String): Intent {
        val intent = Intent().apply {
            action = callAction
        }
        VoipManager.sendAction(intent)
        return intent
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        voipPhotoLoader = VoipPhotoLoader(requireContext())
    }

    override fun onStart() {
        super.onStart()
        sendCallAction("com.calmelor.voip.STATUS_CALL")
    }

    override fun onDestroy() {
        super.onDestroy()

        mVoipStatusReceiver.unregisterReceiveListener()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mVoipStatusReceiver)
    }

    fun changeVolumeMode(activated: Boolean) {
        VoipService.instance()?.changeVolumeMode(activated)
    }

    fun finishCall() {
        sendCallAction("com.calmelor.voip.END_CALL")
        VoipLib.logger.onFinishCallFragment()
        activity?.finish()
    }

    /**
     * Rejects a call by sending the busy action and then closes the host activity; acceptCall
     * keeps the screen open instead.
     */
    fun denyCall() {
        sendCallAction("com.calmelor.voip.BUSY_CALL")
        VoipLib.logger.onDenyCallFragment()
        activity?.finish()
    }

    fun acceptCall() {
        sendCallAction("com.calmelor.voip.ANSWER_CALL")
        VoipLib.logger.onAcceptCallFragment()
    }

    fun setVideo(videoView: SurfaceView) = VoipManager.setVideo(videoView)

    fun getImageUri(): String? = VoipManager.currentCall?.imageUri
}
