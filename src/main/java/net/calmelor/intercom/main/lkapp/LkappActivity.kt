/*
 * Hosts LkappFragment full-screen: inflates activity_lkapp and adds the fragment to
 * fragmentContainer on the first creation only.
 */
package net.calmelor.intercom.main.lkapp

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import net.calmelor.intercom.R

class LkappActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lkapp)
        // The fragment is built on every onCreate, but it is only added when there is no saved
        // state.
        val onboardFragment = LkappFragment()
        // A recreated activity (e.g. after rotation) keeps the fragment it restored.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().
            add(findViewById<FrameLayout>(R.id.fragmentContainer).id, onboardFragment).show(onboardFragment).commit()
    }
}
