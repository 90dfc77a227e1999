/*
 * Shows the call archive as day sections. Each Section gets a header, which is Today, Yesterday or
 * Earlier depending on its date. It also gets a nested RecyclerView that ItemAdapter fills with
 * that section's calls. setList swaps in a new section list and redraws every row.
 */
package net.calmelor.intercom.callArchive.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.isToday
import net.calmelor.intercom.isYesterday
import net.calmelor.intercom.utils.Utils

class SectionAdapter(var mList: ArrayList<Section>) : RecyclerView.Adapter<SectionAdapter.Holder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)
        return Holder(view)
    }

    /**
     * Each text is read through Utils.getString once, when the enum is first used.
     */
    enum class Headers(val text: String) {

        TODAY(Utils.getString(R.string.today)),
        YESTERDAY(Utils.getString(R.string.yesterday)),
        OTHER(Utils.getString(R.string.earlier))
    }
    
    fun setList(list: ArrayList<Section>) {
        mList = list
        notifyDataSetChanged()
    }
    
    override fun getItemCount() = mList.size
    
    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The header starts as Earlier, and a null date keeps it that way.
        var header = Headers.OTHER.text
        
        val item = mList[position]
        // A section whose list is null or empty returns early, so the holder keeps whatever it
        // showed before.
        if (item.list.isNullOrEmpty()) return
        val date = item.date
        if (date != null) {
            if (date.isToday()) header = Headers.TODAY.text
            else if (date.isYesterday()) header = Headers.YESTERDAY.text
        }
        holder.bind(item.list!!, header)
    }
    
    class Holder(val mView: View) : RecyclerView.ViewHolder(mView) {
        
        /**
         * Each bind builds a fresh ItemAdapter and LinearLayoutManager for the inner list.
         */
        fun bind(list: ArrayList<CallInfo>, title: String) {
            val adapter = ItemAdapter(list)
            mView.findViewById<RecyclerView>(R.id.rvItem).layoutManager = LinearLayoutManager(mView.context)
            mView.findViewById<RecyclerView>(R.id.rvItem).adapter = adapter
            val view = mView.findViewById<TextView>(R.id.headerSection)
            view.text = title
            // An empty title hides the header row entirely.
            if (title == "") view.visibility = View.GONE
            else view.visibility = View.VISIBLE
        }
    }
}
