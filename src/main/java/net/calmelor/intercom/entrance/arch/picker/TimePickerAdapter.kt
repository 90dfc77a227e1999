/*
 * Serves a fixed list of PickerItem rows to a PickerView by count and index; an index outside the
 * list throws.
 */
package net.calmelor.intercom.entrance.arch.picker

import top.defaults.view.PickerView

class TimePickerAdapter : PickerView.Adapter<PickerItem> {

    private var mList: List<PickerItem>

    constructor(list: List<PickerItem>) {
        mList = list
    }

    override fun getItemCount(): Int = mList.size

    override fun getItem(index: Int): PickerItem? = mList.get(index)

}
