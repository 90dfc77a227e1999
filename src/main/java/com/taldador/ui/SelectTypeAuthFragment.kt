/*
 * Offers a choice between the web sign-in and a smartphone option that only shows a notice.
 * Tapping the web option shows OAuthFragment in the same container through Router. Both options
 * share one focus listener that recolors their text.
 */
package com.taldador.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.taldador.R
import com.taldador.utils.Router

class SelectTypeAuthFragment : Fragment() {
    companion object {
        const val TAG = "SelectTypeAuthFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_type_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val router = Router(this)

        val oauth = view.findViewById<TextView>(R.id.oauth)
        // focusListener is declared further down, but it is a property set when the fragment is
        // constructed, so it already exists by the time onViewCreated runs.
        oauth.onFocusChangeListener = focusListener
        oauth.setOnClickListener {
            router.showFragment(R.id.fragmentContainer, OAuthFragment(), OAuthFragment.TAG)
        }

        val smartPhoneAuth = view.findViewById<TextView>(R.id.smartPhoneAuth)
        smartPhoneAuth.onFocusChangeListener = focusListener
        // The smartphone option only shows a long toast with a fixed string resource.
        smartPhoneAuth.setOnClickListener {
            showMessage(getString(R.string.sorry_this_fcn_dont_work))
        }
    }

    private fun showMessage(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Gaining focus sets the primary color and losing it sets white. The cast holds because this
     * listener is only attached to the two TextViews above.
     */
    private val focusListener = View.OnFocusChangeListener { v, hasFocus ->
        val color = if (hasFocus) {
            ContextCompat.getColor(requireActivity(), R.color.primaryColor)
        } else {
            ContextCompat.getColor(requireActivity(), R.color.colorWhite)
        }
        (v as TextView).setTextColor(color)
    }
}
