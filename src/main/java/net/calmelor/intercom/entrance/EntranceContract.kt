/*
 * Pairs the entrance screen's view and presenter interfaces. The presenter declares block checks
 * on an Entrances record and a loading toggle. The view declares loading, error and banner display
 * from BlockInfo, and adding the main fragment for a snapshot URI.
 */
package net.calmelor.intercom.entrance

import android.content.Intent

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

interface EntranceContract {

    interface View : BaseView<Presenter> {

        fun isActive(): Boolean

        fun updateUi()

        fun showUi()

        fun showLoading()

        fun hideLoading()

        fun addMainFragment(snapUri: String)

        fun showUriLoadingError()

        fun buildBanner(block: BlockInfo)

        fun setActivityResult (requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface Presenter : BasePresenter {

        fun checkBlocks(entrance: Entrances)

        fun setLoading(isLoading : Boolean)

        fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

}
