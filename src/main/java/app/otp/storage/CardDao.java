/*
 * Stores card rows in the Card table: number, title, index, two token passwords and two OTP
 * durations. Each insert and update runs in a transaction. The transaction is marked successful
 * only after the database call returns, and endTransaction in finally rolls back otherwise. getAll
 * and getByCardNo both map columns by name, but only getAll puts a fixed Persian label before each
 * title.
 */
package app.otp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.model.CardItem;

import java.util.ArrayList;
import java.util.List;

public class CardDao implements Dao<CardItem> {

    public SQLiteDatabase database;

    /**
     * Building a DatabaseHelper and then discarding it still updates its static DATABASE_PATH on
     * API 28 and above.
     */
    public CardDao(Context context) {
        database = AppUtils.getDatabase(context);
        new DatabaseHelper(context);
    }

    /**
     * Writes every column as given, so null strings become NULL values.
     */
    public void insert(CardItem card) {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("CardNo", card.cardNo);
            contentValues.put("CardTitle", card.cardTitle);
            contentValues.put("CardIndex", card.cardIndex);
            contentValues.put("TokenPassword1", card.tokenPassword1);
            contentValues.put("TokenPassword2", card.tokenPassword2);
            contentValues.put("OtpDuration1", card.otpDuration1);
            contentValues.put("OtpDuration2", card.otpDuration2);
            database.insert("Card", null, contentValues);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Partial update: null strings and zero durations mean the column is left as it is. So this
     * method can neither clear a text column nor set a duration to 0.
     */
    public void update(CardItem card) {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            if (card.cardNo != null) {
                contentValues.put("CardNo", card.cardNo);
            }
            if (card.cardTitle != null) {
                contentValues.put("CardTitle", card.cardTitle);
            }
            if (card.cardIndex != null) {
                contentValues.put("CardIndex", card.cardIndex);
            }
            if (card.tokenPassword1 != null) {
                contentValues.put("TokenPassword1", card.tokenPassword1);
            }
            if (card.tokenPassword2 != null) {
                contentValues.put("TokenPassword2", card.tokenPassword2);
            }
            if (card.otpDuration1 != 0) {
                contentValues.put("OtpDuration1", card.otpDuration1);
            }
            if (card.otpDuration2 != 0) {
                contentValues.put("OtpDuration2", card.otpDuration2);
            }
            // Matches on the int id; an id with no row leaves the table unchanged and raises no
            // error.
            String where = "Id = " + card.id;
            database.update("Card", contentValues, where, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<CardItem> getAll() {
        Cursor cursor = database.rawQuery("SELECT * FROM Card", null);
        List<CardItem> cardList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CardItem cardItem = new CardItem();
                cardItem.id = cursor.getInt(cursor.getColumnIndex("Id"));
                cardItem.cardNo = cursor.getString(cursor.getColumnIndex("CardNo"));
                // Titles read here carry the label. An item from this list passed to update
                // therefore stores the label together with the title; e.g. title T is written back
                // as the label followed by T.
                cardItem.cardTitle = "عنوان کارت: " + cursor.getString(cursor.getColumnIndex("CardTitle"));
                cardItem.cardIndex = cursor.getString(cursor.getColumnIndex("CardIndex"));
                cardItem.tokenPassword1 = cursor.getString(cursor.getColumnIndex("TokenPassword1"));
                cardItem.tokenPassword2 = cursor.getString(cursor.getColumnIndex("TokenPassword2"));
                cardItem.otpDuration1 = cursor.getInt(cursor.getColumnIndex("OtpDuration1"));
                cardItem.otpDuration2 = cursor.getInt(cursor.getColumnIndex("OtpDuration2"));
                cardList.add(cardItem);
            }
            cursor.close();
        }
        return cardList;
    }

    /**
     * Looks up the first row whose CardNo equals the argument and maps it without adding a label.
     * With no match it returns a new CardItem with nothing read from the database, never null.
     * String.valueOf turns a null argument into the text "null".
     */
    public CardItem getByCardNo(String cardNo) {
        Cursor cursor = database.rawQuery("Select * FROM Card Where  CardNo=?", new String[]{String.valueOf(cardNo)});
        CardItem cardItem = new CardItem();
        // A single moveToNext means that, with duplicate card numbers, only the first row the
        // query returns is read.
        if (cursor.moveToNext()) {
            cardItem = new CardItem();
            cardItem.id = cursor.getInt(cursor.getColumnIndex("Id"));
            cardItem.cardNo = cursor.getString(cursor.getColumnIndex("CardNo"));
            cardItem.cardTitle = cursor.getString(cursor.getColumnIndex("CardTitle"));
            cardItem.cardIndex = cursor.getString(cursor.getColumnIndex("CardIndex"));
            cardItem.tokenPassword1 = cursor.getString(cursor.getColumnIndex("TokenPassword1"));
            cardItem.tokenPassword2 = cursor.getString(cursor.getColumnIndex("TokenPassword2"));
            cardItem.otpDuration1 = cursor.getInt(cursor.getColumnIndex("OtpDuration1"));
            cardItem.otpDuration2 = cursor.getInt(cursor.getColumnIndex("OtpDuration2"));
        }
        // Closed whether or not a row matched.
        cursor.close();

        return cardItem;
    }
}
