/*
 * Declares the view and presenter contract for the entrances screen. View covers showing lists,
 * empty and error states, details, a banner, a permission prompt and onboarding, while Presenter
 * covers loading, details, permissions and activity results.
 */
package net.calmelor.intercom.main

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

interface MainContract {
    interface View : BaseView<Presenter> {
        /**
         * Lets the presenter check the view's state before updating it.
         */
        val isActive: Boolean

        fun setLoadingIndicator(active: Boolean)

        fun showEntrances(entrances: List<Entrances>)

        fun showNoEntrances()

        fun updateFailed()

        fun clearListView()

        fun hideRefreshing()

        fun showEntranceDetails(entrance: Entrances)

        fun buildBanner(blockList: List<BlockInfo>)

        fun showRequestPermission()

        fun showLoadingError()

        fun showLkappOnboarding()

    }

    interface Presenter : BasePresenter {
        fun loadEntrances()

        /**
         * Declared as suspend, so it can only be called from a coroutine.
         */
        suspend fun loadFromApi()

        fun loadEntranceDetails(entrance: Entrances)

        fun requestPermission()

        fun result(requestCode: Int, resultCode: Int)

        fun checkIsAbonent(): Boolean

        /**
         * Decides from the given entrances list whether it is stale.
         */
        fun isUpdateTimeExpired(list: List<Entrances>):Boolean
    }
}
