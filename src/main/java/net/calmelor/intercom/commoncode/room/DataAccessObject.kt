/*
 * Room DAO for the ENTRANCES table: a bulk insert that replaces rows with clashing keys, a lookup
 * by ENTRANCE_UID, a read of every row, and a clear of the whole table.
 */
package net.calmelor.intercom.commoncode.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import net.calmelor.intercom.commoncode.models.TdApi.Entrances

@Dao
interface DataAccessObject {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entrances: List<Entrances>)

    @Query(
        "SELECT * FROM ENTRANCES WHERE ENTRANCE_UID = :entranceUid "
    )
    /**
     * Returns null when no row has that UID.
     */
    fun getEntrances(entranceUid: String): Entrances?

    @Query(
        "SELECT * FROM ENTRANCES"
    )
    fun getAllEntrances(): List<Entrances>?

    @Query("DELETE FROM ENTRANCES")
    fun deleteAll()
}
