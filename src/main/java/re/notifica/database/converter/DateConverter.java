/*
 * Maps Date to and from epoch milliseconds for Room. Boxed Long is used so that a null can pass
 * through, and a Date of 1000 ms is stored as 1000.
 */
package re.notifica.database.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores dates as milliseconds since the epoch. A null on either side stays null, so it is
 * bound as NULL instead of 0.
 */
public class DateConverter {

    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
