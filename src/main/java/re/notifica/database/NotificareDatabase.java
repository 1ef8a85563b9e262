/*
 * Declares the two tables and the two DAOs and shares one lazily built database per process. The
 * type converters listed here apply to every entity and DAO in it. The version must match the one
 * that NotificareDatabase_Impl passes to its open helper.
 */
package re.notifica.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import re.notifica.database.converter.DateConverter;
import re.notifica.database.converter.JSONObjectConverter;
import re.notifica.database.dao.PassDao;
import re.notifica.database.dao.PurchaseDao;
import re.notifica.database.entity.PassEntity;
import re.notifica.database.entity.PurchaseEntity;

/**
 * The library's Room database with the passes and purchases tables. No annotation processor
 * runs: Room finds the hand-written NotificareDatabase_Impl by name.
 */
@Database(entities = {PassEntity.class, PurchaseEntity.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class, JSONObjectConverter.class})
public abstract class NotificareDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "notificare.db";

    /**
     * The process-wide instance. Tests may set it back to null to get a fresh one.
     */
    public static NotificareDatabase instance;

    // synchronized so that two threads racing on first use cannot each build a database. Using the
    // application context keeps the static field from holding an Activity.
    public static synchronized NotificareDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), NotificareDatabase.class, DATABASE_NAME).build();
        }

        return instance;
    }

    public abstract PassDao passDao();

    public abstract PurchaseDao purchaseDao();
}
