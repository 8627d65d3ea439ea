/*
 * Reads and writes RetryCounter rows, each an id, a counter and a start-time string, through the
 * database AppUtils returns. insert and update each run in a transaction that is ended in finally.
 * update rewrites only the supplied columns of the row whose Id matches, and getAll maps every row
 * into a model.
 */
package app.otp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.model.RetryCounter;

import java.util.ArrayList;
import java.util.List;

public class RetryCounterDao implements Dao<RetryCounter> {

    public SQLiteDatabase database;

    /**
     * Building a DatabaseHelper and then discarding it still updates its static DATABASE_PATH on
     * API 28 and above.
     */
    public RetryCounterDao(Context context) {
        database = AppUtils.getDatabase(context);
        new DatabaseHelper(context);
    }

    public void insert(RetryCounter retryCounter) {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("StartTime", retryCounter.startTime);
            contentValues.put("Counter", retryCounter.counter);
            database.insert("RetryCounter", null, contentValues);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void update(RetryCounter retryCounter) {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            // A null startTime leaves the stored time untouched.
            if (retryCounter.startTime != null) {
                contentValues.put("StartTime", retryCounter.startTime);
            }
            // Unlike AddCardRetryCounterDao, a counter of zero is skipped here, so this update
            // cannot set the stored counter to 0; negative values are written.
            if (retryCounter.counter != 0) {
                contentValues.put("Counter", retryCounter.counter);
            }
            // The clause is built from the int id; an id with no row changes nothing.
            String where = "Id = " + retryCounter.id;
            database.update("RetryCounter", contentValues, where, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<RetryCounter> getAll() {
        Cursor cursor = database.rawQuery("SELECT * FROM RetryCounter", null);
        List<RetryCounter> cardList = new ArrayList<>();
        // A null cursor gives an empty list; otherwise the cursor is closed after the last row.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                RetryCounter retryCounter = new RetryCounter();
                retryCounter.id = cursor.getInt(cursor.getColumnIndex("Id"));
                retryCounter.counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                retryCounter.startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                cardList.add(retryCounter);
            }
            cursor.close();
        }
        return cardList;
    }
}
