/*
 * Drives a lock button that asks the server to open an entrance and shows the outcome. A click
 * enqueues an open request, then posts the processing look, which disables the button. The
 * Retrofit callback reports success or failure to an inner listener, which shows a toast, plays a
 * sound on success, records an analytics action and starts a timer. After 3000 ms the timer task
 * restores the default look and re-enables the button. Every visual change goes through
 * updateButtonState, and the constructor fixes the big or small drawable set.
 */
package net.calmelor.intercom

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.util.Timer
import java.util.TimerTask
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.utils.Utils
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpenButton {
    private val mContext: Context
    private val mImageButton: ImageButton
    private val mEntranceUID: String
    private val mIsBig: Boolean
    /**
     * Holds the HTTP code of the last unsuccessful response and is shown in the error toast. A
     * network failure does not set it, so that toast shows the previous value, normally 0 after a
     * reset.
     */
    private var mErrorCode = 0
    /**
     * Drawable resource ids, filled by the primary constructor from either the big or the small
     * set.
     */
    private var image = 0
    private var imageUnlock = 0
    private var defaultCorners = 0
    private var errorCorners = 0
    private var successCorners = 0
    private var processingCorners = 0
    /**
     * Stays null when the four-argument constructor is used, and then every callback result is
     * delivered.
     */
    private var parent: Fragment? = null
    private var isBlocked: Boolean = false

    constructor(
        context: Context,
        imageButton: ImageButton,
        entranceUID: String,
        isBig: Boolean
    ) {
        mContext = context
        mImageButton = imageButton
        mEntranceUID = entranceUID
        mIsBig = isBig

        mImageButton.setOnClickListener(OpenButtonClickListener())
        if (mIsBig) {
            image = R.drawable.lock_outline_big
            imageUnlock = R.drawable.lock_outline_big_open
            defaultCorners = R.drawable.open_button_big_default_with_shadow
            errorCorners = R.drawable.open_button_big_error_with_shadow
            successCorners = R.drawable.open_button_big_success_with_shadow
            processingCorners = R.drawable.open_button_big_processing_with_shadow
        } else {
            image = R.drawable.lock_outline
            imageUnlock = R.drawable.lock_outline_open
            defaultCorners = R.drawable.open_button_with_shadow
            errorCorners = R.drawable.open_button_error_with_shadow
            successCorners = R.drawable.open_button_success_with_shadow
            processingCorners = R.drawable.open_button_processing_with_shadow
        }
        if (isBlocked) {
            mImageButton.setEnabled(false)
            mImageButton.setBackgroundResource(processingCorners)
        }
    }

    constructor(
        context: Context,
        imageButton: ImageButton,
        entranceUID: String,
        isBig: Boolean,
        parent: Fragment,
        isBlocked: Boolean
    ) : this(context, imageButton, entranceUID, isBig) {
        // The primary constructor has already run, so processingCorners is set before the blocked
        // look uses it. A blocked button stays disabled, because only a finished press schedules
        // DEFAULT_STATE.
        this.parent = parent
        this.isBlocked = isBlocked
        if (isBlocked) {
            mImageButton.setEnabled(false)
            mImageButton.setBackgroundResource(processingCorners)
        }
    }

    interface OpenButtonInterface {
        fun onOpenButton(success: Boolean)
    }

    private fun updateButtonState(state: Int) {
        // Callers include the Timer thread, so the view changes are posted to the main looper. A
        // new Handler is made on each call.
        val handler = Handler(mContext.mainLooper)
        handler.post(object : Runnable {
            override fun run() {
                if (state == DEFAULT_STATE) {
                    mImageButton.isEnabled = true
                    mImageButton.setBackgroundResource(defaultCorners)
                    mImageButton.setImageResource(image)
                    mErrorCode = 0
                } else if (state == OPEN_STATE) {
                    mImageButton.setBackgroundResource(successCorners)
                    mImageButton.setImageResource(imageUnlock)
                } else if (state == ERROR_STATE) {
                    mImageButton.setBackgroundResource(errorCorners)
                } else if (state == PROCESSING_STATE) {
                    mImageButton.isEnabled = false
                    mImageButton.setBackgroundResource(processingCorners)
                }
            }
        })
    }

    private fun onPressButton(onOpen: OpenButtonInterface) {
        val openEntrance = TdApi.exec().openEntrance(mEntranceUID)
        openEntrance.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Results are dropped once the parent fragment is no longer added, except on
                // Google TV.
                if (!Utils.isGoogleTV()
                    && parent != null
                    && !parent!!.isAdded
                ) return

                // Only 204 counts as opened. A 200 is successful but takes the failure branch and
                // stores 200 in mErrorCode.
                if (response.isSuccessful && response.code() == 204)
                    onOpen.onOpenButton(true)
                else {
                    mErrorCode = response.code()
                    onOpen.onOpenButton(false)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (!Utils.isGoogleTV()
                    && parent != null
                    && !parent!!.isAdded
                ) return

                onOpen.onOpenButton(false)
            }
        })
    }

    private inner class OnOpenButtonInterface : OpenButtonInterface {
        override fun onOpenButton(success: Boolean) {
            if (success) {
                Utils.vibrate(500)
                SoundModule().play("domofon_open")
                Toast.makeText(
                    mContext,
                    mContext.getString(R.string.entrances_list_open_success),
                    Toast.LENGTH_SHORT
                ).show()
                updateButtonState(OPEN_STATE)
            } else {
                Toast.makeText(
                    mContext,
                    mContext.getString(
                        R.string.entrances_list_open_error,
                        mErrorCode.toString()
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                updateButtonState(ERROR_STATE)
            }
            // Recorded for both outcomes under the same category, with the result as the label.
            AppAnalyticTracker.instance(MainApplication.instance).trackAction(
                "entrance", if (success) "open success" else "open fail"
            )
            // Each press starts a new Timer thread to restore the default state after 3000 ms. The
            // task then cancels its Timer, which ends the thread.
            val timer = Timer()
            timer.schedule(ReturnButtonToDefaultTask(timer), 3000)
        }
    }

    private inner class OpenButtonClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // A fresh listener is made for each click. The request is enqueued before the
            // processing state is posted.
            val onOpen = OnOpenButtonInterface()
            onPressButton(onOpen)
            updateButtonState(PROCESSING_STATE)
        }
    }

    /**
     * Holds its own Timer so that it can cancel it after restoring the default state.
     */
    private inner class ReturnButtonToDefaultTask(private val timer: Timer) : TimerTask() {
        override fun run() {
            updateButtonState(DEFAULT_STATE)
            timer.cancel()
        }
    }

    companion object {
        /**
         * Compared in updateButtonState. Any other value changes nothing.
         */
        private const val DEFAULT_STATE = 0
        private const val OPEN_STATE = 1
        private const val ERROR_STATE = 2
        private const val PROCESSING_STATE = 3
    }
}
