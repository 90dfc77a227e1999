/*
 * Feeds a ViewPager from a fixed list of fragments, one page per list entry, with tab titles taken
 * from string resources.
 */
package net.calmelor.intercom.entrance

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R

/**
 * Заполнение ViewPager.
 */
class EntranceAdapter(fm: FragmentManager, private val listFragments: ArrayList<Fragment>) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {

    /**
     * Возвращает наименовае вкладки на которую пользователь заходит.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        // Only positions 0 and 1 have titles, from the RTSP and HLS player strings. Any further
        // page is labelled "noname".
        return when (position) {
            0 -> MainApplication.instance.getString(R.string.player_rtsp_title)
            1 -> MainApplication.instance.getString(R.string.player_hls_title)
            else -> "noname"
        }
    }

    /**
     * возвращает фрагмент в который заходит пользователь
     */
    override fun getItem(position: Int): Fragment {
        // Throws IndexOutOfBoundsException for a position outside the list; getCount keeps the
        // pager within range.
        return listFragments[position]
    }

    /**
     * возвращает кол-во вкладок
     */
    override fun getCount(): Int {
        return listFragments.size
    }
}
