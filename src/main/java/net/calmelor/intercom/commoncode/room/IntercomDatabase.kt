package net.calmelor.intercom.commoncode.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import net.calmelor.intercom.commoncode.models.TdApi.Entrances

/**
 * Version 1 with no exported schema, so any change to Entrances columns needs a new version
 * number.
 */
@Database(entities = [Entrances::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class IntercomDatabase : RoomDatabase() {
    abstract fun dataAccessObject(): DataAccessObject
}
