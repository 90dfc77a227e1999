/*
 * Hosts the intercom detail screen. It reads the entrance UID from the intent extra, looks the
 * entrance up in the Room database on an IO coroutine, and picks which fragment fills
 * contentFrame. Entrances with archive access get EntranceArchiveFragment, which sets up its own
 * toolbar. The rest get an EntranceFragment paired with an EntrancePresenter, plus the activity's
 * app bar with white text. Fragment transactions and view changes are posted to the main
 * dispatcher. Activity results are forwarded to whichever fragment was created and attached.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.ActivityUtils
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker

/**
 * Отображает подробный экран домофона
 */
class EntranceActivity : AppCompatActivity() {

    /** Хранит в себе [EntranceArchiveFragment] . */
    var mEntranceArchiveView: EntranceArchiveFragment? = null

    /** Хранит в себе [EntranceFragment] . */
    var mEntranceView: EntranceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.entrance_activity)
        overridePendingTransition(R.anim.buyer_back, R.anim.login_leave)
        Log.d(TAG, "EntranceActivity initializing")
        AppAnalyticTracker.instance(MainApplication.instance)
            .setActivityName(this, "Домофон подробно")
        // requireNotNull throws IllegalArgumentException if the activity is started without the
        // EXTRA_PARAM_ENTRANCE string, so callers must supply it.
        val entranceUid = requireNotNull(intent?.getStringExtra("EXTRA_PARAM_ENTRANCE"))
        GlobalScope.launch(Dispatchers.IO) {
            // проверка на архив
            if (MainApplication.instance.database.dataAccessObject().getEntrances(entranceUid)?.ARCHIVE_ACCESS == true) {
                GlobalScope.launch(Dispatchers.Main) {
                    //создаем фрагмент с архивом
                    mEntranceArchiveView = EntranceArchiveFragment.newInstance()
                    ActivityUtils.addFragmentToActivity(supportFragmentManager, mEntranceArchiveView!!, R.id.contentFrame)
                }
            } else {
                //создаем обычный фрагмент
                mEntranceView = EntranceFragment.newInstance()
                // The activity does not store the presenter instance.
                EntrancePresenter(mEntranceView!!)
                GlobalScope.launch(Dispatchers.Main) {
                    ActivityUtils.addFragmentToActivity(supportFragmentManager, mEntranceView!!, R.id.contentFrame)
                    // The app bar is shown only in this branch; the archive fragment installs its
                    // own pagerToolBar instead.
                    findViewById<AppBarLayout>(R.id.appBar).visibility = View.VISIBLE
                    setSupportActionBar(findViewById(R.id.toolBar))
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    findViewById<Toolbar>(R.id.toolBar).setSubtitleTextColor(
                        ContextCompat.getColor(
                            baseContext,
                            android.R.color.white
                        )
                    )
                    findViewById<Toolbar>(R.id.toolBar).setTitleTextColor(
                        ContextCompat.getColor(
                            baseContext,
                            android.R.color.white
                        )
                    )
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.login_back, R.anim.buyer_leave)
    }

    /**
     * onCreate sets at most one of the two fields. The isAdded check skips a fragment that is not
     * yet attached, for example while the IO lookup is still running.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mEntranceView?.apply {
            if (this.isAdded) {
                this.onActivityResult(requestCode, resultCode, data)
            }
        }
        mEntranceArchiveView?.apply {
            if (this.isAdded) {
                this.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Uses the same exit animation as onBackPressed, so leaving through the toolbar Up arrow
        // looks like pressing back.
        overridePendingTransition(R.anim.login_back, R.anim.buyer_leave)
        return true
    }

    companion object {
        // тэг логов
        private val TAG = EntranceActivity::class.java.simpleName
    }
}
