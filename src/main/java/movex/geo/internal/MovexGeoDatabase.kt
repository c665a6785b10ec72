package movex.geo.internal

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version needs a matching Migration in get(); otherwise the destructive fallback
 * wipes the queued pings.
 */
@Database(entities = [BufferedPing::class], version = 4, exportSchema = false)
internal abstract class MovexGeoDatabase : RoomDatabase() {

  abstract fun pingDao(): PingDao

  companion object {
    /**
     * Volatile so the unlocked first read in get() sees a fully built instance.
     */
    @Volatile private var instance: MovexGeoDatabase? = null

    // v3 -> v4: add the heading columns. Additive, so no data is lost.
    internal val MIGRATION_3_4 = object : Migration(3, 4) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable with no default, so existing rows read back with a null heading.
        db.execSQL("ALTER TABLE buffered_pings ADD COLUMN heading_deg REAL")
        db.execSQL("ALTER TABLE buffered_pings ADD COLUMN heading_accuracy_deg REAL")
      }
    }

    fun get(context: Context): MovexGeoDatabase =
      instance ?: synchronized(this) {
        // Checked again under the lock so concurrent callers build only one database.
        instance ?: Room.databaseBuilder(
          context.applicationContext,
          MovexGeoDatabase::class.java,
          "movex_geo.db",
        )
          // Keep data by default (additive migrations above). Destructive
          // fallback is only a last-resort safety net for versions with no
          // defined path — it drops the offline queue.
          .addMigrations(MIGRATION_3_4)
          .fallbackToDestructiveMigration()
          .build()
          .also { instance = it }
      }
  }
}
