/*
 * Prepares the app's SQLite database when the Application object is created: prepareDatabase, then
 * openDatabase, then getWritableDatabase. It stores the context and the database in static fields
 * for other code to read.
 */
package com.telnotra.ghv_otp_v1;

import android.app.Application;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.otp.storage.DatabaseHelper;

import java.io.IOException;

public class Global extends Application {
    public static Context appContext;
    public static  SQLiteDatabase database;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DatabaseHelper dbHelper =new DatabaseHelper(appContext);
        try {
            dbHelper.prepareDatabase();
        }
        catch (IOException e) {
            // An IOException becomes an Error, which stops Application startup instead of letting
            // it run on without a database.
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDatabase();
        }
        catch (SQLException e) {
            throw e;
        }
        Global.database=dbHelper.getWritableDatabase();

    }

}
