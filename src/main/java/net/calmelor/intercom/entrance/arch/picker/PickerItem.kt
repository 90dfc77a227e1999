/*
 * Holds a picker label and, for day rows, the Calendar it stands for; getDate works only on items
 * built with the two-argument constructor, otherwise the lateinit field throws.
 */
package net.calmelor.intercom.entrance.arch.picker

import java.util.Calendar

import top.defaults.view.PickerView

class PickerItem : PickerView.PickerItem {

    private val mText: String

    override fun getText() = mText

    private var hasDate = false

    private lateinit var mDate: Calendar


    constructor(text: String) {
        this.mText = text
    }

    constructor(text: String, date: Calendar) : this(text) {
        mDate = date
    }

    fun getDate(): Calendar = mDate
}
