/*
 * Shows three wheel pickers for day, hour and minute and turns their selections back into a
 * Calendar. Once the layout is inflated, onViewCreated fills each picker with PickerItem rows
 * through TimePickerAdapter and points it at the current time. setDefaultTime then moves the
 * selection 15 minutes earlier; it must run last because it overrides the positions set by the
 * init methods. getSelectedDate reads the chosen rows back, taking the date from the day row's
 * Calendar and parsing the hour and minute labels as integers, so it needs the view to exist.
 */
package net.calmelor.intercom.entrance.arch.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.calmelor.intercom.R

import top.defaults.view.PickerView

class PickerFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                PickerFragment().apply {
                    arguments = Bundle()
                }
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.picker_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMinutesPicker()
        initHourPicker()
        initDayPicker()
        setDefaultTime()
    }

    /**
     * Position equals the minute value: label "7" sits at index 7, so a Calendar minute can be
     * used directly as the position.
     */
    private fun initMinutesPicker() {
        val list = ArrayList<PickerItem>()
        for (i: Int in 0..59)
            list.add(PickerItem(i.toString()))

        val adapter = TimePickerAdapter(list)
        requireView().findViewById<PickerView>(R.id.minutePicker).adapter = adapter
        requireView().findViewById<PickerView>(R.id.minutePicker).selectedItemPosition = Calendar.getInstance().get(Calendar.MINUTE)
    }

    /**
     * Index 0 is labelled "00" and indexes 1 to 23 by the plain number, so position still equals
     * HOUR_OF_DAY and getSelectedDate can parse either label with toInt.
     */
    private fun initHourPicker() {
        val list = ArrayList<PickerItem>()
        list.add(PickerItem("00"))
        for (i: Int in 1..23)
            list.add(PickerItem(i.toString()))

        val adapter = TimePickerAdapter(list)
        requireView().findViewById<PickerView>(R.id.hourPicker).adapter = adapter
        requireView().findViewById<PickerView>(R.id.hourPicker).selectedItemPosition = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }

    private fun initDayPicker() {
        val list = ArrayList<PickerItem>()
        val dayFormat = SimpleDateFormat("dd MMM", Locale.getDefault())
        val day = Calendar.getInstance()
        // Builds today and the six previous days, each keeping the current time of day; for i = 3
        // on the 2nd the day is set to 0, which the lenient Calendar rolls back to the last day of
        // the previous month.
        for (i: Int in 1..7) {
            val calendar = Calendar.getInstance()

            if (i > 1)
                calendar.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) - i + 1)

            val item = PickerItem(dayFormat.format(calendar.time).toString(), calendar)

            list.add(item)
        }
        // After reversing, the oldest day is first and today is last, so today sits at list.size -
        // 1 and a lower position means an earlier day.
        list.reverse()

        val adapter = TimePickerAdapter(list)
        requireView().findViewById<PickerView>(R.id.dayPicker).adapter = adapter
        requireView().findViewById<PickerView>(R.id.dayPicker).selectedItemPosition = list.size - 1
    }

    private fun setDefaultTime() {
        val calendar = Calendar.getInstance()
        /*
        сдвиг дня если октрываем до 0-15 мин
        * */
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) < 15) {
            // Today is the last item, so decrementing selects yesterday; at 00:10, for example,
            // the shift below gives 23:55 of the previous day.
            requireView().findViewById<PickerView>(R.id.dayPicker).selectedItemPosition--
        }
        // The default is 15 minutes ago; add also carries into the hour and date, so 10:05 becomes
        // 09:50.
        calendar.add(Calendar.MINUTE, -15)

        requireView().findViewById<PickerView>(R.id.minutePicker).selectedItemPosition = calendar.get(Calendar.MINUTE)

        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        // Both branches give position 23, because the hour list has 24 items.
        if (hours == 23) {
            requireView().findViewById<PickerView>(R.id.hourPicker).selectedItemPosition = requireView().findViewById<PickerView>(R.id.hourPicker).adapter.itemCount - 1
        } else
            requireView().findViewById<PickerView>(R.id.hourPicker).selectedItemPosition = hours
    }

    /**
     * Seconds and milliseconds keep the current time's values, since set replaces only year
     * through minute; the selected day row must carry a date.
     */
    fun getSelectedDate(): Calendar {
        val day = requireView().findViewById<PickerView>(R.id.dayPicker).getSelectedItem(PickerItem::class.java).getDate()

        val month = day.get(Calendar.MONTH)
        val dayMonth = day.get(Calendar.DAY_OF_MONTH)
        val year = day.get(Calendar.YEAR)
        val hour = requireView().findViewById<PickerView>(R.id.hourPicker).getSelectedItem(PickerItem::class.java).getText().toInt()
        val minute = requireView().findViewById<PickerView>(R.id.minutePicker).getSelectedItem(PickerItem::class.java).getText().toInt()

        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayMonth, hour, minute)

        return calendar
    }
}
