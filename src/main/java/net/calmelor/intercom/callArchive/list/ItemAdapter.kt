/*
 * Shows one day's calls as rows. The adapter inflates a call_item row for each position and hands
 * the matching CallInfo to its Holder. The Holder fills in the time, title, address and photo,
 * colours missed calls red, and opens CallDetailActivity when the row is tapped. The list is the
 * constructor's own reference, so positions index straight into whatever the owner put there.
 */
package net.calmelor.intercom.callArchive.list

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ortiz.touchview.TouchImageView
import java.text.SimpleDateFormat
import java.util.Locale
import net.calmelor.intercom.R
import net.calmelor.intercom.callArchive.detail.CallDetailActivity
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.isToday
import net.calmelor.intercom.isYesterday

class ItemAdapter(var list: ArrayList<CallInfo>) : RecyclerView.Adapter<ItemAdapter.Holder>() {
    
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.call_item, parent, false)
        return Holder(view)
    }
    
    override fun getItemCount() = list.size
    
    override fun onBindViewHolder(holder: Holder, pos: Int) {
        holder.bind(list[pos])
    }
    
    class Holder(val view: View) : RecyclerView.ViewHolder(view) {
        
        /**
         * This is the row's own view context. It is used for Glide, for resolving colours and for
         * starting the detail screen.
         */
        val context: Context = view.context
        
        /**
         * Glide loads the photo URI into callerImage and shows player_static_image until the load
         * finishes.
         */
        private fun loadPhoto(uri: String?) {
            Glide.with(context)
                .load(uri)
                .placeholder(R.drawable.player_static_image)
                .into(view.findViewById<ImageView>(R.id.callerImage))
        }
        
        fun bind(call: CallInfo) {
            // initFields runs before startTime, title, address, IMG and CALL_TYPE are read below.
            call.initFields()
            val date = call.startTime
            // Calls from today or yesterday show only the time, matching the Today and Yesterday
            // section headers. Older calls also show day and month, so a call on 5 March at 14:07
            // reads "05.03, 14:07".
            var pattern = SimpleDateFormat("", Locale.getDefault())
            if (date.isToday() || date.isYesterday()) {
                pattern.applyPattern("HH:mm")
            } else {
                pattern.applyPattern("dd.MM, HH:mm")
            }
            // The click listener is set again on every bind, so a recycled row opens the call it
            // now shows rather than the one it showed before.
            onItemClick(call)
            view.findViewById<TextView>(R.id.time).text = pattern.format(date.time)
            view.findViewById<TextView>(R.id.title).text = call.title
            view.findViewById<TextView>(R.id.address).text = call.address
            loadPhoto(call.IMG)
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.thumbnail)
            dialog.setOnDismissListener { dialog.dismiss() }
            // Only a CALL_TYPE of exactly "NO_ANSWER" counts as a missed call. All three texts
            // then turn holo red.
            if (call.CALL_TYPE == "NO_ANSWER") {
                view.findViewById<TextView>(R.id.title)
                    .setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
                view.findViewById<TextView>(R.id.time)
                    .setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
                view.findViewById<TextView>(R.id.address)
                    .setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
            } else {
                // A recycled row that showed a missed call gets the row's own colours back.
                view.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                view.findViewById<TextView>(R.id.time).setTextColor(ContextCompat.getColor(context, R.color.gray_silver))
                view.findViewById<TextView>(R.id.address).setTextColor(ContextCompat.getColor(context, R.color.gray_silver))
            }
        }
        
        /**
         * The whole CallInfo travels as the "call_param" extra. putExtra only accepts it as
         * Parcelable or Serializable.
         */
        fun onItemClick(call: CallInfo) {
            view.setOnClickListener {
                val intent = Intent(context, CallDetailActivity::class.java)
                intent.putExtra("call_param", call)
                context.startActivity(intent)
            }
        }
        
        private fun onShowThumbnail(dialog: Dialog) {
            view.setOnLongClickListener {
                dialog.window!!.setBackgroundDrawableResource(R.color.thumbnail_background)
                dialog.findViewById<TouchImageView>(R.id.dialogImage)
                    .setImageDrawable(view.findViewById<ImageView>(R.id.callerImage).drawable)
                dialog.show()
                false
            }
        }
        
        private fun onHideThumbnail(dialog: Dialog) {
            view.setOnTouchListener { _, event ->
                if (event != null) {
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            if (dialog.isShowing) dialog.dismiss()
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            if (dialog.isShowing) dialog.dismiss()
                        }
                        MotionEvent.ACTION_OUTSIDE -> {
                            if (dialog.isShowing) dialog.dismiss()
                        }
                    
                    }
                }
                false
            }
        }
    }
}
