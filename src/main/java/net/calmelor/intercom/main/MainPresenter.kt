/*
 * Presents the list of entrances to a view. It shows database rows first, then refreshes from the
 * network API when there are none or the first row's expiry date has passed. loadEntrances runs on
 * the main dispatcher, reads the database on IO and draws through updateUI. It then calls
 * loadFromApi, which replaces the stored rows on a successful response, or redraws stored rows and
 * shows an error on failure. Each step checks mView.isActive before touching the view, and
 * construction registers this presenter with the view.
 */
package net.calmelor.intercom.main

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

import retrofit2.awaitResponse

/**
 * EntrancesList loading logic
 */
class MainPresenter(
        entrancesView: MainContract.View
) : MainContract.Presenter
{
    private val mView: MainContract.View = entrancesView

    companion object {
        private val TAG = MainPresenter::class.java.simpleName
    }

    init {
        mView.setPresenter(this)
    }

    override fun checkIsAbonent(): Boolean {
        // The check runs in the background, so the method returns true at once, before the answer
        // is known. Onboarding is shown only when the body maps "result" to true.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val activation = TdApi.exec().isAbonent().awaitResponse()
                withContext(Dispatchers.Main) {
                    activation.body()?.let {
                        if (it["result"] == true) {
                            mView.showLkappOnboarding()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                // a failed check simply skips the onboarding
            }
        }

        return true
    }

    override fun requestPermission() {
        if (!mView.isActive) {
            return
        }
        mView.showRequestPermission()
    }

    override fun isUpdateTimeExpired(list: List<Entrances>) : Boolean {
        if (!mView.isActive) {
            return false
        }
        // Only the first entry's expiredDate is compared with now, so an empty list would throw;
        // loadEntrances calls this only for a non-empty list.
        return list[0].expiredDate <= Date()
    }

    override fun loadEntrances() {
        if (!mView.isActive) {
            return
        }
        mView.setLoadingIndicator(true)

        GlobalScope.launch(Dispatchers.Main) {
            val entrances = loadFromDb()

            updateUI(entrances)

            // Stored rows are drawn first, and the API is called only when there are none or they
            // have expired. The loading indicator stays on until loadFromApi returns.
            if (entrances.isNullOrEmpty() || isUpdateTimeExpired(entrances)) {
                loadFromApi()
            }

            mView.setLoadingIndicator(false)
        }
    }

    private suspend fun loadFromDb() : List<Entrances>? {
        return withContext(Dispatchers.IO) {
            MainApplication.instance.database.dataAccessObject().getAllEntrances()
        }
    }

    override suspend fun loadFromApi() {
        try {
            val call = TdApi.exec().getEntrancesList()
            val response = withContext(Dispatchers.IO) {
                call.awaitResponse()
            }
            if (!mView.isActive) {
                return
            }
            if (response.isSuccessful && response.code() == 200) {
                // delete database values
                withContext(Dispatchers.IO) {
                    // Stored rows are deleted before the body is checked, so a successful null or
                    // empty body leaves the database empty.
                    MainApplication.instance.database.dataAccessObject().deleteAll()
                }

                val entrances = response.body()

                if (entrances == null || entrances.isEmpty()) {
                    // The empty state replaces the entrances shown before.
                    updateUI(entrances)
                    return
                }

                // save to database
                withContext(Dispatchers.IO) {
                    MainApplication.instance.database.dataAccessObject().insert(entrances)
                }

                if (!mView.isActive) {
                    return
                }

                mView.clearListView()
                updateUI(entrances)
            } else {
                if (!mView.isActive) {
                    return
                }

                // On a non-200 response the list is redrawn from whatever rows the database still
                // holds before the error is shown.
                updateUI(loadFromDb())

                mView.hideRefreshing()
                mView.showLoadingError()
            }
        }
        catch (e: Exception) {
            if (!mView.isActive) {
                return
            }

            updateUI(loadFromDb())

            mView.hideRefreshing()
            mView.showLoadingError()
        }
    }

    // Switches to the main dispatcher itself, so callers on any dispatcher can use it. Refreshing
    // is hidden whether the list or the empty state is shown.
    private suspend fun updateUI(entrances: List<Entrances>?) {
        withContext(Dispatchers.Main) {
            if (!mView.isActive) {
                return@withContext
            }

            if (entrances.isNullOrEmpty()) {
                mView.showNoEntrances()
            } else {
                mView.showEntrances(entrances)
                mView.buildBanner(getBanList(entrances))
            }

            mView.hideRefreshing()
        }
    }

    // Keeps a BlockInfo only for entrances whose hasBlocks is true, in list order, and returns an
    // empty list if none have blocks.
    private fun getBanList(entrances: List<Entrances>): List<BlockInfo> {
        val blocks = ArrayList<BlockInfo>()

        for (entrance in entrances) {
            val block = BlockInfo(entrance)
            if (block.hasBlocks()) {
                blocks.add(block)
            }
        }

        return blocks
    }

    override fun loadEntranceDetails(entrance: Entrances) {
        if (!mView.isActive) {
            return
        }

        mView.showEntranceDetails(entrance)
    }

    override fun start() {
        if (!mView.isActive) {
            return
        }

        loadEntrances()
    }

    override fun result(requestCode: Int, resultCode: Int) {
    }
}
