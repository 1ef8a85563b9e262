/*
 * Room DAO for passes, where rows are matched by serial_number. insert with REPLACE overwrites a
 * row with the same serial and returns its row id. delete and update return how many rows matched.
 * getLivePasses emits again after any change to the table. getPasses blocks and so must run off
 * the main thread.
 */
package re.notifica.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import re.notifica.database.entity.PassEntity;

/**
 * Access to the passes table. Implemented by PassDao_Impl.
 */
@Dao
public interface PassDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(PassEntity pass);

    @Delete
    int delete(PassEntity pass);

    @Update
    int update(PassEntity pass);

    @Query("DELETE FROM passes")
    int deleteAll();

    @Query("SELECT * FROM passes")
    LiveData<List<PassEntity>> getLivePasses();

    @Query("SELECT * FROM passes")
    List<PassEntity> getPasses();
}
