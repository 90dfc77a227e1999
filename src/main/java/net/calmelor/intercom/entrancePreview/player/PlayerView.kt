/*
 * Shows one camera's live stream in a fragment, played either as HLS with a bearer token through
 * the Exo2 player manager or as RTSP through the Ijk player manager with a tuned option list.
 * Before playback starts it shows a snapshot image loaded by Glide. For RTSP, a Timer reloads that
 * snapshot every 5000 ms until playback starts. onCreate reads the arguments written by
 * newInstance, and onViewCreated builds a PlayerPresenter that drives the PlayerContract.View
 * methods. For HLS, the token and seekPosition travel to FullscreenActivity as intent extras and
 * come back through onActivityResult, so playback resumes where it left off.
 */
package net.calmelor.intercom.entrancePreview.player

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.snackbar.Snackbar
import com.ortiz.touchview.TouchImageView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.cache.CacheFactory
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import java.util.Timer
import java.util.TimerTask
import android.widget.ImageView
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.calmelor.intercom.R
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Meant to be created through newInstance, because onCreate takes every setting from the arguments
 * bundle and streamType has no other source.
 */
class PlayerView : Fragment(), PlayerContract.View
{
    // Assigned only in onCreate when arguments exist; without arguments, the first read in
    // initPlayer throws UninitializedPropertyAccessException.
    private lateinit var streamType: String
    // Start request from the arguments, read once by initPlayer; it does not follow the player
    // afterwards, which is what isPlaying() reports.
    private var isPlaying = false
    // HLS only: whether initHlsPlayer loads the snapshot at all; it is forwarded unchanged to
    // FullscreenActivity.
    private var isImageVisible = false
    private var sourceUri: String? = null
    private var snapUri: String? = null
    // Passed to the presenter on every fullscreen-button click; newInstance always stores it, so
    // the FULLSCREEN default only applies without arguments.
    private var screenMode: Int = FULLSCREEN
    private var mToken: String? = null
    // Glide cache key of the last snapshot request; it stays null until the first load, which
    // decides between the placeholder path and the thumbnail path in setImage.
    private var mSignature: ObjectKey? = null
    // At most one snapshot refresh timer runs at a time, because startImageUpdate cancels the old
    // one before creating a new one.
    private var mTimer: Timer? = null
    // HLS playback position, in the units the progress listener reports as currentPosition; it is
    // overwritten on every progress callback and exchanged with FullscreenActivity.
    private var seekPosition = 0
    // Makes the saved seekPosition apply only once, on the first progress callback after playback
    // starts; onActivityResult clears it so a returned position is applied again.
    private var isStartSet = false
    val TAG: String = PlayerView::class.java.simpleName
    lateinit var mPresenter: PlayerPresenter
    // Each getter calls findViewById through requireView on every access, so it throws
    // IllegalStateException while the fragment has no view; this is why several methods check view
    // for null first.
    private val videoPlayer get() = requireView().findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)
    private val btnPlay get() = requireView().findViewById<View>(R.id.btnPlay)
    private val imageWatermark get() = requireView().findViewById<View>(R.id.imageWatermark)
    private val snapshotImage get() = requireView().findViewById<ImageView>(R.id.snapshotImage)
    private val progressBar get() = requireView().findViewById<ProgressBar>(R.id.progressBar)
    
    override fun isActive(): Boolean
        = isAdded
    
    override fun showNoneFullscreen()
    {
        // RESULT_RTSP also carries these position and token extras, even though only the HLS path
        // sends them in the other direction.
        val result = Intent()
        result.putExtra(SEEK_POSITION_PARAM, seekPosition)
        result.putExtra(TOKEN_PARAM, mToken)
        // A stream that is still playing returns RESULT_HLS (with its position and token) or
        // RESULT_RTSP. Every other case finishes without setting a result.
        if (videoPlayer.isInPlayingState)
        {
            if (streamType == STREAM_TYPE_HLS)
            {
                requireActivity().setResult(RESULT_HLS, result)
                requireActivity().finish()
                return
            }
        }
        if (videoPlayer.isInPlayingState && streamType == STREAM_TYPE_RTSP)
        {
            requireActivity().setResult(RESULT_RTSP, result)
        }
        requireActivity().finish()
    }
    
    // Sends the mode this fragment was created with; what happens next depends on the presenter.
    private fun changeOrientationListener()
    {
        mPresenter.changeOrientation(screenMode)
    }
    
    // The activity's answer arrives in onActivityResult under DEFAULT_REQUEST. RTSP passes no
    // position, so it restarts live. Example: HLS at seekPosition 12000 sends 12000, and
    // FullscreenActivity receives that value.
    override fun showFullscreen()
    {
        val intent = Intent(activity, FullscreenActivity::class.java)
        intent.putExtra(STREAM_TYPE_PARAM, streamType)
        intent.putExtra(SOURCE_URI_PARAM, sourceUri)
        intent.putExtra(SNAP_URI_PARAM, snapUri)
        intent.putExtra(IS_PLAYING_PARAM, videoPlayer.isInPlayingState)
        intent.putExtra(IS_IMAGE_VISIBLE, isImageVisible)
        if (streamType == STREAM_TYPE_HLS)
        {
            intent.putExtra(TOKEN_PARAM, mToken)
            intent.putExtra(SEEK_POSITION_PARAM, seekPosition)
        }
        startActivityForResult(intent, DEFAULT_REQUEST)
    }
    
    fun isPlaying(): Boolean
    {
        // The fragment's view is null before the layout is inflated and after it is destroyed.
        return if (view != null) videoPlayer.isInPlayingState else false
    }
    
    // Any presenter that is not a PlayerPresenter fails the cast with ClassCastException;
    // onViewCreated replaces this value with a new PlayerPresenter anyway.
    override fun setPresenter(presenter: PlayerContract.Presenter?)
    {
        if (presenter == null)
        {
            throw IllegalStateException("View cannot be null!")
        }
        mPresenter = presenter as PlayerPresenter
    }
    
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        if (arguments != null)
        {
            sourceUri = arguments!!.getString(SOURCE_URI_PARAM)
            snapUri = arguments!!.getString(SNAP_URI_PARAM)
            isPlaying = arguments!!.getBoolean(IS_PLAYING_PARAM, false)
            screenMode = arguments!!.getInt(SCREEN_MODE)
            // A missing stream type yields the string "null" rather than null, which matches
            // neither HLS nor RTSP, so initPlayer skips player setup.
            streamType = arguments!!.getString(STREAM_TYPE_PARAM).toString()
            mToken = arguments!!.getString(TOKEN_PARAM, null)
            seekPosition = arguments!!.getInt(SEEK_POSITION_PARAM)
            isImageVisible = arguments!!.getBoolean(IS_IMAGE_VISIBLE)
        }
        Log.d("TEST_SNAP", "onCreate $snapUri")
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Created here rather than in onCreate, so that presenter calls into the view getters only
        // happen once the layout exists; a recreated view gets a fresh presenter.
        mPresenter = PlayerPresenter(this)
        mPresenter.initPlayer()
        Log.d("TEST_SNAP", snapUri)
    }
    
    // Also re-run by the snackbar's retry action. For an unknown streamType the setup is skipped,
    // but playback can still be requested when isPlaying and sourceUri allow it.
    override fun initPlayer()
    {
        when (streamType)
        {
            STREAM_TYPE_HLS -> initHlsPlayer()
            STREAM_TYPE_RTSP -> initRtspPlayer()
        }
        if (isPlaying && !sourceUri.isNullOrEmpty())
        {
            mPresenter.play(mToken, sourceUri!!)
        }
    }
    
    private fun initHlsPlayer()
    {
        defaultSettings()
        // A missing token or URI only hides the player; the method continues, so the snapshot can
        // still be shown in its place.
        if (mToken == null || sourceUri == null)
        {
            hidePlayer()
        }
        if (isImageVisible)
        {
            setImage()
        }
        else
        {
            // When no snapshot is loaded, nothing else would hide the progress bar, because only
            // the Glide listener does that.
            showLoading(false)
        }
        if (!snapUri.isNullOrEmpty())
        {
            initOnSnapClickListener()
        }
    }
    
    private fun initRtspPlayer()
    {
        if (sourceUri.isNullOrEmpty())
        {
            hidePlayer()
            return
        }
        // The options go to the shared GSYVideoManager instance, so they must be set before setUp
        // and startPlayLogic read them.
        GSYVideoManager.instance().setOptionModelList(getListOptions())
        videoPlayer.setUp(sourceUri, true, "")
        startImageUpdate()
        defaultSettings()
    }
    
    // Hides the library's own title, back and start controls, so that the fullscreen button and
    // btnPlay go through the presenter instead.
    private fun defaultSettings()
    {
        videoPlayer.titleTextView.visibility = View.GONE
        videoPlayer.backButton.visibility = View.GONE
        videoPlayer.startButton.visibility = View.GONE
        videoPlayer.setAutoFullWithSize(true)
        videoPlayer.setNeedShowWifiTip(false)
        GSYVideoType.setShowType(1)
        videoPlayer.fullscreenButton.setOnClickListener { changeOrientationListener() }
        btnPlay.setOnClickListener { resumeClickListener(it) }
        imageWatermark.visibility = View.GONE
    }
    
    // Besides building the list, it sets the redirect header on the player as a side effect.
    private fun getListOptions(): ArrayList<VideoOptionModel>
    {
        val listOptions = ArrayList<VideoOptionModel>()
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp"))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "mediacodec", "1"))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp"))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 20000))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "buffer_size", 10))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1))  //无限读
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0))
        // Frame rate control
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 60))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 0))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fps", 30))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_YV12))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer"))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 1024))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 3))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probsize", "4096"))
        listOptions.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", "2000000"))
        val header = HashMap<String, String>()
        header["allowCrossProtocolRedirects"] = "true"
        videoPlayer.setMapHeadData(header)
        return listOptions
    }
    
    // With no URI there is nothing to play, so the error snackbar offers a retry that re-runs
    // initPlayer.
    private fun resumeClickListener(v: View)
    {
        if (!sourceUri.isNullOrEmpty())
        {
            mPresenter.play(mToken, sourceUri!!)
        }
        else
        {
            val message = requireContext().getString(R.string.entrances_list_camera_load_failed)
            showVideoLoadingError(message)
        }
    }
    
    override fun playRtsp()
    {
        // The play and cache managers are global to the library, so each play method selects its
        // own pair before starting; playHls selects the Exo pair.
        PlayerFactory.setPlayManager(IjkPlayerManager::class.java)
        CacheFactory.setCacheManager(ProxyCacheManager::class.java)
        videoPlayer.startPlayLogic()
        // Stops the snapshot timer and swaps the snapshot for the video surface once the stream is
        // starting.
        stopImageUpdate()
    }
    
    // Muted playback with a bearer header, with the token and URI kept so that fullscreen switches
    // and retries can reuse them.
    override fun playHls(token: String, uri: String)
    {
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        CacheFactory.setCacheManager(ExoPlayerCacheManager::class.java)
        videoPlayer.setIsTouchWiget(false)
        GSYVideoManager.instance().isNeedMute = true
        videoPlayer.setReleaseWhenLossAudio(false)
        btnPlay.visibility = View.GONE
        imageWatermark.visibility = View.VISIBLE
        hideImage()
        sourceUri = uri
        mToken = token
        val header = mutableMapOf<String, String>()
        header["Authorization"] = "Bearer $token"
        videoPlayer.setMapHeadData(header)
        videoPlayer.setUp(uri, true, "")
        videoPlayer.startPlayLogic()
        videoPlayer.setGSYVideoProgressListener(object : GSYVideoProgressListener
        {
            // Example: returning from fullscreen with 45000 leaves isStartSet false, so the first
            // callback seeks to 45000. Every later callback stores currentPosition, and mute is
            // forced again each time.
            override fun onProgress(progress: Int, secProgress: Int, currentPosition: Int, duration: Int)
            {
                GSYVideoManager.instance().isNeedMute = true
                if (!isStartSet)
                {
                    isStartSet = true
                    videoPlayer.seekTo(seekPosition.toLong())
                }
                seekPosition = currentPosition
            }
        })
    }
    
    // The dialog shows the drawable already in snapshotImage, without reloading it, inside a
    // zoomable TouchImageView.
    private fun initOnSnapClickListener()
    {
        snapshotImage.setOnClickListener {
            val imageDialog = Dialog(requireContext())
            imageDialog.setContentView(R.layout.thumbnail)
            imageDialog.setOnDismissListener { imageDialog.dismiss() }
            imageDialog.window!!.setBackgroundDrawableResource(R.color.thumbnail_background)
            val dialogImage = imageDialog.findViewById<TouchImageView>(R.id.dialogImage)
            dialogImage.setImageDrawable(snapshotImage.drawable)
            imageDialog.show()
        }
    }
    
    override fun showLoading(isLoading: Boolean)
    {
        // Presenter callbacks can arrive after the view is gone, when the fragment's view is
        // null.
        if (view == null)
        {
            return
        }
        if (isLoading)
        {
            progressBar.visibility = View.VISIBLE
        }
        else
        {
            progressBar.visibility = View.GONE
        }
    }
    
    // The timer calls this from a background thread, so the Glide work is moved to the main
    // thread. Errors fall back to the static drawable.
    private fun setImage()
    {
        if (activity == null)
        {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            try
            {
                // The view can be gone by the time this runs, while the activity stays.
                if (view == null)
                {
                    return@launch
                }
                // Built from the current time, so each refresh has a new cache key and Glide
                // fetches a new frame instead of reusing the last one; for example, two calls 5000
                // ms apart get different keys.
                val newSignature = ObjectKey(System.currentTimeMillis().toString())
                if (mSignature == null)
                {
                    // The first load shows the placeholder and attaches the listener that hides
                    // the progress bar.
                    mSignature = newSignature
                    Glide.with(activity!!).load(snapUri).placeholder(R.drawable.player_static_image).also {
                        it.apply(getRequestOptions(mSignature!!))
                                .listener(glideResponseListener)
                                .into(snapshotImage)
                    }
                }
                else
                {
                    // Later loads use the previous key as a thumbnail, so the old frame stays
                    // visible until the new one arrives; the new key becomes the old one for the
                    // next refresh.
                    Glide.with(activity!!).load(snapUri).apply(getRequestOptions(newSignature))
                            .thumbnail(Glide.with(activity!!).load(snapUri).apply(getRequestOptions(mSignature!!)))
                            .into(snapshotImage)
                    mSignature = newSignature
                }
            }
            catch (e: Exception)
            {
                showLoading(false)
                snapshotImage.setImageResource(R.drawable.player_static_image)
            }
        }
    }
    
    // With disk caching off and a per-request signature, every snapshot comes from the network;
    // failures show the static drawable.
    private fun getRequestOptions(signature: ObjectKey): RequestOptions
    {
        return RequestOptions()
                .signature(signature)
                .error(R.drawable.player_static_image).fitCenter()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
    }
    
    // Attached only on the first snapshot load. Returning false from both callbacks lets Glide
    // still put the image or error drawable into the target.
    private val glideResponseListener = object : RequestListener<Drawable>
    {
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean
        {
            return hideLoading()
        }
        
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean
        {
            return hideLoading()
        }
        
        // Glide callbacks can come from a thread other than main, so the hide is posted to the
        // main thread.
        fun hideLoading(): Boolean
        {
            try
            {
                GlobalScope.launch(Dispatchers.Main) {
                    showLoading(false)
                }
            }
            catch (e: Exception)
            {
                Log.e(TAG, e.localizedMessage)
            }
            catch (e: Throwable)
            {
            }
            return false
        }
    }
    
    // Leaves only the snapshot visible; it is used when there is no stream URI or token.
    fun hidePlayer()
    {
        btnPlay.visibility = View.GONE
        snapshotImage.visibility = View.VISIBLE
        videoPlayer.visibility = View.GONE
        progressBar.visibility = View.GONE
    }
    
    // Snapshot with a play button over it, shown before RTSP playback starts.
    private fun showImage()
    {
        btnPlay.visibility = View.VISIBLE
        snapshotImage.visibility = View.VISIBLE
        videoPlayer.visibility = View.GONE
    }
    
    // The reverse of showImage: the video surface replaces the snapshot, and the play button is
    // hidden.
    private fun hideImage()
    {
        btnPlay.visibility = View.GONE
        snapshotImage.visibility = View.GONE
        videoPlayer.visibility = View.VISIBLE
    }
    
    private fun startImageUpdate()
    {
        if (activity == null)
        {
            return
        }
        if (sourceUri == null)
        {
            hidePlayer()
        }
        else if (sourceUri.isNullOrEmpty())
        {
            hidePlayer()
        }
        // Without a snapshot URI there is nothing to refresh, so no timer starts and the static
        // drawable stays.
        if (snapUri.isNullOrEmpty())
        {
            snapshotImage.setImageResource(R.drawable.player_static_image)
            return
        }
        showImage()
        if (mTimer != null)
        {
            mTimer!!.cancel()
        }
        mTimer = Timer()
        // Delay 0 and period 5000 ms mean one load now and one every five seconds; each run goes
        // through setImage's main-thread launch.
        mTimer!!.schedule(object : TimerTask()
        {
            override fun run()
            {
                if (activity != null)
                {
                    setImage()
                }
            }
        }, 0, 5000)
    }
    
    private fun stopImageUpdate()
    {
        if (activity == null)
        {
            return
        }
        if (mTimer != null)
        {
            mTimer!!.cancel()
            mTimer = null
        }
        hideImage()
    }
    
    // The snackbar stays up until dismissed; its retry action runs initPlayer again with the
    // current fields.
    override fun showVideoLoadingError(msg: String)
    {
        val currentView = view ?: return
        val snackbar = Snackbar.make(currentView, msg, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.retry) { initPlayer() }
        snackbar.show()
    }
    
    // Runs for any result code. Without data, HLS keeps its last seekPosition. In every case
    // playback is requested again with the current token and URI.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        isStartSet = false
        if (streamType == STREAM_TYPE_HLS && data != null)
        {
            seekPosition = data.getIntExtra(SEEK_POSITION_PARAM, 0)
        }
        mPresenter.play(mToken, sourceUri!!)
    }
    
    override fun onPause()
    {
        super.onPause()
        videoPlayer.onVideoPause()
    }
    
    override fun onDestroyView()
    {
        super.onDestroyView()
        // The view is still there until onDestroyView returns; the player and the snapshot timer
        // end with it.
        mTimer?.cancel()
        if (view != null)
        {
            videoPlayer.release()
        }
    }
    
    companion object
    {
        // One key serves both stream types, despite the RTSP in its value.
        const val SOURCE_URI_PARAM = "rtsp_uri"
        const val STREAM_TYPE_PARAM = "stream_type"
        const val STREAM_TYPE_HLS = "hls"
        const val STREAM_TYPE_RTSP = "rtsp"
        const val TOKEN_PARAM = "token"
        const val SEEK_POSITION_PARAM = "seek_position"
        const val IS_PLAYING_PARAM = "is_playing"
        const val IS_IMAGE_VISIBLE = "image_visible"
        const val SNAP_URI_PARAM = "snap_uri"
        const val SCREEN_MODE = "screen_mode"
        // Screen-mode values from newInstance, handed to the presenter by
        // changeOrientationListener.
        const val FULLSCREEN = 1
        const val NONE_FULLSCREEN = 2
        // Result codes that showNoneFullscreen sets on the host activity, one per stream type.
        const val RESULT_HLS = 10
        const val RESULT_RTSP = 11
        const val DEFAULT_REQUEST = 0
        
        /**
         * Create camera instance
         *
         * @return Fragment
         */
        @JvmStatic
        fun newInstance(sourceUri: String? = null,
                        snap: String? = null,
                        screenMode: Int,
                        isPlaying: Boolean,
                        streamType: String,
                        hlsToken: String? = null,
                        seekPosition: Int = 0,
                        isImageVisible: Boolean = false): PlayerView
        {
            val cameraFragment = PlayerView()
            val args = Bundle()
            args.putString(SOURCE_URI_PARAM, sourceUri)
            // A missing snapshot is stored as an empty string, so the isNullOrEmpty checks treat
            // it the same as null; the source URI and token are stored as given and may be null.
            args.putString(SNAP_URI_PARAM, snap ?: "")
            args.putBoolean(IS_PLAYING_PARAM, isPlaying)
            args.putInt(SCREEN_MODE, screenMode)
            args.putString(STREAM_TYPE_PARAM, streamType)
            args.putString(TOKEN_PARAM, hlsToken)
            args.putInt(SEEK_POSITION_PARAM, seekPosition)
            args.putBoolean(IS_IMAGE_VISIBLE, isImageVisible)
            cameraFragment.arguments = args
            return cameraFragment
        }
    }
}
