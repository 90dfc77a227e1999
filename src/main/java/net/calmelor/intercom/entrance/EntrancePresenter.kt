/*
 * Connects an EntranceContract.View to its logic: the constructor registers itself with the view,
 * and start asks the view to load its UI. checkBlocks builds a banner only when BlockInfo reports
 * blocks, then adds the main view and reveals it. Each entry point except setActivityResult
 * returns early while the view is inactive.
 */
package net.calmelor.intercom.entrance

import android.content.Intent

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

/**
 * Демонстрация одного домофона или видеокамеры, включая блоки.
 */
class EntrancePresenter(view: EntranceContract.View) : EntranceContract.Presenter {

    private val mView: EntranceContract.View = view

    companion object {
        private val TAG = EntrancePresenter::class.java.simpleName
    }

    init {
        mView.setPresenter(this@EntrancePresenter)
    }

    override fun checkBlocks(entrance: Entrances) {

        if (!mView.isActive()) {
            return
        }

        var blockInfo = BlockInfo(entrance)
        if (blockInfo.hasBlocks()) {
            mView.buildBanner(blockInfo)
        }
        // Picks the first snapshot URL, or an empty string when the list is null or empty; for
        // example, [a, b] gives a.
        val uri = entrance.SNAPSHOT_URLS?.takeIf { it.isNotEmpty() }?.first() ?: ""
        mView.addMainFragment(uri)
        mView.showUi()
    }

    override fun setLoading(isLoading: Boolean) {

        if (!mView.isActive()) return

        if (isLoading) {
            mView.showLoading()
        } else {
            mView.hideLoading()
        }
    }

    override fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        mView.setActivityResult(requestCode, resultCode, data)

    }

    override fun start() {
        if (mView.isActive()) {
            mView.updateUi()
        }
    }
}
