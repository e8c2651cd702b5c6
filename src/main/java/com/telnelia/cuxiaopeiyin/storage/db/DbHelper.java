/*
 * One helper for the whole process stores and reads imported music rows in a single SQLite table.
 * insert replaces any row with the same localUrl, and find and getAll rebuild MusicInfo objects
 * through read. refresh asks SongRepository to reload. The data methods are synchronized on that
 * one instance, so reads and writes never overlap.
 */
package com.telnelia.cuxiaopeiyin.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.core.music.SongRepository;

import java.util.ArrayList;

/**
 * The music the user imported from the device, in the database "music.db": each row keeps the
 * hash of the source path (localUrl), the title, the copy's path and its size.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance;
    private final Context context;

    private DbHelper(Context context) {
        // The schema is version 1 and onUpgrade is empty, so raising the version alone leaves the
        // existing table as it is.
        super(context, "music.db", null, 1);
        this.context = context;
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so that the lasting instance holds no Activity;
            // the context passed in is used only when that is null.
            instance = new DbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // localUrl is the primary key, so each source appears at most once. Every column, sizeMb
        // included, is stored as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS LocalMusic (localUrl TEXT PRIMARY KEY, title TEXT, path TEXT, sizeMb TEXT, format TEXT, sourceHost TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The imported music with that source hash, or null.
     */
    public synchronized MusicInfo find(String localUrl) {
        // The bound argument keeps localUrl out of the SQL text, and try-with-resources closes the
        // cursor on every path.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM LocalMusic WHERE localUrl=?", new String[]{localUrl})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    public synchronized void insert(MusicInfo music) {
        ContentValues values = new ContentValues();
        values.put("localUrl", music.localUrl);
        values.put("title", music.title);
        values.put("path", music.localPath);
        values.put("sizeMb", music.sizeMb);
        values.put("format", music.format);
        values.put("sourceHost", music.sourceHost);
        // With CONFLICT_REPLACE, a second insert with the same localUrl overwrites the whole row
        // instead of failing.
        getWritableDatabase().insertWithOnConflict("LocalMusic", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ArrayList<MusicInfo> getAll() {
        ArrayList<MusicInfo> list = new ArrayList<>();
        // An empty table gives an empty list, never null.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM LocalMusic", null)) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    /**
     * Lets the music lists pick up the rows written since they were read.
     */
    public void refresh() {
        // insert does not call this itself, so the repository reloads only when a caller invokes
        // it after writing.
        SongRepository.getInstance(context).reload();
    }

    private static MusicInfo read(Cursor cursor) {
        MusicInfo music = new MusicInfo();
        // Each stored value is copied into its paired field (url, name, path), so code that reads
        // either field sees the same value.
        music.localUrl = cursor.getString(cursor.getColumnIndexOrThrow("localUrl"));
        music.url = music.localUrl;
        music.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        music.name = music.title;
        music.localPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        music.path = music.localPath;
        music.sizeMb = cursor.getString(cursor.getColumnIndexOrThrow("sizeMb"));
        music.format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
        music.sourceHost = cursor.getString(cursor.getColumnIndexOrThrow("sourceHost"));
        // Every row read back is marked as local and finished, whatever state the MusicInfo had
        // when it was inserted.
        music.type = MusicInfo.Source.Local;
        music.state = MusicInfo.State.Finished;
        return music;
    }
}
