/*
 * Hosts the call detail screen. It sets up the toolbar with a title and an up arrow, builds the
 * detail fragment, binds a presenter to it and puts the fragment into the content frame.
 */
package net.calmelor.intercom.callArchive.detail

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.calmelor.intercom.R

class CallDetailActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setTitle(R.string.title_activity_call_arch_detail)
        val callDetailFragment = CallDetailFragment.newInstance()
        // The presenter hands itself to the fragment in its constructor, so the fragment has it
        // before its view is created and start runs.
        CallDetailPresenter(callDetailFragment)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.contentFrame, callDetailFragment)
            .commitNowAllowingStateLoss()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Up navigation closes the screen with its own exit animation and reports the event as
        // handled.
        overridePendingTransition(R.anim.login_back, R.anim.buyer_leave)
        return true
    }
}
