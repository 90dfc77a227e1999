/*
 * Full-screen TV screen that plays one entrance's video stream and carries an open button for it.
 * onCreate reads the entrance UID from the intent and starts loadIntercom. It then binds
 * OpenButton to the same UID and focuses it. loadIntercom fetches the entrance, takes the first
 * RTSP URL, builds a PlayerView fragment and swaps it into the layout. Each stage shows a toast,
 * and any failure shows the failure toast and closes the activity.
 */
package net.calmelor.intercom.tv

import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.OpenButton
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrancePreview.player.PlayerView
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.utils.empty

import retrofit2.awaitResponse

class TvFullscreenActivity : AppCompatActivity() {

    private lateinit var mVideoPlayer: PlayerView

    /**
     * Set once in onCreate from the "entrance_uid_key" extra; both the request and the open button
     * use it.
     */
    private var entranceUid = String.empty()
    private var intercom: Entrances? = null

    private var urlRtsp: String? = String.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_tv)
        // The extra is required: if it is missing, !! throws here, before the load or the button
        // is set up.
        entranceUid = intent.getStringExtra("entrance_uid_key")!!

        loadIntercom()

        val buttonOpen = findViewById<ImageButton>(R.id.buttonOpen)
        OpenButton(this, buttonOpen, entranceUid, true)
        // The same button is looked up again and focused, so that remote-control navigation starts
        // on it.
        findViewById<ImageButton>(R.id.buttonOpen).requestFocus()
    }

    private fun loadIntercom() {
        // Runs on the main thread so the toasts and the fragment swap happen there. Only the wait
        // for the response moves to IO. It is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                changeStatus(LoadingStatus.PROCESSING)
                TdApi.exec().getEntrance(entranceUid).apply {
                    val data = withContext(Dispatchers.IO) { awaitResponse() }
                    // Only an exact 200 counts. Other 2xx codes, such as 204, take the error path
                    // just as 4xx and 5xx do.
                    if (data.isSuccessful && data.code() == 200) {
                        intercom = data.body()
                        // Only the first URL is used. A null body or list yields a null URL, which
                        // is still handed to the player. An empty list throws
                        // IndexOutOfBoundsException, which the catch below turns into
                        // loadingError.
                        urlRtsp = intercom?.RTSP_LIST?.get(0)
                        initVideoPlayer(urlRtsp)
                        changeStatus(LoadingStatus.SUCCESS)
                    } else {
                        loadingError()
                    }
                }
            } catch (e: Exception) {
                // A failure shows the failure toast and closes the screen, as a non-200 response
                // does; a load cancelled with the activity shows nothing.
                Log.e(TAG, "error when getting entrances list", e)
                if (isActive) loadingError()
            }
        }
    }

    private fun initVideoPlayer(url:String?) {
        // The URL may be null here; PlayerView receives whatever loadIntercom found.
        mVideoPlayer = PlayerView.newInstance(
                url,
                null,
                PlayerView.FULLSCREEN,
                true,
                "rtsp"
        )
        replaceVideoFragment()
    }

    private fun replaceVideoFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.videoPlayerTv, mVideoPlayer)
        // commitAllowingStateLoss lets the swap go through even if the response arrives after the
        // activity has saved its state, instead of throwing.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Each status maps to one toast in changeStatus; FAILED shows a long toast, the others a short
     * one.
     */
    private enum class LoadingStatus {
        SUCCESS,
        FAILED,
        PROCESSING
    }

    private fun changeStatus(loadingStatus: LoadingStatus) {
        when (loadingStatus) {
            LoadingStatus.SUCCESS -> Utils.showToast(getString(R.string.isbox_intercom_success), Toast.LENGTH_SHORT)
            LoadingStatus.FAILED -> Utils.showToast(getString(R.string.isbox_intercom_failed), Toast.LENGTH_LONG)
            LoadingStatus.PROCESSING -> Utils.showToast(getString(R.string.isbox_intercom_loading), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Shows the failure toast, then closes the screen, which returns to whatever launched it.
     */
    private fun loadingError() {
        changeStatus(LoadingStatus.FAILED)
        finish()
    }

    companion object {

        private var TAG = TvFullscreenActivity::class.java.simpleName
    }
}
