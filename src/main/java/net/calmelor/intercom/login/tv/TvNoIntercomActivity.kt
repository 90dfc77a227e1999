/*
 * Shows a banner image fetched from the server, with a button that closes the screen. Glide loads
 * the fixed URL into the banner ImageView. A request listener shows a long toast when the load
 * fails and leaves every other step to Glide.
 */
package net.calmelor.intercom.login.tv

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton

import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.Consts
import net.calmelor.intercom.utils.Utils

class TvNoIntercomActivity : AppCompatActivity() {

    /**
     * Built once per activity instance by passing Consts.ApiKeys.server both a path and a full
     * address.
     */
    private val URL = Consts.ApiKeys.server("/atv/intercom-picture/baner.jpg",
            "https://mob.provider.example/atv/intercom-picture/baner.jpg")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.no_intercom_activity)

        loadImage()

        findViewById<MaterialButton>(R.id.backView).setOnClickListener {
            finish()
        }
    }

    private fun loadImage() {
        Glide.with(this)
            .load(URL)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {

                    // The toast is shown in addition to Glide's own failure handling, not instead
                    // of it.
                    Utils.showToast(getString(R.string.entrances_list_camera_uri_load_failed), Toast.LENGTH_LONG)
                    // Returning false lets Glide go on to the target's normal failure handling.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the drawable into the ImageView itself.
                    // Returning true would leave the view empty.
                    return false
                }
            })
            .into(findViewById<ImageView>(R.id.banner))
    }
}
