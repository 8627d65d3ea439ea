/*
 * Reads and writes rows of the AddCardRetryCounter table, each an id, a counter and a start-time
 * string, through the database AppUtils returns. insert adds a row, and update rewrites only the
 * supplied columns of the row whose Id matches the model's id. getAll maps every row back into a
 * model.
 */
package app.otp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.model.AddCardRetryCounter;

import java.util.ArrayList;
import java.util.List;

public class AddCardRetryCounterDao implements Dao<AddCardRetryCounter> {

    public SQLiteDatabase database;

    /**
     * Building a DatabaseHelper and then discarding it still updates its static DATABASE_PATH on
     * API 28 and above.
     */
    public AddCardRetryCounterDao(Context context) {
        database = AppUtils.getDatabase(context);
        new DatabaseHelper(context);
    }

    /**
     * Runs outside an explicit transaction, unlike update; a null startTime is stored as NULL.
     */
    public void insert(AddCardRetryCounter addCardRetryCounter) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("StartTime", addCardRetryCounter.startTime);
        contentValues.put("Counter", addCardRetryCounter.counter);
        database.insert("AddCardRetryCounter", null, contentValues);
    }

    public void update(AddCardRetryCounter addCardRetryCounter) {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            // A null startTime leaves the stored time untouched.
            if (addCardRetryCounter.startTime != null) {
                contentValues.put("StartTime", addCardRetryCounter.startTime);
            }
            // A negative counter leaves the stored counter unchanged.
            if (addCardRetryCounter.counter >= 0) { // zero is the reset
                contentValues.put("Counter", addCardRetryCounter.counter);
            }
            // The int id is concatenated into the clause, so no selection arguments are needed; an
            // id with no row changes nothing.
            String where = "Id = " + addCardRetryCounter.id;
            database.update("AddCardRetryCounter", contentValues, where, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<AddCardRetryCounter> getAll() {
        Cursor cursor = database.rawQuery("SELECT * FROM AddCardRetryCounter", null);
        List<AddCardRetryCounter> cardList = new ArrayList<>();
        // A null cursor yields an empty list; otherwise the cursor is closed after the last row.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AddCardRetryCounter addCardRetryCounter = new AddCardRetryCounter();
                addCardRetryCounter.id = cursor.getInt(cursor.getColumnIndex("Id"));
                addCardRetryCounter.counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                addCardRetryCounter.startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                cardList.add(addCardRetryCounter);
            }
            cursor.close();
        }
        return cardList;
    }
}
