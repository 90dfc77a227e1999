package net.calmelor.intercom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.OpenButton
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

/**
 * Rows of the entrance list below the main entrance card: title, address, access status and a
 * small open button. The adapter keeps its items in list itself, so clear and addAll change list
 * too.
 */
open class EntrancesListAdapter(
        context: Context,
        val list: MutableList<Entrances>,
        private val mFragment: Fragment
) : ArrayAdapter<Entrances>(context, R.layout.entrances_list_item, list) {

    /**
     * Left and right margin of each row's card, in pixels, so the rows line up with the main
     * card. 0 until setHorizontalMargin is called.
     */
    private var mHorizontalMargin = 0

    fun setHorizontalMargin(margin: Int) {
        mHorizontalMargin = margin
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.entrances_list_item, parent, false)
        val entrance = getItem(position) ?: return view
        val blockInfo = BlockInfo(entrance)

        val card = view.findViewById<View>(R.id.entranceCard)
        (card?.layoutParams as? MarginLayoutParams)?.let {
            it.leftMargin = mHorizontalMargin
            it.rightMargin = mHorizontalMargin
            card.layoutParams = it
        }

        view.findViewById<TextView>(R.id.entranceTitle).text = entrance.TITLE
        val address = view.findViewById<TextView>(R.id.entranceAddress)
        address.text = entrance.ADDRESS ?: ""
        address.visibility = if (entrance.ADDRESS.isNullOrEmpty()) View.GONE else View.VISIBLE

        val statusColor = ContextCompat.getColor(context, blockInfo.colorId)
        val statusIcon = view.findViewById<ImageView>(R.id.entranceStatusIcon)
        statusIcon.setImageResource(blockInfo.iconId)
        statusIcon.setColorFilter(statusColor)
        val status = view.findViewById<TextView>(R.id.entranceStatus)
        status.setTextColor(statusColor)
        status.text = blockInfo.accessInfo?.COMMENT

        val openButton = view.findViewById<ImageButton>(R.id.entranceOpenBtn)
        // A focusable button inside a row keeps the ListView from receiving the row click.
        openButton.isFocusable = false
        // A recycled row may carry the blocked or pressed look of another entrance, so it starts
        // from the enabled state before OpenButton applies this entrance's state.
        openButton.isEnabled = true
        openButton.setBackgroundResource(R.drawable.open_button_with_shadow)
        openButton.setImageResource(R.drawable.lock_outline)
        OpenButton(context, openButton, entrance.ENTRANCE_UID, false, mFragment, blockInfo.isBtnBlocked())

        return view
    }
}
