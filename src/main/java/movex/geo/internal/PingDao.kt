/*
 * Room access to the buffered_pings queue: rows are added with insert, read oldest-first by rowId,
 * and removed either by explicit ids or by trimming the oldest n.
 */
package movex.geo.internal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface PingDao {

    /**
     * Returns the SQLite rowId assigned to the new row.
     */
    @Insert
    suspend fun insert(p: BufferedPing): Long

    @Query("SELECT COUNT(*) FROM buffered_pings")
    suspend fun count(): Int

    /** Oldest-first window of up to n rows. */
    @Query("SELECT * FROM buffered_pings ORDER BY rowId ASC LIMIT :n")
    suspend fun oldest(n: Int): List<BufferedPing>

    @Query("DELETE FROM buffered_pings WHERE rowId IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Drops the oldest n rows. */
    @Query("DELETE FROM buffered_pings WHERE rowId IN (SELECT rowId FROM buffered_pings ORDER BY rowId ASC LIMIT :n)")
    suspend fun deleteOldest(n: Int)
}
