/*
 * Turns VoipManager call events and user taps into call-screen updates and VoIP service actions.
 * Call-state callbacks update the view and title from VoipManager.currentCall. Accept, deny and
 * finish send action strings, and deny and finish also leave the screen. openEntrance opens the
 * door by an intent through VoipManager when there is an active call, or by a relay request over
 * TdApi for a current call. Most handlers do nothing once the view reports it is no longer active.
 */
package net.calmelor.intercom.call

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.utils.trackPlatformAction
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.service.VoipManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CallPresenter(view: CallContract.View) : CallContract.Presenter {
    private val mView: CallContract.View
    /**
     * Set only by onCallConnected and never cleared. It only selects which analytics label a door
     * opening records.
     */
    private var isCallConnected: Boolean = false

    init {
        this.mView = view
        // Gives the view its callback target, so the view can be used only after this constructor
        // has run.
        this.mView.setPresenter(this)
    }

    override fun start() {

    }

    override fun onCallIncoming() {
        if (mView.isActive()) {
            Log.d("TEST_CALLS", "onCallIncoming")

            val call = VoipManager.currentCall

            mView.setCallIncoming()
            mView.setSnapshot()

            // The title is left unchanged when the call has no address.
            if (call?.address != null) {
                mView.setTitle(call.address!!)
            }
        }
    }

    override fun onCallConnected() {
        if (mView.isActive()) {
            isCallConnected = true

            mView.setCallConnected()

            val call = VoipManager.currentCall

            if (call != null && call.address != null) {
                mView.setTitle(call.address!!)
            }
        }
    }

    override fun onCallReleased() {
        if (mView.isActive()) {
            mView.setCallReleased()
        }
    }

    override fun onCallOutgoing() {
        if (mView.isActive()) {
            mView.setCallOutgoing()
        }
    }

    /**
     * Looks up the entrance by the call's number. The view changes only when a 200 response says
     * the open button is denied with reason PAYMENT. Other reasons, other status codes and
     * failures leave the button as it is.
     */
    override fun checkButtonPermission() {
        if (!mView.isActive()) return

        val call = VoipManager.currentCall

        if (call != null) {
            val mac = call.number

            if (mac != null) {
                TdApi.exec().getEntranceByMac(mac).enqueue(object : Callback<Entrances> {
                    override fun onResponse(call: retrofit2.Call<Entrances>, response: Response<Entrances>) {
                        // The reply may arrive after the screen has gone, so activity is checked
                        // again here.
                        if (!mView.isActive()) return

                        if (response.isSuccessful && response.code() == 200) {

                            val entrances = response.body() ?: throw NullPointerException()

                            if (!entrances.OPEN_BUTTON.ACCESS) {
                                if (entrances.OPEN_BUTTON.REASON == "PAYMENT") {
                                    mView.enableBtnBan()
                                }
                            }
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<Entrances>, t: Throwable) {

                    }
                })
            }
        }
    }

    override fun onSingleClick() {
        mView.showZoomMessage()
    }

    override fun onDoubleClick() {
        mView.setZoomLevel()
    }

    override fun acceptCall() {
        mView.notifyVoipService("com.calmelor.voip.ANSWER_CALL")
    }

    /**
     * Cancels view tasks before sending the busy action, then leaves for the main screen.
     */
    override fun denyCall() {
        mView.cancelTasks()
        mView.notifyVoipService("com.calmelor.voip.BUSY_CALL")
        openMainScreen()
    }

    /**
     * Same order as denyCall, but sends the end-call action.
     */
    override fun finishCall() {
        mView.cancelTasks()
        mView.notifyVoipService("com.calmelor.voip.END_CALL")
        openMainScreen()
    }

    override fun requestPermission() {
        if (mView.isActive()) {
            mView.showRequestPermission()
        }
    }

    override fun openEntrance() {
        if (mView.isActive()) {

            mView.setEntranceOpenProcessing()

            // With an active call, the opening goes to VoipManager as an intent and success is
            // shown at once, without waiting for any reply.
            if (VoipManager.hasActiveCall) {

                VoipManager.sendAction(Intent("com.calmelor.voip.OPEN_FROM_CALL"))
                sendActionOpenEntrance(isCallConnected)

                mView.setEntranceOpenSuccess()
            } else if (VoipManager.hasCurrentCall && VoipManager.currentCall != null) {

                // The condition above has already checked currentCall for null.
                val call = VoipManager.currentCall ?: throw NullPointerException()

                val mac = call.mac

                // With an empty mac, no request is sent.
                if (!TextUtils.isEmpty(mac)) {
                    TdApi.exec().openDeviceRelay(mac, 1).enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: retrofit2.Call<ResponseBody>, response: Response<ResponseBody>) {
                            // Only 204 counts as opened. For example, a 200 response still shows
                            // the opening error.
                            if (response.isSuccessful && response.code() == 204) {
                                mView.setEntranceOpenSuccess()
                                sendActionOpenEntrance(isCallConnected)
                            } else {
                                mView.setEntranceOpenError()
                                mView.showOpeningError()
                            }
                        }

                        override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                            mView.setEntranceOpenError()
                            mView.showOpeningError()
                        }
                    })
                }
            } else {
                // No call to open the door for: the button shows the error and resets.
                mView.setEntranceOpenError()
                mView.showOpeningError()
            }
        }
    }

    private fun sendActionOpenEntrance(isCallConnected: Boolean) {
        // For example, opening the door before accepting records "open the door remote without
        // accept call".
        if (isCallConnected) {
            trackPlatformAction("call", "open the door remote")
        } else {
            trackPlatformAction("call", "open the door remote without accept call")
        }
    }

    override fun openMainScreen() {
        // On Google TV, the call screen is only hidden and no activity is started.
        if (Utils.isGoogleTV()) {
            mView.hideScreen()
        } else {
            val startActivityIntent = Intent(
                    MainApplication.instance.applicationContext,
                    MainActivity::class.java)
            startActivityIntent.action = Intent.ACTION_VIEW
            // NEW_TASK is required because the intent starts from the application context.
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)

            MainApplication.instance.startActivity(startActivityIntent)
            mView.hideScreen()
        }
    }

    override fun startReminder() {
        // The reminder is shown only while VoipManager still has a call.
        if (VoipManager.hasCurrentCall || VoipManager.hasActiveCall) {
            VoipManager.handleAction("SHOW_REMINDER_NOTIFICATION")
        }
    }

    override fun stopNotifications() {
        VoipManager.handleAction("CLEAR_NOTIFICATIONS")
    }

    override fun vibrate() {
        Utils.vibrate(500)
    }

    override fun onPhotoLoadError() {
        if (mView.isActive()) {
            mView.showPhotoLoadError()
        }
    }

    /**
     * A loaded snapshot clears both the loading indicator and any earlier loading error.
     */
    override fun onSnapshotLoadSuccess() {
        if (mView.isActive()) {
            mView.hideLoading()
            mView.hideLoadingError()
        }
    }

    override fun onSnapshotLoadFailed() {
        if (mView.isActive()) {
            mView.showLoadingError()
        }
    }

    override fun switchMediaState(ready: Boolean) {
        if (mView.isActive()) {
            if (ready) {
                // A failure while switching to video ends the call and leaves the screen, rather
                // than leaving a broken view.
                try {
                    mView.setVideo()
                    mView.showVideo()
                } catch (e: Exception) {
                    finishCall()
                }

            } else {
                mView.setPhoto()
                mView.showPhoto()
            }
        }
    }

    override fun onCallLoad() {
        if (mView.isActive()) {
            mView.showCallLoad()
        }
    }

    companion object {

        private val TAG = CallPresenter::class.java.simpleName
    }
}
