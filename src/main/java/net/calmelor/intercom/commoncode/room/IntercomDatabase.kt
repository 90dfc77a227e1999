package net.calmelor.intercom.commoncode.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import net.calmelor.intercom.commoncode.models.TdApi.AccessInfo
import net.calmelor.intercom.commoncode.models.TdApi.Entrances

/**
 * Version 4 (the entrances and accessInfo tables) with no exported schema, so any change to their
 * columns needs a new version number.
 */
@Database(entities = [Entrances::class, AccessInfo::class], version = 4, exportSchema = false)
@TypeConverters(Converters::class)
abstract class IntercomDatabase : RoomDatabase() {
    abstract fun dataAccessObject(): DataAccessObject
}
