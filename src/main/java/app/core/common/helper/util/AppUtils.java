/*
 * Reads and writes string values in the Setting table through one writable SQLiteDatabase, which
 * is opened on first use and cached in Global.database. Also swaps a platform typeface for an
 * asset font by reflection, and splits the time between two dates into days, hours, minutes and
 * seconds. getString and putString both reach the database through getDatabase with
 * Global.appContext, so that context must be set before either is called.
 */
package app.core.common.helper.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;

import com.telnotra.ghv_otp_v1.Global;

import java.lang.reflect.Field;
import java.util.Date;

import app.otp.storage.DatabaseHelper;

/**
 * Settings kept in the Setting table of the app's database, the database itself, the app font
 * and time differences.
 */
public class AppUtils {

    public static String getString(String key) {
        Cursor cursor = getDatabase(Global.appContext).rawQuery("SELECT Value FROM Setting WHERE Key = ?", new String[]{key});
        try {
            // A key with no row gives "" rather than null, so callers cannot tell a missing key
            // from an empty value.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public static void putString(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Value", value);
        // update changes only an existing row, so a key with no row in Setting stays unset and
        // getString keeps returning "".
        getDatabase(Global.appContext).update("Setting", contentValues, "Key = ?", new String[]{key});
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // The first caller's application context opens the database. Later calls return the cached
        // instance, whatever context they pass.
        if (Global.database == null) {
            Global.database = new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return Global.database;
    }

    // installs the asset font as the given system typeface (e.g. "SERIF")
    public static void applyFont(Context context, String defaultFontName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            // defaultFontName must name a static Typeface field. Any failure, such as a missing
            // asset or field, is logged and leaves the font as it was.
            Field field = Typeface.class.getDeclaredField(defaultFontName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e("AppUtils", "font " + fontAssetName + " not applied", e);
        }
    }

    // {days, hours, minutes, seconds} of to - from
    public static long[] timeDifference(Date from, Date to) {
        // Integer division truncates toward zero, so a to earlier than from gives negative parts.
        // Example: 90061 s gives 90061/86400 = 1 day, 3661/3600 = 1 h, 61/60 = 1 min and 1 s, that
        // is {1, 1, 1, 1}.
        long seconds = (to.getTime() - from.getTime()) / 1000;
        return new long[]{seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
    }
}
