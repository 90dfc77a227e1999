/*
 * Hosts a login screen with a flat, accent-colored toolbar that has an up arrow, and records the
 * screen name for analytics. It places a BuyerLoginFragment in contentFrame, or reuses the one the
 * fragment manager restored after recreation, and builds a BuyerLoginPresenter around it with a
 * new BuyerLoginHelper. Leaving by back or up plays the reverse animation pair.
 */
package net.calmelor.intercom.login.buyer

import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.ActivityUtils
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker

class BuyerLoginActivity : AppCompatActivity() {
  private lateinit var mBuyerLoginPresenter: BuyerLoginPresenter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.buyer_login_activity)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.app_accent)))
    supportActionBar?.elevation = 0f
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    AppAnalyticTracker.instance(MainApplication.instance).setActivityName(this, "Авторизация партнеров")
    overridePendingTransition(R.anim.buyer_back, R.anim.login_leave)
    // After recreation the fragment manager has already restored the fragment. Only a first
    // creation adds a new one, so contentFrame never holds two login fragments.
    var buyerLoginFragment = supportFragmentManager.findFragmentById(R.id.contentFrame) as BuyerLoginFragment?
    if (buyerLoginFragment == null) {
      buyerLoginFragment = BuyerLoginFragment.newInstance()
      ActivityUtils.addFragmentToActivity(supportFragmentManager, buyerLoginFragment, R.id.contentFrame)
    }
    // Create the presenter
    mBuyerLoginPresenter = BuyerLoginPresenter(buyerLoginFragment, BuyerLoginHelper())
  }

  override fun onBackPressed() {
    super.onBackPressed()
    overridePendingTransition(R.anim.login_back, R.anim.buyer_leave)
  }

  /**
   * Finishes directly and returns true to report that up navigation was handled.
   */
  override fun onSupportNavigateUp(): Boolean {
    finish()
    overridePendingTransition(R.anim.login_back, R.anim.buyer_leave)
    return true
  }

}
