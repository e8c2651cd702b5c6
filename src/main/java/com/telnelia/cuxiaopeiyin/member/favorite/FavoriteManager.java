/*
 * Favourite anchors, kept in a small SQLite table (anchorId, name, type). add ignores an anchor
 * already kept under the same id and name; getFavorites lists them oldest first.
 */
package com.telnelia.cuxiaopeiyin.member.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorCollectionBean;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的主播
 */
public class FavoriteManager {
    private static final String TABLE = "AnchorCollection";
    /**
     * Created lazily; getInstance is synchronized, so only one instance is ever built.
     */
    private static FavoriteManager instance;

    private final SQLiteOpenHelper dbHelper;

    private FavoriteManager(Context context) {
        // Fixed file name at version 1; onCreate runs only when the database file does not exist
        // yet.
        dbHelper = new SQLiteOpenHelper(context, "anchor_collection.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "anchorId TEXT, name TEXT, type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            // Built from MyApplication.getInstance(), so callers pass no context.
            instance = new FavoriteManager(MyApplication.getInstance());
        }
        return instance;
    }

    /**
     * Both add and isCollected lock this instance, and the lock is reentrant, so the duplicate
     * check and the insert run as one step for threads using this manager.
     */
    public synchronized void add(AnchorCollectionBean bean) {
        // A duplicate must match both anchorId and name, so the same id under a different name is
        // inserted as a new row.
        if (bean == null || isCollected(bean.getAnchorId(), bean.getName())) {
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("anchorId", bean.getAnchorId());
            values.put("name", bean.getName());
            values.put("type", bean.getType());
            // The row id returned by insert is ignored, and thrown errors are only logged, so the
            // caller learns nothing of a failed save.
            db.insert(TABLE, null, values);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public synchronized boolean isCollected(String anchorId, String name) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT ID FROM " + TABLE + " WHERE anchorId=? AND name=?",
                new String[]{String.valueOf(anchorId), String.valueOf(name)})) {
            // moveToFirst is true when at least one row matches, and the try-with-resources block
            // closes the cursor either way.
            return cursor.moveToFirst();
        } catch (Exception e) {
            Logger.e(e);
            // Any database error reads as not collected, so add then goes on to attempt the
            // insert.
            return false;
        }
    }

    public synchronized List<AnchorCollectionBean> getFavorites() {
        List<AnchorCollectionBean> list = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT anchorId, name, type FROM " + TABLE + " ORDER BY ID", null)) {
            while (cursor.moveToNext()) {
                AnchorCollectionBean bean = new AnchorCollectionBean();
                // Column indexes 0 to 2 follow the SELECT list order.
                bean.setAnchorId(cursor.getString(0));
                bean.setName(cursor.getString(1));
                bean.setType(cursor.getString(2));
                list.add(bean);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        // Never null: after an error it holds the rows read so far, possibly none.
        return list;
    }
}
