/*
 * Room storage for GPS fixes in table geopos and battery samples in table batstat, both served by
 * the single GeoPosDao of one database file, hermes_db. Callers pass id 0 so Room generates keys.
 * Reads return rows in id order, which is insertion order. Deletes drop either a whole table or
 * only the given rows, matched by key.
 */
package ru.alriza.hermes

import android.content.Context

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

@Entity(tableName = "geopos")
data class GeoPos(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val dt: String,
    val lat: Double,
    val loc: Double,
    val accur: Float,
    val mock: Boolean
)

@Entity(tableName = "batstat")
data class BatStat(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val dt: String,
    val volt: Int,
    val perc: Int,
    val ab_index: Int,
    val charge_state: Int
)

@Dao
interface GeoPosDao {
    @Insert
    fun insert(pos: GeoPos)

    @Query("SELECT * FROM geopos ORDER BY id")
    fun getAll(): List<GeoPos>

    @Query("DELETE FROM geopos")
    fun deleteAll()

    @Delete
    fun delete(rows: List<GeoPos>)

    @Insert
    fun insertStat(stat: BatStat)

    @Query("SELECT * FROM batstat ORDER BY id")
    fun getStats(): List<BatStat>

    @Query("DELETE FROM batstat")
    fun deleteStats()

    @Delete
    fun deleteStats(rows: List<BatStat>)
}

/**
 * Changing an entity needs a higher version and a migration, or Room will not open the existing
 * file.
 */
@Database(entities = [GeoPos::class, BatStat::class], version = 1, exportSchema = false)
abstract class GeoPosRoomDatabase : RoomDatabase() {

    abstract fun GeoPosDao(): GeoPosDao

    companion object {
        @Volatile
        private var INSTANCE: GeoPosRoomDatabase? = null

        // MainActivity reads db_list and db_geopos right after readdb()/readgeo(): main-thread queries are allowed.
        fun getDatabase(context: Context): GeoPosRoomDatabase {
            // Double-checked locking: the volatile read skips the lock once the database is built,
            // and the check inside the lock stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, GeoPosRoomDatabase::class.java, "hermes_db")
                    .allowMainThreadQueries().build().also { INSTANCE = it }
            }
        }
    }
}
