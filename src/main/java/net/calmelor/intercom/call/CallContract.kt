/*
 * Declares the two sides of the call screen. View lists what the screen can display: call state,
 * photo or video, loading and error states, zoom, and the door-open button state. Presenter lists
 * the taps and call events that drive it. CallPresenter implements Presenter and receives a View,
 * then hands itself back through setPresenter from BaseView.
 */
package net.calmelor.intercom.call

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

interface CallContract {

    interface View : BaseView<Presenter> {

        fun setTitle(address: String)

        fun setPhoto()

        fun setVideo()

        fun setZoomLevel()

        fun setCallIncoming()

        fun setCallConnected()

        fun setCallReleased()

        fun setCallOutgoing()

        /**
         * Receives a VoIP action string, such as the answer, busy or end-call actions the
         * presenter sends.
         */
        fun notifyVoipService(action: String)

        fun showVideo()

        fun showPhoto()

        fun showLoading()

        fun hideLoading()

        fun showLoadingError()

        fun hideLoadingError()

        fun showPhotoLoadError()

        /**
         * The presenter checks this before most view updates and ignores events once it returns
         * false.
         */
        fun isActive(): Boolean

        fun showZoomMessage()

        fun cancelTasks()

        fun hideScreen()

        fun showRequestPermission()

        fun showOpeningError()

        fun showCallLoad()

        fun setSnapshot()

        fun setEntranceOpenSuccess()

        fun setEntranceOpenProcessing()

        fun setEntranceOpenError()

        fun showPermissionError()

        /**
         * Used only when the door button is refused with the reason PAYMENT.
         */
        fun enableBtnBan()
    }

    interface Presenter : BasePresenter {

        fun onPhotoLoadError()

        fun onSnapshotLoadFailed()

        fun onSnapshotLoadSuccess()

        fun onSingleClick()

        fun onDoubleClick()

        /**
         * True switches to live video and false to the photo. If the switch to video throws, the
         * presenter ends the call.
         */
        fun switchMediaState(ready: Boolean)

        fun acceptCall()

        fun denyCall()

        fun finishCall()

        fun openEntrance()

        fun requestPermission()

        fun openMainScreen()

        fun onCallReleased()

        fun onCallIncoming()

        fun onCallLoad()

        fun onCallConnected()

        fun startReminder()

        fun onCallOutgoing()

        fun stopNotifications()

        fun vibrate()

        fun checkButtonPermission()
    }
}
