/*
 * Room DAO for purchases, keyed by _id. insert with REPLACE overwrites a row with the same id and
 * returns its row id. The delete and update methods return the number of rows that matched by key,
 * and deletePurchases does this for a whole list in one call. getLivePurchases re-emits after
 * table changes. getPurchases blocks and must run off the main thread.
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

import re.notifica.database.entity.PurchaseEntity;

/**
 * Access to the purchases table. Implemented by PurchaseDao_Impl.
 */
@Dao
public interface PurchaseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(PurchaseEntity purchase);

    @Delete
    int delete(PurchaseEntity purchase);

    @Delete
    int deletePurchases(List<PurchaseEntity> purchases);

    @Update
    int update(PurchaseEntity purchase);

    @Query("DELETE FROM purchases")
    int deleteAll();

    @Query("SELECT * FROM purchases")
    LiveData<List<PurchaseEntity>> getLivePurchases();

    @Query("SELECT * FROM purchases")
    List<PurchaseEntity> getPurchases();
}
