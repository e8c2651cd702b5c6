/*
 * Opens anchorHistory.db in the app's database directory at schema version 1 and creates the
 * AnchorUsageHistory table when the file is first created. getInstance hands out one lazily built,
 * synchronized instance, so all DAOs share this helper.
 */
package com.telnelia.cuxiaopeiyin.anchor.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;

public class AnchorHistoryDbHelper extends SQLiteOpenHelper {
    private static AnchorHistoryDbHelper instance;

    public AnchorHistoryDbHelper(Context context) {
        super(context, AppPaths.getDbDirectory() + "anchorHistory.db", null, 1);
    }

    public static synchronized AnchorHistoryDbHelper getInstance(Context context) {
        if (instance == null)
            instance = new AnchorHistoryDbHelper(context);
        return instance;
    }

    private void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS lets the statement run against a file that already has the table without
        // failing.
        String sql = "CREATE TABLE IF NOT EXISTS AnchorUsageHistory (ID INTEGER PRIMARY KEY AUTOINCREMENT,anchorId TEXT,name TEXT,time TEXT,type TEXT)";
        database.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    /**
     * The body is empty, so raising the version number would leave the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
