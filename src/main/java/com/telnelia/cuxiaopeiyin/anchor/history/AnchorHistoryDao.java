/*
 * Keeps a usage history of anchors in the AnchorUsageHistory SQLite table, treating anchorId plus
 * name as the identity of a record. saveOrUpdate first calls findByAnchorAndName; if a row
 * matches, it copies that row's ID onto the caller's bean and calls update, otherwise it calls
 * insert. Each method opens a database through the shared helper and closes it before returning,
 * and both writes stamp the time column with the current milliseconds. Exceptions are logged
 * through Logger and not rethrown, so callers get no sign of failure. getInstance lazily builds
 * one shared DAO on the application context.
 */
package com.telnelia.cuxiaopeiyin.anchor.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorHistoryBean;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

public class AnchorHistoryDao {
    /**
     * Comes from AnchorHistoryDbHelper.getInstance, so every DAO instance works on the same helper
     * and database file.
     */
    AnchorHistoryDbHelper dbHelper;

    /**
     * Updates the matching record (same anchorId and name) if one exists, otherwise inserts a new one.
     */
    public void saveOrUpdate(AnchorHistoryBean bean) {
        AnchorHistoryBean anchorHistoryBean = findByAnchorAndName(bean.getAnchorId(), bean.getName());
        if (anchorHistoryBean != null) {
            // The caller's bean is written, under the stored row's ID, so its type is kept.
            bean.setID(anchorHistoryBean.getID());
            update(bean);
        } else
            insert(bean);
    }


    /**
     * Rewrites anchorId, name and type on the row whose ID equals bean.getID() and resets time to
     * now; if no row has that ID, nothing changes.
     */
    public void update(AnchorHistoryBean bean) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("anchorId", bean.getAnchorId());
            values.put("name", bean.getName());
            values.put("type", bean.getType());
            values.put("time", System.currentTimeMillis());
            db.update("AnchorUsageHistory", values, "ID="+bean.getID(), null);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns the record with the given anchorId and name, or null. The cursor and database
     * are closed before returning.
     */
    public AnchorHistoryBean findByAnchorAndName(String anchorId, String name){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        AnchorHistoryBean result = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM AnchorUsageHistory where anchorId=? and name=?", new String[]{anchorId, name});
            // Only the first matching row is read, and only ID, name and anchorId are copied, so
            // type and time stay unset on the returned bean.
            if (null != cursor && cursor.moveToFirst()) {
                AnchorHistoryBean bean = new AnchorHistoryBean();
                bean.setID(cursor.getInt(cursor.getColumnIndex("ID")));
                bean.setName(cursor.getString(cursor.getColumnIndex("name")));
                bean.setAnchorId(cursor.getString(cursor.getColumnIndex("anchorId")));
                result = bean;
            }
        } catch (Exception e){
            Logger.e(e.getMessage());
        }
        // Cleanup sits outside the query's try, so a failed query still leads to the cursor and
        // database being closed.
        try {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        } catch (Exception s) {
            Logger.e(s.getMessage());
        }
        return result;
    }

    /**
     * Adds a row without checking for an existing anchorId and name pair, so calling it directly
     * can create duplicates that saveOrUpdate would have merged; ID is assigned by AUTOINCREMENT.
     */
    public void insert(AnchorHistoryBean bean) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("anchorId", bean.getAnchorId());
            values.put("name", bean.getName());
            values.put("type", bean.getType());
            values.put("time", System.currentTimeMillis());
            db.insert("AnchorUsageHistory", null, values);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * volatile so a thread that sees a non-null value in getInstance also sees a fully constructed
     * DAO.
     */
    private static volatile AnchorHistoryDao instance;

    public AnchorHistoryDao(Context context) {
        dbHelper = AnchorHistoryDbHelper.getInstance(context);
    }

    /**
     * The outer null test skips locking once the instance exists, and the inner test stops two
     * threads that both passed it from each constructing a DAO.
     */
    public static AnchorHistoryDao getInstance() {
        if (instance == null)
            synchronized (AnchorHistoryDao.class) {
                if (instance == null)
                    instance = new AnchorHistoryDao(MyApplication.getInstance());
            }
        return instance;
    }
}
